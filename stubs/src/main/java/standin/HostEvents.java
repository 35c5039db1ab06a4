// Stand-in IDE's own host events: what its File/Build/Run/Code menus call, each publishing the listener call
// the real IDE would make (the stand-in has no compiler, test runner or code analyser of its own).
package standin;

import com.intellij.execution.testframework.sm.runner.SMTRunnerEventsListener;
import com.intellij.execution.testframework.sm.runner.SMTestProxy;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.problems.WolfTheProblemSolver;
import com.intellij.task.ProjectTaskListener;
import com.intellij.task.ProjectTaskManager;

public final class HostEvents {
    private HostEvents() {}

    /** File > Save All: beforeDocumentSaving for each changed document, then it is written. */
    public static void saveAll() {
        FileDocumentManager.getInstance().saveAllDocuments();
    }

    /** Build > Build Project: succeeded, with errors, or cancelled. */
    public static void build(Project p, boolean errors, boolean aborted) {
        ProjectTaskManager.Result result = new ProjectTaskManager.Result() {
            @Override public boolean isAborted() { return aborted; }

            @Override public boolean hasErrors() { return errors; }
        };
        p.getMessageBus().syncPublisher(ProjectTaskListener.TOPIC).finished(result);
    }

    /** Run > Run Tests: "passed" | "failed" | "empty" | "stopped". */
    public static void runTests(Project p, String outcome) {
        SMTestProxy.SMRootTestProxy root = new SMTestProxy.SMRootTestProxy();
        if (!outcome.equals("empty")) {
            SMTestProxy test = new SMTestProxy("test");
            if (outcome.equals("failed")) test.setTestFailed();
            root.addChild(test);
        }
        if (outcome.equals("stopped")) root.setTerminated();
        SMTRunnerEventsListener publisher = p.getMessageBus().syncPublisher(SMTRunnerEventsListener.TEST_STATUS);
        publisher.onTestingFinished(root);
    }

    /** Code > Report Problems in the current file. */
    public static void reportProblems(Project p, VirtualFile f) {
        WolfTheProblemSolver.getInstance(p).reportProblems(f);
    }

    /** Code > Clear Problems in the current file. */
    public static void clearProblems(Project p, VirtualFile f) {
        WolfTheProblemSolver.getInstance(p).clearProblems(f);
    }
}
