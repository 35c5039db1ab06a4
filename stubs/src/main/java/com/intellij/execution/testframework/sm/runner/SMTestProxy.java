// Stand-in of the IntelliJ Platform's SMTestProxy: a test (or suite) and its outcome.
package com.intellij.execution.testframework.sm.runner;

import java.util.ArrayList;
import java.util.List;

public class SMTestProxy {
    private final String name;
    private final List<SMTestProxy> children = new ArrayList<>();
    private boolean defect;
    private boolean interrupted;

    public SMTestProxy(String name) { this.name = name; }

    public void addChild(SMTestProxy child) { children.add(child); }

    /** Stand-in: marks this test as failed. */
    public void setTestFailed() { defect = true; }

    /** Stand-in: marks the run as stopped before it ended. */
    public void setTerminated() { interrupted = true; }

    /** A failed test, or a suite with a failed test under it. */
    public boolean isDefect() {
        if (defect) return true;
        for (SMTestProxy c : children) if (c.isDefect()) return true;
        return false;
    }

    public boolean isInterrupted() { return interrupted; }

    public boolean isEmptySuite() { return children.isEmpty(); }

    public static class SMRootTestProxy extends SMTestProxy {
        public SMRootTestProxy() { super("[root]"); }
    }
}
