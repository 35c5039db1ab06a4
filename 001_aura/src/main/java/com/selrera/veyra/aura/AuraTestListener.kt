/*
 * Listens to test-runner events and sends one pass/fail flag to AuraService for each finished run.
 */
package com.selrera.veyra.aura

import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsAdapter
import com.intellij.execution.testframework.sm.runner.SMTestProxy

/** Reports test run results to AuraService; interrupted and empty runs are ignored. */
class AuraTestListener : SMTRunnerEventsAdapter() {
    override fun onTestingFinished(testsRoot: SMTestProxy.SMRootTestProxy) {
        if (testsRoot.isInterrupted || testsRoot.isEmptySuite) return
        // Counts a run as passing only when the root has no defect, that is, no failed or errored
        // test beneath it.
        AuraService.getInstance().onTests(!testsRoot.isDefect)
    }
}
