// Stand-in of the IntelliJ Platform's Kotlin UI DSL: `panel { row { … } }` lays out a DialogPanel of rows (an
// optional label, then cells), groups, collapsible groups and comments; the bind* calls register getter/setter
// pairs on the DialogPanel, which reset() loads, apply() stores and isModified() compares.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.components.JBTextField
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.Cursor
import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.Insets
import java.awt.event.ActionEvent
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import java.util.Vector
import javax.swing.AbstractButton
import javax.swing.BorderFactory
import javax.swing.DefaultComboBoxModel
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTextArea
import javax.swing.ListCellRenderer
import javax.swing.UIManager
import javax.swing.border.TitledBorder
import javax.swing.text.JTextComponent

/**
 * Only FILL exists in this stub; the platform's AlignX also has LEFT, CENTER and RIGHT.
 */
enum class AlignX { FILL }

private const val INT_RANGE = "dsl.intRange"

fun panel(init: Panel.() -> Unit): DialogPanel {
    val dialog = DialogPanel()
    Panel(dialog, dialog).apply(init).end()
    return dialog
}

private fun constraints(x: Int, y: Int, width: Int, weight: Double, fill: Int, insets: Insets) = GridBagConstraints().apply {
    gridx = x; gridy = y; gridwidth = width; weightx = weight; this.fill = fill; anchor = GridBagConstraints.WEST; this.insets = insets
}

/** Rows placed one under another: labels in the first column, cells in the second. */
class Panel internal constructor(private val dialog: DialogPanel, private val container: JPanel) {
    private var y = 0

    init { container.layout = GridBagLayout() }

    private fun place(component: JComponent) {
        container.add(component, constraints(0, y++, 2, 1.0, GridBagConstraints.HORIZONTAL, Insets(4, 0, 4, 0)))
    }

    internal fun end() {
        container.add(JPanel().apply { isOpaque = false },
            constraints(0, y++, 2, 1.0, GridBagConstraints.BOTH, Insets(0, 0, 0, 0)).apply { weighty = 1.0 })
    }

    fun row(label: String? = null, init: Row.() -> Unit): Row {
        val row = Row(dialog).apply(init)
        if (label == null) {
            place(row.build())
        } else {
            container.add(JLabel(label), constraints(0, y, 1, 0.0, GridBagConstraints.NONE, Insets(4, 0, 4, 8)))
            container.add(row.build(), constraints(1, y++, 1, 1.0, GridBagConstraints.HORIZONTAL, Insets(4, 0, 4, 0)))
        }
        return row
    }

    fun group(title: String, init: Panel.() -> Unit) {
        val body = JPanel().apply {
            isOpaque = false
            border = BorderFactory.createCompoundBorder(
                TitledBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, UIManager.getColor("Separator.foreground")), title,
                    TitledBorder.LEADING, TitledBorder.TOP, JBUI.Fonts.label().asBold()),
                JBUI.Borders.empty(0, 12, 4, 0))
        }
        Panel(dialog, body).init()
        place(body)
    }

    /** Starts collapsed; a click on the title toggles it. */
    fun collapsibleGroup(title: String, init: Panel.() -> Unit): CollapsibleRow {
        val body = JPanel().apply { isOpaque = false; border = JBUI.Borders.empty(0, 12, 4, 0) }
        Panel(dialog, body).init()
        val header = JLabel().apply { font = JBUI.Fonts.label().asBold(); cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) }
        place(header)
        place(body)
        return CollapsibleRow(title, header, body)
    }
}

class CollapsibleRow internal constructor(private val title: String, private val header: JLabel, private val body: JComponent) {
    var expanded: Boolean = false
        set(value) {
            field = value
            header.text = (if (value) "▾ " else "▸ ") + title
            body.isVisible = value
            body.parent?.revalidate()
        }

    init {
        expanded = false
        header.addMouseListener(object : MouseAdapter() {
            override fun mouseClicked(e: MouseEvent) { expanded = !expanded }
        })
    }
}

/** The cells of one row, left to right. */
class Row internal constructor(private val dialog: DialogPanel) {
    private val cells = mutableListOf<Cell<*>>()

    fun <T : JComponent> cell(component: T): Cell<T> = Cell(component, dialog).also { cells += it }

    fun checkBox(text: String): Cell<JBCheckBox> = cell(JBCheckBox(text))

    fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T?>? = null): Cell<ComboBox<T>> =
        cell(ComboBox(DefaultComboBoxModel(Vector(items))).apply { if (renderer != null) this.renderer = renderer })

    /** bindIntText keeps the value inside [range]. */
    fun intTextField(range: IntRange? = null): Cell<JBTextField> =
        cell(JBTextField(8)).applyToComponent { putClientProperty(INT_RANGE, range) }

    fun textArea(): Cell<JTextArea> = cell(JTextArea()).also { it.view = JBScrollPane(it.component) }

    fun comment(text: String): Cell<JLabel> {
        val html = if (text.length > 80) "<html><body style='width:${JBUI.scale(420)}px'>$text</body></html>" else "<html>$text</html>"
        return cell(JLabel(html).apply { foreground = UIUtil.getContextHelpForeground(); font = JBUI.Fonts.smallFont() })
    }

    fun button(text: String, action: (ActionEvent) -> Unit): Cell<JButton> =
        cell(JButton(text).apply { addActionListener { action(it) } })

    /**
     * Each row gets its own grid here, so cells of different rows never line up in shared columns
     * as they do in the platform's panel grid, and resizableColumn only lets this cell take the
     * spare width of its own row.
     */
    internal fun build(): JComponent {
        val panel = JPanel(GridBagLayout()).apply { isOpaque = false }
        var stretched = false
        cells.forEachIndexed { i, c ->
            val grow = c.align == AlignX.FILL || c.resizable
            stretched = stretched || grow
            panel.add(c.view, constraints(i, 0, 1, if (grow) 1.0 else 0.0,
                if (c.align == AlignX.FILL) GridBagConstraints.HORIZONTAL else GridBagConstraints.NONE,
                Insets(0, 0, 0, if (i < cells.size - 1) JBUI.scale(6) else 0)))
        }
        if (!stretched) panel.add(JPanel().apply { isOpaque = false },
            constraints(cells.size, 0, 1, 1.0, GridBagConstraints.HORIZONTAL, Insets(0, 0, 0, 0)))
        return panel
    }
}

class Cell<T : JComponent> internal constructor(val component: T, internal val dialog: DialogPanel) {
    internal var view: JComponent = component
    internal var align: AlignX? = null
    internal var resizable = false

    fun align(align: AlignX): Cell<T> { this.align = align; return this }

    fun resizableColumn(): Cell<T> { resizable = true; return this }

    fun applyToComponent(task: T.() -> Unit): Cell<T> { component.task(); return this }

    /** The visible rows of a text area. */
    fun rows(rows: Int): Cell<T> { (component as? JTextArea)?.rows = rows; return this }
}

fun <T : AbstractButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> {
    dialog.bind({ component.isSelected = getter() }, { setter(component.isSelected) }, { component.isSelected != getter() })
    return this
}

@Suppress("UNCHECKED_CAST")
fun <T, C : ComboBox<T>> Cell<C>.bindItem(getter: () -> T?, setter: (T?) -> Unit): Cell<C> {
    dialog.bind({ component.selectedItem = getter() }, { setter(component.selectedItem as T?) }, { component.selectedItem != getter() })
    return this
}

fun <T : JTextComponent> Cell<T>.bindText(getter: () -> String, setter: (String) -> Unit): Cell<T> {
    dialog.bind({ component.text = getter() }, { setter(component.text) }, { component.text != getter() })
    return this
}

/** Text that is not a number is neither applied nor taken as unchanged. */
fun <T : JTextComponent> Cell<T>.bindIntText(getter: () -> Int, setter: (Int) -> Unit): Cell<T> {
    // An out-of-range value is silently clamped here, so 150 with a range of 1..100 is applied as
    // 100; the platform's intTextField instead reports a validation error for a value outside the
    // range or one that is not a number.
    val range = component.getClientProperty(INT_RANGE) as IntRange?
    val value = { component.text.trim().toIntOrNull()?.let { v -> range?.let { v.coerceIn(it) } ?: v } }
    dialog.bind({ component.text = getter().toString() }, { value()?.let(setter) }, { value() != getter() })
    return this
}
