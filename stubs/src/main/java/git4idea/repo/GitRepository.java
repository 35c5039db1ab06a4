// Stand-in of git4idea's GitRepository: a git work tree root and its HEAD revision.
package git4idea.repo;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.nio.charset.StandardCharsets;

public class GitRepository {
    private final VirtualFile root;
    private volatile String currentRevision;

    public GitRepository(Project project, VirtualFile root) {
        this.root = root;
        update();
    }

    public VirtualFile getRoot() { return root; }

    /** HEAD's hash, or null when there is no commit yet. */
    public String getCurrentRevision() { return currentRevision; }

    /** Reads HEAD again; true when it moved. */
    public boolean update() {
        String head = null;
        try {
            ProcessOutput out = new CapturingProcessHandler(new GeneralCommandLine("git", "rev-parse", "HEAD")
                    .withWorkDirectory(root.getPath()).withCharset(StandardCharsets.UTF_8)).runProcess(10_000);
            if (out.getExitCode() == 0) head = out.getStdout().trim();
        } catch (Exception ignored) {
        }
        boolean moved = head == null ? currentRevision != null : !head.equals(currentRevision);
        currentRevision = head;
        return moved;
    }

    @Override public String toString() { return "GitRepository " + root.getPath(); }
}
