// Stand-in IDE's own git watcher: one GitRepository for a project inside a git work tree; HEAD is read every
// 2 s and GitRepositoryChangeListener.repositoryChanged is published on the project bus once after start and
// whenever HEAD moved. Stops when the project is disposed.
package standin;

import com.intellij.execution.configurations.GeneralCommandLine;
import com.intellij.execution.process.CapturingProcessHandler;
import com.intellij.execution.process.ProcessOutput;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.concurrency.AppExecutorUtil;
import git4idea.repo.GitRepository;
import git4idea.repo.GitRepositoryChangeListener;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class GitWatch {
    private GitWatch() {}

    public static void start(Project p) {
        if (p.getBasePath() == null) return;
        AppExecutorUtil.getAppExecutorService().execute(() -> {
            VirtualFile root = workTree(p.getBasePath());
            if (root == null || p.isDisposed()) return;
            GitRepository repo = new GitRepository(p, root);
            boolean[] first = {true};
            ScheduledFuture<?> poll = AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay(() -> {
                if (p.isDisposed()) return;
                if (repo.update() || first[0]) {
                    first[0] = false;
                    try {
                        p.getMessageBus().syncPublisher(GitRepositoryChangeListener.TOPIC).repositoryChanged(repo);
                    } catch (RuntimeException e) {
                        e.printStackTrace(); // a failing listener must not end the watch: the executor drops a task that throws
                    }
                }
            }, 0, 2, TimeUnit.SECONDS);
            Disposer.register(p, () -> poll.cancel(false));
        });
    }

    private static VirtualFile workTree(String dir) {
        try {
            ProcessOutput out = new CapturingProcessHandler(new GeneralCommandLine("git", "rev-parse", "--show-toplevel")
                    .withWorkDirectory(dir).withCharset(StandardCharsets.UTF_8)).runProcess(10_000);
            return out.getExitCode() == 0 ? LocalFileSystem.getInstance().findFileByPath(out.getStdout().trim()) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
