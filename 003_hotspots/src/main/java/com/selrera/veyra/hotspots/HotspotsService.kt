/*
 * Builds a hotspot analysis from the project's git work tree in a background task: it measures
 * tracked text files, reads a bounded commit log with per-file line counts, and passes both to
 * analyze, whose Analysis is later looked up by path relative to the root. Each refresh takes a
 * new generation number, and its result is applied on the UI thread only if no newer refresh has
 * started since. Every state change is announced on HotspotsListener.TOPIC. Calling start arms a
 * once-a-minute HEAD probe that triggers refresh when the head commit moves, and dispose cancels
 * that probe.
 */
package com.selrera.veyra.hotspots

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.process.CapturingProcessHandler
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.concurrency.AppExecutorUtil
import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Git-history hotspot scan for the project. */
@Service(Service.Level.PROJECT)
class HotspotsService(private val project: Project) : Disposable {

  @Volatile var analysis: Analysis? = null
    private set
  @Volatile var status = Status.IDLE
    private set
  @Volatile var months: Int = 12
    private set
  @Volatile var error: String? = null
    private set

  /**
   * Only the scan holding the latest number may apply its result, so an older scan that finishes
   * late is dropped.
   */
  private val generation = AtomicInteger()

  /** HEAD at the last successful scan, compared by the staleness probe. */
  private var lastHead: String? = null
  private var poll: ScheduledFuture<*>? = null

  /**
   * Null when the guessed project directory is not on the local file system; refresh then reports
   * NO_GIT and path lookups return null.
   */
  val root: File?
    get() = ProjectUtil.guessProjectDir(project)?.takeIf { it.isInLocalFileSystem }?.let { File(it.path) }

  fun start() {
    refresh()
    // Cheap staleness probe (one `git rev-parse`); skipped while a scan is running.
    poll = AppExecutorUtil.getAppScheduledExecutorService().scheduleWithFixedDelay({
      if (project.isDisposed || status == Status.SCANNING) return@scheduleWithFixedDelay
      val dir = root ?: return@scheduleWithFixedDelay
      val head = runCatching { git(dir, listOf("rev-parse", "HEAD"), 10_000).trim() }.getOrNull()
      // lastHead stays null until a scan succeeds, so the probe does nothing before then; a failed
      // rev-parse gives a null head and is ignored.
      if (head != null && lastHead != null && head != lastHead) {
        ApplicationManager.getApplication().invokeLater { refresh() }
      }
    }, 60L, 60L, TimeUnit.SECONDS)
  }

  fun refresh() {
    val dir = root ?: return run { status = Status.NO_GIT; publish() }
    val gen = generation.incrementAndGet()
    // Settings are read once on the calling thread, so the scan works on a fixed snapshot; months
    // is stored only on success and so always matches the published analysis.
    val opts = HotspotsSettings.of(project).state
    val windowMonths = opts.months
    val maxCommits = opts.maxCommits
    val excludes = HotspotsSettings.of(project).excludeGlobs
    status = Status.SCANNING
    publish()
    ProgressManager.getInstance().run(object : Task.Backgroundable(project, "Reading git history", true) {
      override fun run(indicator: ProgressIndicator) {
        val result = runCatching { read(dir, windowMonths, maxCommits, excludes, indicator) }
        ApplicationManager.getApplication().invokeLater {
          // Discards the result when a newer refresh started or the project closed.
          if (gen != generation.get() || project.isDisposed) return@invokeLater
          result.onSuccess {
            // A null result means the directory is not inside a git work tree.
            if (it != null) { analysis = it.first; lastHead = it.second; months = windowMonths; status = Status.READY; error = null }
            else status = Status.NO_GIT
          }
          result.onFailure {
            // A cancelled scan leaves the last analysis in place, so the probe and the views go on.
            if (it is ProcessCanceledException) { status = if (analysis != null) Status.READY else Status.IDLE; return@onFailure }
            LOG.warn(it); status = Status.FAILED; error = it.message
          }
          publish()
        }
      }
    })
  }

  /** @return (analysis, HEAD), or null outside a git work tree; HEAD is null if it can't be read. */
  private fun read(dir: File, months: Int, maxCommits: Int, excludes: List<Regex>, indicator: ProgressIndicator): Pair<Analysis, String?>? {
    // Any git failure here counts as not being in a work tree.
    if (runCatching { git(dir, listOf("rev-parse", "--is-inside-work-tree"), 15_000).trim() == "true" }.getOrDefault(false).not()) return null
    val now = System.currentTimeMillis()
    // Uses an average month of 30.4375 days; for 12 months that is 365.25 days, or 31,557,600,000
    // ms. A months value of zero or less means no time window.
    val since = if (months > 0) now - (months * 30.4375 * DAY).toLong() else null

    indicator.isIndeterminate = false
    indicator.text = "Measuring files"
    // With -z, paths are NUL-separated and unquoted, so names with spaces or newlines stay intact.
    // Excluded paths are dropped before any file is read.
    val rels = git(dir, listOf("ls-files", "-z"), 60_000)
      .split('\u0000').filter { it.isNotEmpty() && !isExcluded(it, excludes) }
    val measured = HashMap<String, Shape>()
    for ((i, rel) in rels.withIndex()) {
      indicator.checkCanceled()
      // Measuring fills the first half of the bar and is updated every 200 files; file 400 of 1000
      // shows 0.2.
      if (i % 200 == 0) indicator.fraction = i.toDouble() / rels.size / 2
      val f = File(dir, rel)
      if (!f.isFile || f.length() > 512 * 1024) continue
      val bytes = runCatching { Files.readAllBytes(f.toPath()) }.getOrNull() ?: continue
      // A NUL byte in the first 8000 bytes marks the file as binary, and it is skipped.
      if ((0 until minOf(bytes.size, 8000)).any { bytes[it] == 0.toByte() }) continue // binary
      measured[rel] = measure(String(bytes, StandardCharsets.UTF_8))
    }

    indicator.text = "Reading git history"
    indicator.fraction = 0.6
    // Each commit starts with 0x1e, followed by hash, author time in seconds, name and email
    // separated by 0x1f, and then its numstat lines. --relative with "-- ." keeps paths relative
    // to dir so they match the ls-files keys.
    val args = mutableListOf("log", "--no-merges", "--no-renames", "--numstat",
      "--format=$GIT_LOG_FORMAT", "--relative", "-n$maxCommits")
    if (since != null) args += "--since=" + Instant.ofEpochMilli(since)
    // A failed log yields no commits rather than failing the scan.
    val commits = parseGitLog(runCatching { git(dir, args + listOf("--", "."), 300_000) }.getOrDefault(""))

    // Last activity per author, read without the time window (one more light log pass).
    val lastSeen = HashMap<String, Long>()
    if (since != null) {
      runCatching {
        git(dir, listOf("log", "--no-merges", "--format=%aN%x1f%aE%x1f%at", "-n$maxCommits", "--", "."), 300_000)
      }.getOrNull()?.lineSequence()?.forEach {
        val p = it.split('\u001f')
        // Keeps the latest time per author identity, converted from seconds to ms; lines without
        // exactly three fields are skipped.
        if (p.size == 3) p[2].trim().toLongOrNull()?.let { t -> lastSeen.merge(identity(p[0], p[1]), t * 1000, ::maxOf) }
      }
    }
    indicator.fraction = 0.9
    val head = runCatching { git(dir, listOf("rev-parse", "HEAD"), 10_000).trim() }.getOrNull()
    return analyze(commits, measured, Options(now, since), lastSeen) to head
  }

  /** Stat for [file] from the last analysis; null until scanned. */
  fun statFor(file: VirtualFile): FileStat? {
    val dir = root ?: return null
    val path = file.path
    val base = dir.path.replace('\\', '/').trimEnd('/')
    // The root is normalised to forward slashes and compared case-insensitively on Windows; the
    // file must lie strictly below the root.
    if (!path.startsWith("$base/", ignoreCase = File.separatorChar == '\\')) return null
    return analysis?.byPath?.get(path.substring(base.length + 1))
  }

  fun fileFor(rel: String): VirtualFile? =
    root?.let { LocalFileSystem.getInstance().findFileByIoFile(File(it, rel)) }

  private fun publish() {
    val app = ApplicationManager.getApplication()
    val send = {
      if (!project.isDisposed) project.messageBus.syncPublisher(HotspotsListener.TOPIC).changed()
    }
    // Sends at once on the dispatch thread, or otherwise queues the send there.
    if (app.isDispatchThread) send() else app.invokeLater { send() }
  }

  override fun dispose() {
    // Passing false lets a probe that is already running finish.
    poll?.cancel(false)
  }

  companion object {
    private val LOG = Logger.getInstance(HotspotsService::class.java)

    fun of(project: Project): HotspotsService = project.service()

    /**
     * Runs git in dir with LC_ALL=C for stable output and terminal prompts disabled. It throws
     * IllegalStateException on a timeout or non-zero exit, with at most 300 characters of stderr,
     * so callers wrap it in runCatching or let refresh record FAILED.
     */
    fun git(dir: File, args: List<String>, timeoutMs: Int): String {
      val cmd = GeneralCommandLine(listOf("git") + args)
        .withWorkDirectory(dir)
        .withCharset(StandardCharsets.UTF_8)
        .withEnvironment("GIT_TERMINAL_PROMPT", "0")
        .withEnvironment("LC_ALL", "C")
      val out = CapturingProcessHandler(cmd).runProcess(timeoutMs)
      if (out.isTimeout) throw IllegalStateException("git ${args.firstOrNull()} timed out")
      check(out.exitCode == 0) { "git ${args.firstOrNull()} failed: ${out.stderr.take(300)}" }
      return out.stdout
    }
  }
}
