// Stand-in of the IntelliJ Platform's SMTRunnerEventsListener (project bus).
package com.intellij.execution.testframework.sm.runner;

import com.intellij.util.messages.Topic;

public interface SMTRunnerEventsListener {
    Topic<SMTRunnerEventsListener> TEST_STATUS = Topic.create("test status", SMTRunnerEventsListener.class);

    default void onTestingFinished(SMTestProxy.SMRootTestProxy testsRoot) {}
}
