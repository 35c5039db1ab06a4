/*
 * Turns each completed, non-aborted build into a single success flag for AuraService, where
 * success means the result reports no errors.
 */
package com.selrera.veyra.aura

import com.intellij.task.ProjectTaskListener
import com.intellij.task.ProjectTaskManager

/** Reports the outcome of a finished build to AuraService. */
class AuraBuildListener : ProjectTaskListener {
    override fun finished(result: ProjectTaskManager.Result) {
        if (result.isAborted) return                        // aborted builds are ignored
        AuraService.getInstance().onBuild(!result.hasErrors)
    }
}
