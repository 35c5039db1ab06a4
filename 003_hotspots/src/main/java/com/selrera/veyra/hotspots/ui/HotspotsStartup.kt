/*
 * When a project opens, subscribes to HotspotsListener.TOPIC on a connection owned by the service
 * and then starts the service. Each event received outside SCANNING refreshes the Project view, so
 * the badges are redrawn.
 */
package com.selrera.veyra.hotspots.ui

import com.selrera.veyra.hotspots.HotspotsListener
import com.selrera.veyra.hotspots.HotspotsService
import com.selrera.veyra.hotspots.Status
import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/**
 * Kicks off the first scan when a project opens and badges the Project view as
 * soon as each analysis finishes.
 */
class HotspotsStartup : ProjectActivity {
    override suspend fun execute(project: Project) {
        val service = HotspotsService.of(project)
        project.messageBus.connect(service).subscribe(
            HotspotsListener.TOPIC,
            HotspotsListener {
                if (service.status != Status.SCANNING) ProjectView.getInstance(project).refresh()
            },
        )
        // Started only after the subscription exists, so events from the first scan are not
        // missed.
        service.start()
    }
}
