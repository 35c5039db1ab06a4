/*
 * Builds the tool-window panel that shows a device's settings from the project's lab service and
 * sends the user's changes back to it. Data comes in through show, which the lab subscription
 * calls with each LabSnapshot. show and showState copy the snapshot into the controls while the
 * updating flag is set, so the listeners ignore these programmatic changes. User edits go out
 * through the listeners into apply, appAction, setLanguage and the tool methods. These call
 * lab.change, lab.run or lab.reset and report the outcome through say. The app package lives in
 * lab.app, and loadApp fetches its permissions and language again when the device, the device
 * state or the app changes.
 */
package com.selrera.veyra.devicelab.ui

import com.selrera.veyra.devicelab.ANIMATION_SCALES
import com.selrera.veyra.devicelab.DISPLAY_SIZES
import com.selrera.veyra.devicelab.Device
import com.selrera.veyra.devicelab.DeviceControl
import com.selrera.veyra.devicelab.DeviceState
import com.selrera.veyra.devicelab.LANGUAGES
import com.selrera.veyra.devicelab.Permission
import com.selrera.veyra.devicelab.Theme
import com.selrera.veyra.devicelab.densityFor
import com.selrera.veyra.devicelab.fontScales
import com.selrera.veyra.devicelab.largestFontScale
import com.intellij.icons.AllIcons
import com.intellij.openapi.Disposable
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.Messages
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleListCellRenderer
import com.intellij.ui.components.JBCheckBox
import com.intellij.ui.components.JBLabel
import com.intellij.ui.components.JBRadioButton
import com.intellij.ui.components.JBScrollPane
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import com.intellij.util.ui.UIUtil
import java.awt.FlowLayout
import java.awt.GridLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.DefaultComboBoxModel
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JPanel
import kotlin.math.abs
import kotlin.math.roundToInt

private const val LANG_HELP = "Your app's own language (Android 13+). Pseudolocales need pseudoLocalesEnabled true in your debug build type."

/**
 * The Device Lab controls. Reports every change in the status line at the bottom.
 *
 * Built with the Kotlin UI DSL, so the controls get the IDE's everyday spacing without
 * hand-tuned math. The one exception is the preset strip, kept compact with a GridLayout.
 */
class DeviceLabPanel(private val project: Project, parent: Disposable) : SimpleToolWindowPanel(true, true) {

    /**
     * The one lab for this project; every read of the app, the snapshot and the detected apps and
     * links, and every device command, goes through it.
     */
    private val lab: DeviceLabService = DeviceLabService.get(project)

    /** True while display code sets fields: the listeners must not call back into the lab. */
    private var updating = false
    /**
     * The last snapshot passed to show, compared with the next one to decide what to rebuild; null
     * until the first snapshot arrives.
     */
    private var shown: LabSnapshot? = null

    /** Serials of the devices with clean status bar demo mode on, as set from this panel. */
    private var demo = mutableSetOf<String>()

    /**
     * A null selection renders as "No device". Choosing an entry asks the lab to select that
     * serial; the new state comes back through show rather than being applied here.
     */
    private val deviceBox = ComboBox<Device>().apply {
        renderer = SimpleListCellRenderer.create("No device") { it.label }
        addActionListener {
            if (!updating) (selectedItem as? Device)?.let { lab.select(it.serial) }
        }
    }
    /**
     * Editable, so the user can type any package. Typed text is trimmed, and empty text or the
     * current lab.app is ignored. For example, typing " com.example.app " when lab.app is
     * different stores "com.example.app" and reloads permissions and language for it.
     */
    private val appBox = ComboBox<String>().apply {
        isEditable = true
        toolTipText = "Your app's package name (applicationId). Found in build.gradle; type another one if you like."
        addActionListener {
            if (updating) return@addActionListener
            (selectedItem as? String)?.trim()?.let { typed ->
                typed.takeIf { it.isNotEmpty() && it != lab.app }?.let { lab.app = it; loadApp() }
            }
        }
    }

    // Appearance
    private val themeButtons = Theme.entries.associateWith { JBRadioButton(it.label) }
    /**
     * Items are label-to-scale pairs rebuilt by showState for each device, so the list can hold an
     * extra entry for a scale the device already had.
     */
    private val fontBox = ComboBox<Pair<String, Float>>().apply {
        renderer = SimpleListCellRenderer.create("") { it.first }
    }
    /**
     * Items pair a label with a dpi value; null marks the default entry, which setDensity receives
     * as null.
     */
    private val sizeBox = ComboBox<Pair<String, Int?>>().apply {
        renderer = SimpleListCellRenderer.create("") { it.first }
    }
    /**
     * Fixed entries from ANIMATION_SCALES; the renderer shows each pair's first element.
     */
    private val animBox = ComboBox(DefaultComboBoxModel(ANIMATION_SCALES.toTypedArray())).apply {
        renderer = SimpleListCellRenderer.create("") { it.first }
    }
    /**
     * The renderer shows each pair's second element, and the first is the tag passed to
     * setLanguage.
     */
    private val langBox = ComboBox(DefaultComboBoxModel(LANGUAGES.toTypedArray())).apply {
        renderer = SimpleListCellRenderer.create("") { it.second }
        toolTipText = LANG_HELP
    }
    private val rtl = JBCheckBox("Right-to-left layout")

    // Debug
    private val bounds = JBCheckBox("Layout bounds")
    private val taps = JBCheckBox("Show taps")
    private val cleanBar = JBCheckBox("Clean status bar (12:00, full battery)")
    private val airplane = JBCheckBox("Airplane mode (offline)")

    /**
     * Rebuilt from scratch by showPermissions: one row per permission, or a single message label.
     */
    private val permissionsPanel = JPanel().apply {
        layout = BoxLayout(this, BoxLayout.Y_AXIS)
        isOpaque = false
    }
    /**
     * Filled once by fillLinks; openLink reads the editor text, so a typed link works as well as a
     * listed one.
     */
    private val linkBox = ComboBox<String>().apply {
        isEditable = true
        toolTipText = "Deep links found in your AndroidManifest.xml and Navigation graphs, or type any link"
    }

    /**
     * Single-line status area written only by say; it starts as a space rather than empty, so the
     * label keeps its height before the first message.
     */
    private val status = JBLabel(" ").apply { border = JBUI.Borders.empty(6, 2, 2, 2) }
    private val deviceInfo = JBLabel("").apply { foreground = UIUtil.getContextHelpForeground() }

    /**
     * The DSL panel built in init, assigned exactly once before it is wrapped in the scroll pane.
     */
    private val content: JComponent

    /**
     * Listeners are wired before the layout is built, and the lab subscription comes last, so the
     * first snapshot finds every control ready.
     */
    init {
        // The group makes the theme radio buttons exclusive; it needs no name because nothing
        // reads it after setup.
        ButtonGroup().apply { themeButtons.values.forEach { add(it) } }
        // Each button applies its own Theme, captured by the loop, so no lookup is needed when it
        // fires.
        themeButtons.forEach { (theme, button) ->
            button.addActionListener { if (!updating) apply("${theme.label} theme") { c, _ -> c.setTheme(theme) } }
        }
        // Selected items are read back as Pair<*, *> and cast, because ComboBox.selectedItem is
        // untyped.
        fontBox.addActionListener {
            if (!updating) (fontBox.selectedItem as? Pair<*, *>)?.let { (label, scale) ->
                apply("Font size $label") { c, _ -> c.setFontScale(scale as Float) }
            }
        }
        // The dpi may be null, which is why the cast is to Int? and not Int.
        sizeBox.addActionListener {
            if (!updating) (sizeBox.selectedItem as? Pair<*, *>)?.let { (label, dpi) ->
                apply("Display size $label") { c, _ -> c.setDensity(dpi as Int?) }
            }
        }
        animBox.addActionListener {
            if (!updating) (animBox.selectedItem as? Pair<*, *>)?.let { (label, scale) ->
                apply("Animations $label") { c, _ -> c.setAnimationScale(scale as Float) }
            }
        }
        // The language is a per-app setting, so it goes through setLanguage and lab.run rather
        // than apply and lab.change.
        langBox.addActionListener {
            if (!updating) (langBox.selectedItem as? Pair<*, *>)?.let { (tag, label) ->
                setLanguage(tag as String, label as String)
            }
        }
        // restartApp = true makes apply restart the app after a successful change, so the app
        // picks up the new layout direction.
        rtl.addActionListener {
            if (!updating) apply(if (rtl.isSelected) "Right-to-left on" else "Right-to-left off", restartApp = true) { c, _ -> c.setForceRtl(rtl.isSelected) }
        }
        bounds.addActionListener { if (!updating) apply(if (bounds.isSelected) "Layout bounds on" else "Layout bounds off") { c, _ -> c.setLayoutBounds(bounds.isSelected) } }
        taps.addActionListener { if (!updating) apply(if (taps.isSelected) "Show taps on" else "Show taps off") { c, _ -> c.setShowTaps(taps.isSelected) } }
        // The airplane command also gets the device's sdk from the state passed to the change
        // block.
        airplane.addActionListener {
            if (!updating) apply(if (airplane.isSelected) "Airplane mode on: your app is offline" else "Airplane mode off") { c, state -> c.setAirplane(airplane.isSelected, state.sdk) }
        }
        // Demo mode goes through setDemo, which also records the device serial, since DeviceState
        // carries no field for it.
        cleanBar.addActionListener { if (!updating) setDemo(cleanBar.isSelected) }

        val root = panel {
            row("Device:") {
                cell(deviceBox).align(AlignX.FILL).resizableColumn()
                // Refresh only asks the lab to look for devices again; the result comes back
                // through show.
                button("") { lab.refresh() }.applyToComponent {
                    icon = AllIcons.Actions.Refresh
                    toolTipText = "Look for devices again"
                }
            }
            row("") { cell(deviceInfo) }
            row("App:") { cell(appBox).align(AlignX.FILL).resizableColumn() }

            group("Presets") {
                row {
                    // Four presets as compact shortcuts in a two-column grid, not full-width rows.
                    val grid = JPanel(GridLayout(0, 2, JBUI.scale(6), JBUI.scale(6))).apply {
                        isOpaque = false
                        add(preset("Worst case", AllIcons.General.Warning,
                            "Largest font and display size, right-to-left and dark theme at once: the hardest screen your layout will meet") { worstCase() })
                        add(preset("Screenshot ready", AllIcons.Actions.Lightning,
                            "Clean status bar, no layout bounds or taps, normal animations") { screenshotReady() })
                        // Setting animBox.selectedItem fires animBox's listener with updating
                        // false, so this preset reuses the normal "Animations" apply path instead
                        // of calling the device itself.
                        add(preset("Slow motion", AllIcons.Actions.Pause,
                            "Animations 5\u00d7 slower, to watch every transition") { animBox.selectedItem = ANIMATION_SCALES.first { it.second == 5f } })
                        add(preset("Reset", AllIcons.Actions.Rollback,
                            "Put the device back the way it was before Device Lab changed it") { reset() })
                    }
                    cell(grid).align(AlignX.FILL)
                }
            }

            group("Looks") {
                row("Theme:") {
                    val theme = JPanel(FlowLayout(FlowLayout.LEFT, JBUI.scale(10), 0)).apply { isOpaque = false }
                    themeButtons.values.forEach { theme.add(it) }
                    cell(theme)
                }
                row("Font size:") { cell(fontBox).align(AlignX.FILL) }
                row("Display size:") { cell(sizeBox).align(AlignX.FILL) }
                row("App language:") { cell(langBox).align(AlignX.FILL) }
                row { cell(rtl) }
            }

            group("Debug") {
                row("Animations:") { cell(animBox).align(AlignX.FILL) }
                row { cell(bounds); cell(taps) }
                row { cell(cleanBar) }
                row { cell(airplane) }
            }

            group("Deep links") {
                row {
                    cell(linkBox).align(AlignX.FILL).resizableColumn()
                    button("") { openLink() }.applyToComponent {
                        icon = AllIcons.Actions.Execute
                        toolTipText = "Open this link on the device"
                    }
                }
            }

            group("App") {
                row {
                    button("Restart app") { appAction("Restarted ${lab.app}") { it.restartApp(lab.app) } }
                        .applyToComponent { icon = AllIcons.Actions.Restart }
                    button("Screenshot") { screenshot() }
                        .applyToComponent { icon = AllIcons.Actions.Dump }
                    button("Clear data…") { clearData() }
                        .applyToComponent { icon = AllIcons.Actions.GC }
                }
            }

            // Starts expanded; Reload runs loadApp again, for example after the app has been
            // installed.
            collapsibleGroup("Permissions") {
                row { cell(permissionsPanel).align(AlignX.FILL) }
                row { button("Reload") { loadApp() } }
            }.expanded = true

            row { cell(status).align(AlignX.FILL) }
        }
        root.border = JBUI.Borders.empty(4, 10, 10, 10)
        content = root

        // The scroll pane has an empty border, so the padding comes only from the root panel's own
        // border.
        setContent(JBScrollPane(content).apply { border = JBUI.Borders.empty() })
        fillApps()
        fillLinks()
        // The subscription is tied to parent, and every snapshot published after this point goes
        // through show.
        lab.subscribe(parent) { show(it) }
    }

    /** A preset as a compact button: an icon and a short label, detail in the tooltip. */
    private fun preset(text: String, icon: Icon, tip: String, action: () -> Unit) =
        JButton(text, icon).apply {
            toolTipText = tip
            addActionListener { action() }
        }

    /**
     * The fields are written inside try/finally, so updating is reset even if a field setter
     * throws. loadApp runs after that, because its own callbacks must be free to change the
     * controls.
     */
    private fun show(snapshot: LabSnapshot) {
        val previous = shown
        shown = snapshot
        updating = true
        try {
            // The device list is rebuilt only when the devices or the selection differ, so an
            // unchanged snapshot does not reset the combo box model.
            if (previous?.devices != snapshot.devices || previous?.selected != snapshot.selected) {
                deviceBox.model = DefaultComboBoxModel(snapshot.devices.toTypedArray())
                deviceBox.selectedItem = snapshot.selected
            }
            val state = snapshot.state
            // With no state, every device control is disabled, because apply needs a DeviceState
            // to pass to the change block.
            listOf(fontBox, sizeBox, animBox, langBox, rtl, bounds, taps, cleanBar, airplane, linkBox)
                .forEach { it.isEnabled = state != null }
            themeButtons.values.forEach { it.isEnabled = state != null }
            deviceInfo.text = when {
                snapshot.adbPath == null -> "adb not found. Install the Android SDK, or choose adb with Set adb Path in Tools."
                snapshot.devices.isEmpty() -> "Start an emulator or connect a phone with USB debugging on."
                state == null -> snapshot.selected?.label.orEmpty()
                else -> "Android ${state.release} (API ${state.sdk}) · ${state.density} dpi" +
                    if (snapshot.changed) " · changed by Device Lab" else ""
            }
            // A non-null state implies a selected device, which the !! relies on.
            if (state != null) showState(state, snapshot.selected!!.serial)
        } finally {
            updating = false
        }
        // Permissions and language are loaded again when the selected serial changes, or when a
        // state first arrives for a device that had none.
        if (previous?.selected?.serial != snapshot.selected?.serial || (previous?.state == null && snapshot.state != null)) loadApp()
    }

    /**
     * Rebuilds the font and size lists for each device, because both depend on its sdk and
     * physical density.
     */
    private fun showState(state: DeviceState, serial: String) {
        themeButtons.getValue(state.theme).isSelected = true

        val fonts = fontScales(state.sdk).toMutableList()
        // A scale that matches no list entry within 0.01 gets its own entry. For example, 1.23
        // adds "123 %" mapped to 1.23, and the sorted list then shows it between its neighbours.
        if (fonts.none { it.second.near(state.fontScale) }) {
            fonts += "${(state.fontScale * 100).roundToInt()} %" to state.fontScale
        }
        fontBox.model = DefaultComboBoxModel(fonts.sortedBy { it.second }.toTypedArray())
        // first never fails here, because the step above guarantees an entry near state.fontScale.
        fontBox.selectedItem = fonts.first { it.second.near(state.fontScale) }

        // Each DISPLAY_SIZES scale becomes a dpi through densityFor. Scale 1 is labelled with the
        // physical dpi and stores null, so choosing it passes null to setDensity.
        val sizes = DISPLAY_SIZES.map { (label, scale) ->
            val dpi = densityFor(state.physicalDensity, scale)
            val text = if (scale == 1f) "Default (${state.physicalDensity} dpi)" else "$label ($dpi dpi)"
            text to (if (scale == 1f) null else dpi)
        }.toMutableList()
        // The default entry matches when state.density equals the physical density. For example,
        // physical 420 and density 420 selects Default, while density 500 with no matching entry
        // appends and selects "Custom (500 dpi)".
        val current = sizes.firstOrNull { (it.second ?: state.physicalDensity) == state.density }
            ?: ("Custom (${state.density} dpi)" to state.density).also { sizes += it }
        sizeBox.model = DefaultComboBoxModel(sizes.toTypedArray())
        sizeBox.selectedItem = current

        // An animation scale that matches no entry within 0.01 falls back to the third entry of
        // ANIMATION_SCALES.
        animBox.selectedItem = ANIMATION_SCALES.firstOrNull { it.second.near(state.animationScale) }
            ?: ANIMATION_SCALES[2]

        rtl.isSelected = state.forceRtl
        bounds.isSelected = state.layoutBounds
        taps.isSelected = state.showTaps
        airplane.isSelected = state.airplane
        // Demo mode is taken from the serials recorded by this panel, not read from the device.
        cleanBar.isSelected = demo.contains(serial)
        // Below sdk 33 the tooltip says why the field is off; from 33 on it is the field's own help.
        langBox.isEnabled = state.sdk >= 33
        langBox.toolTipText = if (state.sdk < 33) "App languages need Android 13 or newer" else LANG_HELP
    }

    /**
     * Compares scales within 0.01, so 1.149 and 1.15 count as equal despite float rounding.
     */
    private fun Float.near(other: Float) = abs(this - other) < 0.01f

    /** The app field offers the current app first, then the ones detected in the project. */
    private fun fillApps() {
        updating = true
        try {
            // The current app comes first, duplicates are removed and blank names are dropped; an
            // empty lab.app leaves only the detected apps.
            val apps = (listOf(lab.app) + lab.detectedApps()).filter { it.isNotBlank() }.distinct()
            appBox.model = DefaultComboBoxModel(apps.toTypedArray())
            // A blank app selects null, which leaves the editable field empty instead of showing
            // an empty entry.
            appBox.selectedItem = lab.app.ifBlank { null }
        } finally {
            updating = false
        }
    }

    /** The deep links the project declares, ready to open on the running app. */
    private fun fillLinks() {
        val links = lab.detectedLinks().map { it.uri }
        linkBox.model = DefaultComboBoxModel(links.toTypedArray())
        if (links.isEmpty()) linkBox.editor.item = "https://"
    }

    /**
     * The work lambda returns null when the package is not installed, or a Triple of permissions,
     * app language and sdk. The language is read only when sdk is at least 33 and is otherwise "".
     * The callback turns each outcome into a permissions list or a message.
     */
    private fun loadApp() {
        val pkg = lab.app
        if (pkg.isBlank()) {
            showPermissions(null, "Type your app's package name above.")
            return
        }
        lab.run({
            val sdk = lab.snapshot.state?.sdk ?: 0
            if (!it.isInstalled(pkg)) null
            else Triple(it.permissions(pkg), if (sdk >= 33) it.appLanguage(pkg) else "", sdk)
        }) { app ->
            app.onFailure { showPermissions(null, it.message.orEmpty()) }
                .onSuccess { loaded ->
                    if (loaded == null) {
                        // The not-installed case is reported as a message in the permissions area,
                        // not as an error in the status line.
                        showPermissions(null, "$pkg isn't installed on this device. Run your app once, then click Reload.")
                    } else {
                        val (permissions, language, _) = loaded
                        // Selecting the language runs under updating, so the language listener
                        // does not send it straight back to the device. A tag that matches nothing
                        // in LANGUAGES selects the first entry.
                        updating = true
                        try { langBox.selectedItem = LANGUAGES.firstOrNull { it.first == language } ?: LANGUAGES.first() }
                        finally { updating = false }
                        showPermissions(
                            permissions,
                            if (permissions.isEmpty()) "$pkg doesn't ask for any runtime permissions." else null,
                        )
                    }
                }
        }
    }

    /**
     * Either argument may be null: a null list shows only the message, and a null message shows
     * only the list.
     */
    private fun showPermissions(permissions: List<Permission>?, message: String?) {
        permissionsPanel.removeAll()
        if (message != null) permissionsPanel.add(JBLabel(message).apply { foreground = UIUtil.getContextHelpForeground() })
        for (permission in permissions.orEmpty()) {
            // Turns a short name into a readable label. For example, "ACCESS_FINE_LOCATION"
            // becomes "Access fine location", while the tooltip keeps the full permission name.
            val name = permission.shortName.lowercase().replace('_', ' ').replaceFirstChar { it.uppercase() }
            val box = JBCheckBox(name, permission.granted).apply {
                toolTipText = permission.name
                addActionListener {
                    val grant = isSelected
                    // grant is captured before the call. On failure the box is set back to !grant;
                    // setting isSelected does not fire action listeners, so the revert does not
                    // send another request.
                    lab.run({ it.setPermission(lab.app, permission.name, grant) }) {
                        it.onFailure { error ->
                            isSelected = !grant
                            say("Couldn't change ${permission.shortName}: ${error.message}", ok = false)
                        }.onSuccess {
                            say("${permission.shortName} ${if (grant) "granted" else "revoked"}", ok = true)
                        }
                    }
                }
            }
            // Wrap the checkbox in a left-aligned row so it sits at the panel's left edge.
            permissionsPanel.add(JPanel(FlowLayout(FlowLayout.LEFT, 0, 0)).apply {
                isOpaque = false
                add(box)
            })
        }
        permissionsPanel.revalidate()
        permissionsPanel.repaint()
    }

    /**
     * An empty tag is reported as following the system language again, and that is the value reset
     * sends.
     */
    private fun setLanguage(tag: String, label: String) {
        val pkg = lab.app
        if (pkg.isBlank()) {
            say("Type your app's package name first", ok = false)
            return
        }
        lab.run({ it.setAppLanguage(pkg, tag) }) {
            it.onFailure { error -> say("Language: ${error.message}", ok = false) }
                .onSuccess {
                    say(if (tag.isEmpty()) "$pkg follows the system language again" else "$pkg is now in $label", ok = true)
                }
        }
    }

    // Action runners.

    private fun apply(what: String, restartApp: Boolean = false, change: (DeviceControl, DeviceState) -> Unit) {
        // The status first shows the step icon for work in progress. The lab.change callback gets
        // an error string or null, and with restartApp a success goes on to appAction, so the
        // final status comes from the restart.
        say("$what…", ok = null)
        lab.change(what, { error ->
            when {
                error != null -> say(error, ok = false)
                restartApp && lab.app.isNotBlank() -> appAction("$what (app restarted)") { it.restartApp(lab.app) }
                else -> say(what, ok = true)
            }
        }, change)
    }

    /**
     * Every app-level command needs a package, so a blank lab.app stops here with a message and
     * nothing reaches the device.
     */
    private fun appAction(what: String, work: (DeviceControl) -> Unit) {
        if (lab.app.isBlank()) {
            say("Type your app's package name first", ok = false)
            return
        }
        lab.run(work) { it.onFailure { error -> say(error.message ?: "Failed", ok = false) }.onSuccess { say(what, ok = true) } }
    }

    private fun setDemo(on: Boolean) {
        // Does nothing without a selected device, because the demo state is recorded per serial.
        val serial = shown?.selected?.serial ?: return
        apply(if (on) "Clean status bar on" else "Clean status bar off") { control, _ ->
            control.setDemoMode(on)
            // The serial is recorded only after setDemoMode returns inside the change block, so a
            // call that throws leaves the set unchanged.
            if (on) demo.add(serial) else demo.remove(serial)
        }
    }

    /**
     * Runs all four changes in a single change block and restarts the app afterwards, so the app
     * starts up again under all of them together.
     */
    private fun worstCase() {
        apply("Worst case: largest font and display, right-to-left, dark", restartApp = true) { c, s ->
            c.setTheme(Theme.DARK)
            c.setFontScale(largestFontScale(s.sdk))
            // Uses the last DISPLAY_SIZES scale, mapped to a dpi from the device's physical
            // density.
            c.setDensity(densityFor(s.physicalDensity, DISPLAY_SIZES.last().second))
            c.setForceRtl(true)
        }
    }

    private fun screenshotReady() {
        // Needs a selected device for the same reason as setDemo, because demo mode is recorded
        // against its serial.
        val serial = shown?.selected?.serial ?: return
        apply("Screenshot ready: clean status bar") { c, _ ->
            c.setLayoutBounds(false)
            c.setShowTaps(false)
            c.setAnimationScale(1f)
            c.setDemoMode(true)
            demo.add(serial)
        }
    }

    /**
     * Puts the device back the way it was before Device Lab changed it, and on Android 13
     * or newer sets the app's own language back to the system one.
     */
    private fun reset() {
        say("Resetting…", ok = null)
        // serial and pkg are read before lab.reset, so the callback works with the device and app
        // in use when Reset was clicked.
        val serial = shown?.selected?.serial
        val pkg = lab.app
        lab.reset { error ->
            if (error != null) {
                say(error, ok = false)
                return@reset
            }
            // A failed reset returns above, so the serial leaves the demo set only after a
            // successful reset.
            if (serial != null) demo.remove(serial)
            // The app's language is per-app: clear it only if there is an app to clear it on.
            if (pkg.isNotBlank() && (shown?.state?.sdk ?: 0) >= 33) {
                // runCatching makes the language step succeed even when clearing fails, so loadApp
                // always runs to show the app's permissions and language.
                lab.run({ runCatching { it.setAppLanguage(pkg, "") } }) { loadApp() }
            }
            // Uses the changed flag of whatever snapshot is in shown when the callback runs.
            say(if (shown?.changed == false) "The device is the way it was before" else "Reset", ok = true)
        }
    }

    // Tools.

    private fun openLink() {
        val uri = (linkBox.editor.item as? String).orEmpty().trim()
        if (uri.isEmpty() || ':' !in uri) {
            say("Type a link like myapp://orders/42 or https://…", ok = false)
            return
        }
        val pkg = lab.app
        say("Opening $uri…", ok = null)
        // The package is passed only if it is non-blank and installed, which is checked inside the
        // work lambda; otherwise null goes to openLink.
        lab.run({ it.openLink(uri, pkg.takeIf { p -> p.isNotBlank() && it.isInstalled(p) }) }) {
            it.onFailure { error -> say(error.message ?: "Couldn't open the link", ok = false) }
                .onSuccess { result -> say("Opened $uri in ${result.summary}", ok = true) }
        }
    }

    private fun screenshot() {
        // Turns each run of other characters in the model name into one hyphen and trims hyphens
        // at the ends, so "Pixel 7 Pro" gives "Pixel-7-Pro". With no model the prefix is "device".
        val model = shown?.selected?.model?.replace(Regex("[^A-Za-z0-9]+"), "-")?.trim('-') ?: "device"
        lab.run({ it.screenshot() }) { result ->
            result.onFailure { say("Screenshot: ${it.message}", ok = false) }.onSuccess { png ->
                val dir = File(File(System.getProperty("user.home"), "Pictures"), "Device Lab Veyra")
                dir.mkdirs()
                // The yyyyMMdd-HHmmss stamp makes the names differ from second to second.
                val file = File(dir, "$model-${SimpleDateFormat("yyyyMMdd-HHmmss").format(Date())}.png")
                file.writeBytes(png)
                // Refreshing the virtual file system lets the IDE find the file it has just
                // written and open it in an editor; if no file is found, the image is saved but
                // not opened.
                LocalFileSystem.getInstance().refreshAndFindFileByIoFile(file)?.let {
                    FileEditorManager.getInstance(project).openFile(it, true)
                }
                say("Screenshot saved to ${file.path}", ok = true)
            }
        }
    }

    private fun clearData() {
        // ifBlank is inline, so the return leaves clearData itself after the message, before any
        // dialog is shown.
        val pkg = lab.app.ifBlank { say("Type your app's package name first", ok = false); return }
        val confirm = Messages.showYesNoDialog(
            project,
            "Delete all of $pkg's data on the device: accounts, settings, databases and files? " +
                "The app starts like a fresh install.",
            "Clear App Data", "Clear Data", "Cancel", Messages.getWarningIcon(),
        )
        // Only an explicit Yes goes on; closing the dialog or choosing Cancel does nothing.
        if (confirm == Messages.YES) appAction("$pkg's data cleared") { it.clearData(pkg) }
    }

    /**
     * ok works as three states: true gives the OK icon, false the error icon and red text, and
     * null the step icon for work still running.
     */
    private fun say(text: String, ok: Boolean?) {
        status.text = text
        status.icon = when (ok) {
            true -> AllIcons.General.InspectionsOK
            false -> AllIcons.General.Error
            null -> AllIcons.Process.Step_1
        }
        status.foreground = if (ok == false) JBColor.RED else UIUtil.getLabelForeground()
    }

}
