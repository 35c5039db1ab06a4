// Stand-in of the IntelliJ Platform's SMTRunnerEventsAdapter.
package com.intellij.execution.testframework.sm.runner;

public class SMTRunnerEventsAdapter implements SMTRunnerEventsListener {
}
