// Stand-in of the IntelliJ Platform's ExecUtil.
package com.intellij.execution.util;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;

public final class ExecUtil {
    private ExecUtil() {}

    public static ProcessOutput execAndGetOutput(GeneralCommandLine commandLine, int timeoutMs) throws ExecutionException {
        return new CapturingProcessHandler(commandLine).runProcess(timeoutMs);
    }
}
