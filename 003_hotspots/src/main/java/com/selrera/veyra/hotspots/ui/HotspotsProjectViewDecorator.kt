/*
 * Appends a bold rank badge and a commit and line tooltip to Project view file nodes. A node is
 * badged only if the service ranks it within the configured flame count at a level above LOW.
 * Directories, disabled flames, files without stats and everything else are left unchanged.
 */
package com.selrera.veyra.hotspots.ui

import com.selrera.veyra.hotspots.HotspotsService
import com.selrera.veyra.hotspots.HotspotsSettings
import com.selrera.veyra.hotspots.Level
import com.selrera.veyra.hotspots.level
import com.intellij.ide.projectView.PresentationData
import com.intellij.ide.projectView.ProjectViewNode
import com.intellij.ide.projectView.ProjectViewNodeDecorator
import com.intellij.ui.SimpleTextAttributes

/**
 * Decorates files in the Project view with a fire badge for the top hotspots.
 * Files outside the hotspots never show a badge.
 */
class HotspotsProjectViewDecorator : ProjectViewNodeDecorator {
    override fun decorate(node: ProjectViewNode<*>, data: PresentationData) {
        val project = node.project ?: return
        val file = node.virtualFile ?: return
        if (file.isDirectory) return
        val settings = HotspotsSettings.of(project).state
        if (!settings.projectViewFlames) return
        val stat = HotspotsService.of(project).statFor(file) ?: return
        val level = level(stat.score)
        // Rank 0 is always skipped. With flameCount 10, a file ranked #12 gets no badge, and
        // neither does one ranked #3 whose score levels at LOW or NONE.
        if (stat.rank == 0 || stat.rank > settings.flameCount || level == Level.LOW || level == Level.NONE)
            return

        // The plain name, in the forced foreground, is added first so the badge follows the name
        // instead of standing alone among the colored fragments.
        if (data.coloredText.isEmpty())
            data.addText(
                data.presentableText ?: file.name,
                SimpleTextAttributes(SimpleTextAttributes.STYLE_PLAIN, data.forcedTextForeground),
            )
        data.addText("  🔥 #${stat.rank}", SimpleTextAttributes(SimpleTextAttributes.STYLE_BOLD, levelColor(level)))
        data.tooltip =
            "Hotspot #${stat.rank}: ${stat.commits} commit${if (stat.commits == 1) "" else "s"}, ${stat.loc} lines"
    }
}
