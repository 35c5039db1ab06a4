// Stand-in of git4idea's GitRepositoryChangeListener (project bus).
package git4idea.repo;

import com.intellij.util.messages.Topic;

public interface GitRepositoryChangeListener {
    Topic<GitRepositoryChangeListener> TOPIC = Topic.create("GitRepository change", GitRepositoryChangeListener.class);

    void repositoryChanged(GitRepository repository);
}
