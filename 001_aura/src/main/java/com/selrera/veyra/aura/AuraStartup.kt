/*
 * On each project open, calls AuraService.getInstance() and discards the result, so the call
 * itself is the only effect.
 */
package com.selrera.veyra.aura

import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity

/** Initializes AuraService when a project opens. */
class AuraStartup : ProjectActivity {
    override suspend fun execute(project: Project) { AuraService.getInstance() }
}
