// Stand-in of git4idea's GitExecutableManager: git from PATH.
package git4idea.config;

import com.intellij.openapi.project.Project;

public final class GitExecutableManager {
    private static final GitExecutableManager INSTANCE = new GitExecutableManager();

    public static GitExecutableManager getInstance() { return INSTANCE; }

    /**
     * The project is ignored here; the platform returns the git path that is configured or
     * detected for it.
     */
    public String getPathToGit(Project project) { return "git"; }
}
