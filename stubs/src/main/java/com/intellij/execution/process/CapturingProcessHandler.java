// Stand-in of the IntelliJ Platform's CapturingProcessHandler: starts the process and collects its output.
package com.intellij.execution.process;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.configurations.GeneralCommandLine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

public class CapturingProcessHandler {
    private final Process process;
    private final Charset charset;

    public CapturingProcessHandler(GeneralCommandLine commandLine) throws ExecutionException {
        this.process = commandLine.createProcess();
        this.charset = commandLine.getCharset();
    }

    /** Waits for the process; a timeout of zero or less waits without limit; on timeout the process is killed. */
    public ProcessOutput runProcess(int timeoutMs) {
        try {
            process.getOutputStream().close();
        } catch (IOException ignored) {
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
        Thread o = pump(process.getInputStream(), out), e = pump(process.getErrorStream(), err);
        boolean timedOut = false;
        try {
            if (timeoutMs > 0) timedOut = !process.waitFor(timeoutMs, TimeUnit.MILLISECONDS);
            else process.waitFor();
            if (timedOut) {
                process.destroyForcibly();
                process.waitFor(2, TimeUnit.SECONDS);
            }
            // Each reader thread gets at most two seconds after the process ends, so any output
            // still unread then is left out; the platform's handler waits until its readers
            // finish.
            o.join(2000);
            e.join(2000);
        } catch (InterruptedException ex) {
            process.destroyForcibly();
            Thread.currentThread().interrupt();
            timedOut = true;
        }
        synchronized (out) {
            synchronized (err) {
                return new ProcessOutput(out.toString(charset), err.toString(charset),
                        timedOut ? -1 : process.exitValue(), timedOut);
            }
        }
    }

    private static Thread pump(InputStream in, ByteArrayOutputStream sink) {
        Thread t = new Thread(() -> {
            byte[] buf = new byte[8192];
            try (in) {
                for (int n; (n = in.read(buf)) > 0; ) {
                    synchronized (sink) { sink.write(buf, 0, n); }
                }
            } catch (IOException ignored) {
            }
        }, "process output reader");
        t.setDaemon(true);
        t.start();
        return t;
    }
}
