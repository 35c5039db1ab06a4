// Stand-in of the IntelliJ Platform's ExecutionException: a process could not be started.
package com.intellij.execution;

public class ExecutionException extends Exception {
    public ExecutionException(String message, Throwable cause) { super(message, cause); }
}
