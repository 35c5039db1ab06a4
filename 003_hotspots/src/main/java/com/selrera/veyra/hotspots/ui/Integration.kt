/*
 * Editor-facing actions built on HotspotsService: opening files that change together, listing a
 * file's recent commits in a popup, and opening one commit's diff as a read-only tab. History and
 * commit loading run git inside cancellable background tasks, then return to the UI thread with
 * invokeLater before they touch popups or editors. Choosing an item in the history popup calls
 * showCommit, which looks up the root again on its own.
 */
package com.selrera.veyra.hotspots.ui

import com.selrera.veyra.hotspots.HotspotsService
import com.selrera.veyra.hotspots.ago
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.openapi.util.IconLoader
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.ui.SimpleListCellRenderer
import java.io.File
import javax.swing.Icon

/**
 * notify() looks up the notification group by exactly this string.
 */
private const val GROUP = "Hotspots Veyra"

val FLAME: Icon = IconLoader.getIcon("/icons/flame.svg", HotspotsService::class.java)

internal fun fileOf(e: AnActionEvent): VirtualFile? = e.getData(CommonDataKeys.VIRTUAL_FILE)

/** Opens up to five files that most often change together with [path]. */
fun openTogether(project: Project, path: String) {
    // A missing analysis becomes an empty list, so it gets the same message as a file with no
    // coupling.
    val together = HotspotsService.of(project).analysis?.coupledWith(path).orEmpty()
    if (together.isEmpty()) {
        notify(project, "No files change together with this one often enough to be sure.")
        return
    }
    // Keeps the first five in the order coupledWith returns them and opens them without taking
    // focus; entries that fileFor cannot resolve are skipped.
    for (c in together.take(5)) {
        HotspotsService.of(project).fileFor(c.b)?.let {
            FileEditorManager.getInstance(project).openFile(it, false)
        }
    }
}

/** A quick read of the file's recent commits, shown in a popup. */
fun showHistory(project: Project, path: String) {
    // Without a root, this returns silently and shows no notification.
    val root: File = HotspotsService.of(project).root ?: return
    ProgressManager.getInstance().run(object : Task.Backgroundable(
        project, "Reading the history of ${path.substringAfterLast('/')}", true,
    ) {
        override fun run(indicator: ProgressIndicator) {
            // A git failure is told as such, not as a file without commits.
            val out = runCatching {
                HotspotsService.git(root, listOf(
                    "log", "--no-merges", "--format=%h%x1f%s%x1f%an%x1f%at", "-n", "100", "--", path,
                ), 30_000)
            }
            val now = System.currentTimeMillis()
            // Fields are split on the 0x1f separator set in the format, so subjects with spaces or
            // dots stay whole. Lines without exactly four fields are dropped. For example,
            // "a1b2c3d␟Fix␟Ann␟1000" becomes hash a1b2c3d, subject Fix and meta "Ann · " plus
            // ago(1000000, now). An unparsable time counts as 0.
            val items = out.getOrDefault("").lines().filter { it.isNotBlank() }.map { it.split('\u001f') }
                .filter { it.size == 4 }
                .map { HistoryItem(it[0], it[1], "${it[2]} · ${ago((it[3].toLongOrNull() ?: 0L) * 1000, now)}") }
            // The notification and the popup are built on the UI thread, after the background work
            // ends.
            ApplicationManager.getApplication().invokeLater {
                out.onFailure { notify(project, "Couldn't read the history of $path: ${it.message}"); return@invokeLater }
                if (items.isEmpty()) {
                    notify(project, "No commits found for $path.")
                    return@invokeLater
                }
                JBPopupFactory.getInstance()
                    .createPopupChooserBuilder(items)
                    .setTitle("${path.substringAfterLast('/')}: Last ${items.size} Commits")
                    .setRenderer(SimpleListCellRenderer.create("") { it.subject + "    —  " + it.meta })
                    .setNamerForFiltering { it.subject + " " + it.meta }
                    .setItemChosenCallback { showCommit(project, path, it) }
                    .createPopup().showCenteredInCurrentWindow(project)
            }
        }
    })
}

private fun showCommit(project: Project, path: String, item: HistoryItem) {
    val root: File = HotspotsService.of(project).root ?: return
    ProgressManager.getInstance().run(object : Task.Backgroundable(
        project, "Loading ${item.hash}", true,
    ) {
        override fun run(indicator: ProgressIndicator) {
            // A failed git show is told, and no tab opens.
            val diff = runCatching {
                HotspotsService.git(root, listOf(
                    "show", "--format=commit %H%nAuthor: %an%nDate:   %ad%n%n    %s%n",
                    item.hash, "--", path,
                ), 30_000)
            }
            ApplicationManager.getApplication().invokeLater {
                diff.onFailure { notify(project, "Couldn't load ${item.hash}: ${it.message}"); return@invokeLater }
                // A name such as "a1b2c3d Widget.kt.diff" labels the tab, and the diff file type
                // chooses its highlighting.
                val file = LightVirtualFile(
                    "${item.hash} ${path.substringAfterLast('/')}.diff",
                    FileTypeManager.getInstance().getFileTypeByExtension("diff"),
                    diff.getOrThrow(),
                ).apply { isWritable = false }
                FileEditorManager.getInstance(project).openFile(file, true)
            }
        }
    })
}

/**
 * Every message goes out as INFORMATION through the same group.
 */
fun notify(project: Project, text: String) {
    NotificationGroupManager.getInstance().getNotificationGroup(GROUP)
        .createNotification(text, NotificationType.INFORMATION).notify(project)
}
