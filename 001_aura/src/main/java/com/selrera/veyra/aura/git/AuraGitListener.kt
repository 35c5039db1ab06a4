/*
 * Counts new commits by watching HEAD in each Git repository and checking the newest reflog entry.
 * Every change event records the repository's current HEAD in a map shared by all listener
 * instances. When HEAD has moved, a pooled thread runs `git log -g` to read that reflog entry. It
 * calls `AuraService.onCommit` once per hash, and only when the entry produced the current HEAD
 * and its action is a plain or initial commit.
 */
package com.selrera.veyra.aura.git

import com.selrera.veyra.aura.AuraService
import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.util.ExecUtil
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import git4idea.config.GitExecutableManager
import git4idea.repo.GitRepository
import git4idea.repo.GitRepositoryChangeListener
import java.util.concurrent.ConcurrentHashMap

/**
 * Counts a commit when a repository's HEAD moves to a commit that the reflog reports as new.
 */
class AuraGitListener(private val project: Project) : GitRepositoryChangeListener {

  override fun repositoryChanged(repository: GitRepository) {
    // With no current revision, nothing is recorded and the stored head stays as it was.
    val head = repository.currentRevision ?: return
    val root = repository.root.path
    // `put` returns the head stored before this event, or null on the first event for this root.
    val previous = heads.put(root, head)
    // Only a head that has moved is worth checking; the reflog then tells a commit apart from other moves.
    if (previous == head) return

    // The git process is started off the calling thread and has a 10-second timeout.
    ApplicationManager.getApplication().executeOnPooledThread {
      val entry = lastReflog(root) ?: return@executeOnPooledThread
      // The event turns out to be a new commit when HEAD has moved to the commit the reflog entry produced.
      if (entry.hash == head && seen.add(head)) {
        // The first event for a repository reports HEAD as it already stands, so only a reflog entry
        // from the last two minutes is counted then.
        if (previous == null && System.currentTimeMillis() - entry.time * 1000 > 120_000) {
          return@executeOnPooledThread
        }
        // Amends fail `isNewCommit`, but their hash still stays in `seen`, so they are never
        // counted later.
        if (isNewCommit(entry.action)) AuraService.getInstance().onCommit(entry.message)
      }
    }
  }

  private data class Reflog(val hash: String, val action: String, val time: Long, val message: String)

  /**
   * Reads one NUL-separated line: hash, reflog subject, committer time in seconds, then the
   * message body. Returns null on a non-zero exit, on fewer than four parts or on any exception.
   * An unparsable time becomes 0, which fails the two-minute check on a first event.
   */
  private fun lastReflog(root: String): Reflog? = runCatching {
    val git = GitExecutableManager.getInstance().getPathToGit(project)
    ExecUtil
      .execAndGetOutput(
        GeneralCommandLine(git, "log", "-g", "-1", "--format=%H%x00%gs%x00%ct%x00%B", "HEAD")
          .withWorkDirectory(root)
          .withCharset(Charsets.UTF_8),
        10_000).let { out ->
        if (out.exitCode != 0) null
        else out.stdout.split('\u0000').let { p ->
          if (p.size < 4) null else Reflog(p[0].trim(), p[1], p[2].trim().toLongOrNull() ?: 0, p[3].trim())
        }
      }
  }.getOrNull()

  companion object {
    // Keyed by the repository root path and shared by every project's listener.
    private val heads = ConcurrentHashMap<String, String>()
    // Hashes that have already been checked, so each commit counts at most once. Entries are never
    // removed.
    private val seen: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /**
     * Whether a reflog entry is a new commit, as against an amend, which the reflog reports as
     * `commit (amend):`.
     */
    fun isNewCommit(action: String): Boolean = action.startsWith("commit:") || action.startsWith("commit (initial):")
  }
}
