// Stand-in of the IntelliJ Platform's GeneralCommandLine: a command, its work directory, charset and environment.
package com.intellij.execution.configurations;

import com.intellij.execution.ExecutionException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.*;

public class GeneralCommandLine {
    private final List<String> command = new ArrayList<>();
    private File workDirectory;
    private Charset charset = Charset.defaultCharset();
    private final Map<String, String> environment = new LinkedHashMap<>();

    public GeneralCommandLine(String... command) { this(Arrays.asList(command)); }

    public GeneralCommandLine(List<String> command) { this.command.addAll(command); }

    public GeneralCommandLine withWorkDirectory(String path) { return withWorkDirectory(path == null ? null : new File(path)); }

    public GeneralCommandLine withWorkDirectory(File dir) { workDirectory = dir; return this; }

    public GeneralCommandLine withCharset(Charset charset) { this.charset = charset; return this; }

    public GeneralCommandLine withEnvironment(String name, String value) { environment.put(name, value); return this; }

    public Charset getCharset() { return charset; }

    /**
     * Joins the arguments with single spaces and no quoting, so an argument containing a space
     * reads as several; the platform's GeneralCommandLine quotes such arguments.
     */
    public String getCommandLineString() { return String.join(" ", command); }

    public Process createProcess() throws ExecutionException {
        ProcessBuilder pb = new ProcessBuilder(command).directory(workDirectory);
        pb.environment().putAll(environment);
        try {
            return pb.start();
        } catch (IOException e) {
            throw new ExecutionException("Cannot run " + getCommandLineString() + ": " + e.getMessage(), e);
        }
    }

    @Override public String toString() { return getCommandLineString(); }
}
