/*
 * Builds the project's hotspot settings page with the Kotlin UI DSL. Each control is bound by a
 * getter and setter pair to the project's HotspotsSettings state, so reset reads the stored values
 * and apply writes the edited ones back. After writing, it asks the project's HotspotsService to
 * refresh so the new history range, limits and exclusions take effect.
 */
package com.selrera.veyra.hotspots

import com.intellij.openapi.options.BoundConfigurable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogPanel
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.bindItem
import com.intellij.ui.dsl.builder.bindIntText
import com.intellij.ui.dsl.builder.bindSelected
import com.intellij.ui.dsl.builder.bindText
import com.intellij.ui.dsl.builder.panel

class HotspotsConfigurable(private val project: Project) : BoundConfigurable("Hotspots Veyra") {

    /**
     * A getter rather than a stored field, so every binding reads the state object at the moment
     * it is called.
     */
    private val s get() = HotspotsSettings.of(project).state

    override fun createPanel(): DialogPanel = panel {
        group("History") {
            row("Read:") {
                // Items are the first elements of PERIODS, and the renderer shows each one's
                // paired second element as its label; a null selection is stored as 12.
                comboBox(PERIODS.map { it.first }, SimpleListCellRenderer.create("") { m -> PERIODS.first { it.first == m }.second })
                    .bindItem({ s.months }, { s.months = it ?: 12 })
                comment("How much git history to read. A year is a good default.")
            }
            row("Most commits:") {
                intTextField(100..1_000_000).bindIntText({ s.maxCommits }, { s.maxCommits = it })
            }
        }

        group("Where hotspots show") {
            row {
                checkBox("Flames on the hottest files in the Project view")
                    .bindSelected({ s.projectViewFlames }, { s.projectViewFlames = it })
            }
            row("How many:") {
                intTextField(0..100).bindIntText({ s.flameCount }, { s.flameCount = it })
            }
            row {
                checkBox("The open file's rank in the status bar")
                    .bindSelected({ s.statusBar }, { s.statusBar = it })
            }
        }

        group("Leave out") {
            row {
                textArea().rows(8).align(AlignX.FILL)
                    .bindText({ s.exclude ?: "" }, { s.exclude = it })
            }
            row {
                comment(
                    "One glob per line, like **/generated/** or **/*.pb.go. " +
                        "Lock files, build output and minified files are left out by default."
                )
            }
        }
    }

    override fun apply() {
        // This must run first: it writes the bound values into the state that the refresh then
        // reads.
        super.apply()
        HotspotsService.of(project).refresh()
    }
}
