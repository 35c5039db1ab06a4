/*
 * Shows the ports reported by PortsService as a tree with one bold header row per group and one
 * row per entry, and rebuilds the whole tree each time the service publishes a snapshot. The
 * constructor wires up the toolbar, the context menu and double-click browsing, plus an expansion
 * listener that records which groups the user collapsed so that show can restore expansion after
 * each rebuild. groupFor moves workspace entries that belong to other projects into APPS. Actions
 * read the selected entry through the PORT_ENTRY data key, and the nested Renderer draws both
 * kinds of row.
 */
package com.selrera.veyra.ports.ui

import com.selrera.veyra.ports.FrameworkKind
import com.selrera.veyra.ports.GroupId
import com.selrera.veyra.ports.PortEntry
import com.selrera.veyra.ports.PortsService
import com.selrera.veyra.ports.PortsSettings
import com.selrera.veyra.ports.Snapshot
import com.selrera.veyra.ports.groupOf
import com.selrera.veyra.ports.isBrowsable
import com.selrera.veyra.ports.pageUrl
import com.intellij.icons.AllIcons
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.ui.ColoredTreeCellRenderer
import com.intellij.ui.PopupHandler
import com.intellij.ui.ScrollPaneFactory
import com.intellij.ui.SimpleTextAttributes
import com.intellij.ui.treeStructure.Tree
import com.intellij.util.ui.tree.TreeUtil
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.io.File
import javax.swing.JTree
import javax.swing.event.TreeExpansionEvent
import javax.swing.event.TreeExpansionListener
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath

/** Data key for the port entry selected in the panel. */
val PORT_ENTRY: DataKey<PortEntry> = DataKey.create("VeyraPorts.Entry")

/**
 * Tool window panel listing the ports in use, grouped by [GroupId].
 */
class PortsPanel(private val project: Project, parent: Disposable) : SimpleToolWindowPanel(true, true), UiDataProvider {

    private val root = DefaultMutableTreeNode()
    private val model = DefaultTreeModel(root)
    // The root is hidden so that groups appear as top-level rows. This empty text covers the time
    // before the first snapshot arrives, and show replaces it.
    private val tree = Tree(model).apply {
        isRootVisible = false
        showsRootHandles = true
        cellRenderer = Renderer()
        emptyText.text = "Looking for ports in use…"
    }

    /** Groups currently collapsed, remembered across refreshes; system ports start collapsed. */
    private val collapsed = mutableSetOf(GroupId.SYSTEM)

    init {
        val toolbar = ActionManager.getInstance()
            .createActionToolbar("VeyraPorts", ActionManager.getInstance().getAction("VeyraPorts.Toolbar") as ActionGroup, true)
        // Targeting the panel makes toolbar actions take their data, including PORT_ENTRY, from
        // this panel's uiDataSnapshot.
        toolbar.targetComponent = this
        setToolbar(toolbar.component)
        setContent(ScrollPaneFactory.createScrollPane(tree, true))

        PopupHandler.installPopupMenu(tree, "VeyraPorts.Context", "VeyraPortsPopup")

        // Double-click opens the selected port's page in the browser.
        tree.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) {
                // Only a left-button double click does anything, and nothing happens when a group
                // header is selected (selected() returns null) or the entry is not browsable.
                if (e.clickCount == 2 && e.button == MouseEvent.BUTTON1) {
                    selected()?.takeIf { isBrowsable(it) }?.let { BrowserUtil.browse(pageUrl(it)) }
                }
            }
        })

        // groupOf returns null for entry rows, so only header rows change the collapsed set.
        tree.addTreeExpansionListener(object : TreeExpansionListener {
            override fun treeExpanded(event: TreeExpansionEvent) {
                groupOf(event.path)?.let { collapsed -= it }
            }

            override fun treeCollapsed(event: TreeExpansionEvent) {
                groupOf(event.path)?.let { collapsed += it }
            }
        })

        // The diff argument is ignored and every snapshot causes a full rebuild. The subscription
        // ends when parent is disposed.
        PortsService.get().subscribe(parent) { snapshot, _ -> show(snapshot) }
    }

    // Returns a group id only when the path ends on a group header node.
    private fun groupOf(path: TreePath): GroupId? =
        (path.lastPathComponent as? DefaultMutableTreeNode)?.userObject?.let { (it as? GroupNode)?.id }

    /** Workspace entries stay under WORKSPACE only when they belong to this project; others go to APPS. */
    private fun groupFor(entry: PortEntry): GroupId {
        val group = groupOf(entry)
        if (group != GroupId.WORKSPACE) return group

        // Both paths are lowercased and lose trailing slashes or backslashes, so "/home/u/Proj/"
        // and "/home/u/proj" compare equal. Without a project base path, every workspace entry
        // goes to APPS.
        val here = project.basePath
            ?.let { File(it).path.lowercase().trimEnd('\\', '/') }
            ?: return GroupId.APPS
        // An entry with no workspace leaves theirs null, which never equals here, so it lands in
        // APPS.
        val theirs = entry.workspace
            ?.let { File(it).path.lowercase().trimEnd('\\', '/') }

        return if (theirs == here) GroupId.WORKSPACE else GroupId.APPS
    }

    private fun show(snapshot: Snapshot) {
        // The selected key is read before the nodes are cleared, because removing them drops the
        // selection.
        val keepSelection = selected()?.key
        root.removeAllChildren()

        val byGroup = snapshot.entries.groupBy { groupFor(it) }
        // Walking the enum puts groups in declaration order rather than snapshot order, and groups
        // with no entries get no header.
        for (id in GroupId.entries) {
            val entries = byGroup[id] ?: continue
            val group = DefaultMutableTreeNode(GroupNode(id, entries.size))
            entries.forEach { group.add(DefaultMutableTreeNode(it)) }
            root.add(group)
        }
        // reload leaves every group collapsed, so this loop re-expands each group the user has not
        // collapsed.
        model.reload()
        for (i in 0 until root.childCount) {
            val node = root.getChildAt(i) as DefaultMutableTreeNode
            if ((node.userObject as GroupNode).id !in collapsed) {
                tree.expandPath(TreePath(node.path))
            }
        }

        // Matching by key reselects the entry even though the snapshot holds new objects. If the
        // port is gone, nothing is selected.
        if (keepSelection != null) {
            TreeUtil.treeNodeTraverser(root)
                .filter(DefaultMutableTreeNode::class.java)
                .find { (it.userObject as? PortEntry)?.key == keepSelection }
                ?.let { tree.selectionPath = TreePath(it.path) }
        }

        // The empty text only shows when there are no rows. A read error takes precedence, and
        // otherwise the hint depends on whether system ports are shown.
        val error = PortsService.get().lastError
        tree.emptyText.text = when {
            error != null ->
                "Couldn't read ports: $error"
            PortsSettings.get().state.showSystem ->
                "No ports in use"
            else ->
                "No apps are listening on a port. Use Show System Ports to see services."
        }
    }

    // Null when nothing is selected or a group header is selected.
    fun selected(): PortEntry? =
        (tree.selectionPath?.lastPathComponent as? DefaultMutableTreeNode)?.userObject as? PortEntry

    override fun uiDataSnapshot(sink: DataSink) {
        sink[PORT_ENTRY] = selected()
    }

    private class Renderer : ColoredTreeCellRenderer() {
        override fun customizeCellRenderer(
            tree: JTree,
            value: Any?,
            selected: Boolean,
            expanded: Boolean,
            leaf: Boolean,
            row: Int,
            hasFocus: Boolean,
        ) {
            val user = (value as? DefaultMutableTreeNode)?.userObject

            when (user) {
                is GroupNode -> {
                    icon = when (user.id) {
                        GroupId.WORKSPACE -> AllIcons.Nodes.Module
                        GroupId.APPS -> AllIcons.Nodes.Services
                        GroupId.EDITORS -> AllIcons.Nodes.Plugin
                        GroupId.SYSTEM -> AllIcons.Nodes.Locked
                    }
                    append(user.id.label, SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
                    append("  ${user.count}", SimpleTextAttributes.GRAYED_ATTRIBUTES)
                }

                is PortEntry -> {
                    // A protected entry gets the lock icon whatever its framework kind is.
                    icon = when {
                        user.protected -> AllIcons.Nodes.Locked
                        user.framework?.kind == FrameworkKind.DATABASE -> AllIcons.Nodes.DataTables
                        user.framework?.kind == FrameworkKind.WEB -> AllIcons.General.Web
                        else -> AllIcons.Nodes.Console
                    }
                    append(":${user.port}", SimpleTextAttributes.REGULAR_BOLD_ATTRIBUTES)
                    append("   ")
                    user.framework?.let {
                        append(it.label + "  ", SimpleTextAttributes.LINK_PLAIN_ATTRIBUTES)
                    }
                    append("${user.process.name} · PID ${user.pid}",
                        SimpleTextAttributes.REGULAR_ATTRIBUTES)
                    // When an entry is local only, this short phrase replaces the address list.
                    append("   ${if (user.localOnly) "this computer only" else user.addresses.joinToString(", ")}",
                        SimpleTextAttributes.GRAYED_SMALL_ATTRIBUTES)
                    (user.process.cwd ?: user.process.path)?.let {
                        // The working directory is preferred over the executable path, and nothing
                        // is appended when both are null.
                        append("   $it", SimpleTextAttributes.GRAYED_SMALL_ATTRIBUTES)
                    }
                    // Tooltip shows the full command, falling back to the executable path.
                    toolTipText = user.process.command ?: user.process.path
                }

                else -> {}
            }
        }
    }
}
