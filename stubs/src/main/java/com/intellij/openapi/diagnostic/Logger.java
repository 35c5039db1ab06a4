// Stand-in of the IntelliJ Platform's Logger: writes to standard error.
package com.intellij.openapi.diagnostic;

public final class Logger {
    private final String name;

    private Logger(String name) { this.name = name; }

    /**
     * Names the logger by the bare class name, whereas IntelliJ prefixes it with "#".
     */
    public static Logger getInstance(Class<?> cl) { return new Logger(cl.getName()); }

    public void info(String message, Throwable t) { log("INFO", message, t); }

    public void warn(Throwable t) { log("WARN", String.valueOf(t.getMessage()), t); }

    private void log(String level, String message, Throwable t) {
        System.err.println(level + " - " + name + " - " + message);
        if (t != null) t.printStackTrace();
    }
}
