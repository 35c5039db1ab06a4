/*
 * Runs each Device Lab job through the IDE's own entry points against a device tree kept as files
 * under DEVICELAB_STATE. Before each test, device() rebuilds that tree from the SDK template. It
 * also writes a small Gradle app with a manifest and a navigation graph into a temp dir, which
 * doubles as user.home. Each test calls open, which opens the project, runs the show action and
 * waits for the summary label. The test then clicks buttons or picks combo items by their text and
 * waits for status labels. Assertions read the service snapshot or query the same adb through
 * DeviceControl, and every Swing call goes through edt.
 */
package com.selrera.veyra.devicelab.ui

import com.selrera.veyra.devicelab.AdbProcess
import com.selrera.veyra.devicelab.DeviceControl
import com.selrera.veyra.devicelab.Theme
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.TestDialog
import com.intellij.openapi.ui.TestDialogManager
import com.intellij.openapi.wm.ToolWindowManager
import java.awt.Component
import java.awt.Container
import java.awt.Window
import java.io.File
import java.nio.file.Files
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.SwingUtilities
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assertions.fail
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import standin.Projects

/**
 * Jobs D1–D10, each started as a user starts it: the project opened as the IDE opens it, Device Lab shown with its
 * action, the panel's controls clicked, against the stand-in device (stubs/android-sdk, state in $DEVICELAB_STATE).
 */
class DeviceLabJobsTest {
    /**
     * Resolved against the working directory; canonicalFile removes the "..", so the path written
     * to local.properties and the adb path compared in D1 are absolute.
     */
    private val sdk = File("../stubs/android-sdk").canonicalFile
    /**
     * Evaluated when the test instance is built, so every test fails at once when DEVICELAB_STATE
     * is unset.
     */
    private val state = File(System.getenv("DEVICELAB_STATE") ?: error("DEVICELAB_STATE is unset"))
    /**
     * The app's folder on emulator-5554; tests write its package, permissions and data files
     * directly and check them afterwards.
     */
    private val app = File(state, "emulator-5554/packages/com.example.shop")
    /**
     * Saved so close can restore it after device() points user.home at the temp dir.
     */
    private val home = System.getProperty("user.home")
    /**
     * A fresh directory per test that serves as both project root and home, so the screenshot in
     * D8 lands under it.
     */
    @TempDir lateinit var dir: File
    private lateinit var project: Project
    private lateinit var panel: DeviceLabPanel

    @BeforeEach
    fun device() {
        // A fresh stand-in device from its template, with this project's app installed.
        state.deleteRecursively()
        // Each top-level folder acts as one device: D1 unplugs devices by deleting their folders.
        File(sdk, "devices").copyRecursively(state)
        File(app, "package").apply { parentFile.mkdirs() }.writeText("launcher=com.example.shop.MainActivity\nlink.shop://=com.example.shop.MainActivity\n")
        // Both permissions start revoked, so D9's first click on Camera must grant it.
        File(app, "permissions").writeText("android.permission.CAMERA=false\nandroid.permission.RECORD_AUDIO=false\n")
        // Anything the plugin writes under user.home, such as the Pictures folder in D8, ends up
        // in the temp dir.
        System.setProperty("user.home", dir.path)
        // mkdirs also creates app/ and app/src/main, so the build file and manifest writes below
        // have their parent folders.
        File(dir, "app/src/main/res/navigation").mkdirs()
        // applicationId is the package D8 expects to be preselected in the app combo.
        File(dir, "app/build.gradle.kts").writeText("android { defaultConfig { applicationId = \"com.example.shop\" } }")
        File(dir, "app/src/main/AndroidManifest.xml").writeText("""<manifest xmlns:android="http://schemas.android.com/apk/res/android">
            <activity><intent-filter><action android:name="android.intent.action.VIEW"/><data android:scheme="https" android:host="shop.example.com" android:pathPrefix="/product"/></intent-filter></activity></manifest>""")
        File(dir, "app/src/main/res/navigation/nav.xml").writeText("""<navigation xmlns:app="http://schemas.android.com/apk/res-auto">
            <fragment><deepLink app:uri="shop://profile/{id}"/></fragment></navigation>""")
    }

    @AfterEach
    fun close() {
        // Drops the dialog answer D8 set, so later tests don't inherit it.
        TestDialogManager.setTestDialog(null)
        // Only tests that reached open have a project to close.
        if (::project.isInitialized) edt { Projects.close(project) }
        System.setProperty("user.home", home)
    }

    /** Opens the project, shows Device Lab with its action (D10) and waits for the device's summary. */
    private fun open(localSdk: Boolean = true, ready: String = "Android 14 (API 34) · 420 dpi") {
        // With localSdk false no local.properties exists, so the scan finds no adb; D1 and D2 wait
        // for that message instead of the summary.
        if (localSdk) File(dir, "local.properties").writeText("sdk.dir=${sdk.path}\n")
        project = Projects.open(dir)
        // Runs the registered show action with no data context, as the menu would.
        edt { ActionManager.perform(ActionManager.getInstance().getAction("VeyraDeviceLab.Show"), null, "test", null) }
        // The tool window must be visible and hold exactly one content whose component is the
        // panel; single() and the cast throw otherwise.
        panel = edt { ToolWindowManager.getInstance(project).getToolWindow(TOOL_WINDOW_ID)!!.also { assertTrue(it.isVisible) }.contentManager.contents.single().component as DeviceLabPanel }
        until(ready) { shows(ready) }
    }

    /**
     * Runs work on the EDT and returns its value. A failure is captured with runCatching and
     * rethrown in the calling thread, so assertion errors keep their type. On the EDT it runs work
     * directly, because invokeAndWait throws when called from there.
     */
    private fun <T> edt(work: () -> T): T {
        if (SwingUtilities.isEventDispatchThread()) return work()
        var r: Result<T>? = null
        SwingUtilities.invokeAndWait { r = runCatching(work) }
        return r!!.getOrThrow()
    }
    /**
     * Depth-first walk that returns every component of the given type, each parent before its
     * children; it defaults to the panel, and D2 passes a window instead.
     */
    private fun <T : Component> all(type: Class<T>, c: Container = panel): List<T> =
        c.components.flatMap { (if (type.isInstance(it)) listOf(type.cast(it)) else emptyList()) + ((it as? Container)?.let { x -> all(type, x) } ?: emptyList()) }
    /**
     * Exact match against any label in the panel.
     */
    private fun shows(text: String) = edt { all(JLabel::class.java).any { it.text == text } }
    /**
     * Polls check every 50 ms for 20 seconds. On timeout it fails with the service snapshot and
     * all label texts, so the message shows what the panel held.
     */
    private fun until(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!check()) { if (System.currentTimeMillis() > end) fail<Unit>("waited for: $what; ${DeviceLabService.get(project).snapshot} labels: ${edt { all(JLabel::class.java).map { it.text } }}"); Thread.sleep(50) }
    }
    /**
     * Clicks the first button whose text or tooltip matches. Only when status is given does it
     * wait for that label; otherwise it returns at once and the caller does its own waiting, as in
     * D6's Reset and D7's first click.
     */
    private fun click(text: String, status: String? = null) { edt { all(AbstractButton::class.java).first { it.text == text || it.toolTipText == text }.doClick() }; status?.let { until(it) { shows(it) } } }
    /**
     * Finds the first combo box having any item whose text contains item as a substring, so one
     * item is enough to find the whole combo.
     */
    private fun combo(item: String) = edt { all(JComboBox::class.java).first { c -> (0 until c.itemCount).any { item in c.getItemAt(it).toString() } } }
    private fun choose(item: String, status: String) {
        val box = combo(item)
        // Selects the first item containing the text, which fires the combo's own listeners as a
        // user pick would.
        edt { box.selectedItem = (0 until box.itemCount).map { box.getItemAt(it) }.first { item in it.toString() } }
        until(status) { shows(status) }
    }
    /**
     * Getters rather than fields: each use fetches the service again, the device state from the
     * current snapshot (throwing when there is none), and a new DeviceControl on the snapshot's
     * adb.
     */
    private val lab get() = DeviceLabService.get(project)
    private val device get() = lab.snapshot.state!!
    private val control get() = DeviceControl(AdbProcess(lab.snapshot.adbPath!!), "emulator-5554")

    @Test
    fun `D1 finds adb, lists the devices, shows the online one's Android version and density, and polls`() {
        open(localSdk = false, ready = "adb not found. Install the Android SDK, or choose adb with Set adb Path in Tools.")
        // Written after open, so only the rescan triggered by the click can find adb.
        File(dir, "local.properties").writeText("sdk.dir=${sdk.path}\n")
        click("Look for devices again", "Android 14 (API 34) · 420 dpi")
        assertEquals(File(sdk, "platform-tools/adb").path, lab.snapshot.adbPath)
        assertEquals(listOf("0A141FDD4003BZ: offline", "sdk gphone64 x86_64 (emulator)"), lab.snapshot.devices.map { it.label })
        // Unplugs the offline device; no click follows, so only the panel's own polling can remove
        // it.
        File(state, "0A141FDD4003BZ").deleteRecursively()
        until("the poll drops the unplugged device") { edt { combo("emulator-5554").itemCount } == 1 }
        File(state, "emulator-5554").deleteRecursively()
        until("the no-device message") { shows("Start an emulator or connect a phone with USB debugging on.") }
    }

    @Test
    fun `D2 Set adb Path takes the chosen file and scans again`() {
        open(localSdk = false, ready = "adb not found. Install the Android SDK, or choose adb with Set adb Path in Tools.")
        // A symlink gives the same adb a different path, so the assertion below shows the chosen
        // file is used rather than one found in the SDK.
        val adb = Files.createSymbolicLink(File(dir, "adb").toPath(), File(sdk, "platform-tools/adb").toPath()).toFile()
        try {
            // invokeLater because the chooser is modal; invokeAndWait would block until the dialog
            // closed.
            SwingUtilities.invokeLater { ActionManager.perform(ActionManager.getInstance().getAction("VeyraDeviceLab.ChooseAdb"), panel, "test", null) }
            until("the file chooser") { edt { Window.getWindows().any { w -> w.isShowing && all(JFileChooser::class.java, w).isNotEmpty() } } }
            // approveSelection accepts the file as the chooser's Open button would.
            edt { Window.getWindows().first { it.isShowing }.let { all(JFileChooser::class.java, it).single() }.apply { selectedFile = adb; approveSelection() } }
            until("Android 14") { shows("Android 14 (API 34) · 420 dpi") }
            assertEquals(adb.path, lab.snapshot.adbPath)
        } finally {
            // In finally, so the chosen path is cleared even when an assertion fails.
            lab.chosenAdb = null
        }
    }

    @Test
    fun `D3 choosing a device shows it, and an offline one disables the controls`() {
        open()
        choose("0A141FDD4003BZ", "0A141FDD4003BZ: offline")
        // The offline device disables the combo that holds the "Small (85 %)" item.
        assertFalse(edt { combo("Small (85 %)").isEnabled })
        choose("emulator-5554", "Android 14 (API 34) · 420 dpi")
        assertTrue(edt { combo("Small (85 %)").isEnabled })
    }

    @Test
    fun `D4 theme, font size, display size, app language and right-to-left reach the device`() {
        open()
        // Each step waits for its own status before the next starts, so the device writes happen
        // in order.
        click("Dark", "Dark theme")
        choose("Largest (130 %)", "Font size Largest (130 %)")
        choose("Larger (504 dpi)", "Display size Larger (504 dpi)")
        choose("Arabic", "com.example.shop is now in Arabic (right-to-left)")
        click("Right-to-left layout", "Right-to-left on (app restarted)")
        assertEquals(listOf(Theme.DARK, 1.3f, 504, true), device.run { listOf(theme, fontScale, density, forceRtl) })
        assertEquals("ar", control.appLanguage("com.example.shop"))
        // The package reads as not stopped after the right-to-left restart.
        assertTrue("stopped=false" in control.shell("dumpsys package com.example.shop"))
    }

    @Test
    fun `D5 animations, layout bounds, show taps, clean status bar and airplane mode reach the device`() {
        open()
        choose("10× slower", "Animations 10× slower")
        click("Layout bounds", "Layout bounds on")
        click("Show taps", "Show taps on")
        click("Clean status bar (12:00, full battery)", "Clean status bar on")
        click("Airplane mode (offline)", "Airplane mode on: your app is offline")
        assertEquals(listOf(10f, true, true, true), device.run { listOf(animationScale, layoutBounds, showTaps, airplane) })
        assertEquals("1", control.shell("settings get global sysui_tuner_demo_on").trim())
    }

    @Test
    fun `D6 presets change the device together, and Reset puts every setting and the app language back`() {
        open()
        // Captured after open; after Reset it is compared with a fresh read from the device.
        val before = device
        click("Worst case", "Worst case: largest font and display, right-to-left, dark (app restarted)")
        assertEquals(listOf(Theme.DARK, 2.0f, 546, true), device.run { listOf(theme, fontScale, density, forceRtl) })
        click("Slow motion", "Animations 5× slower")
        assertEquals(5f, device.animationScale)
        click("Screenshot ready", "Screenshot ready: clean status bar")
        assertEquals(1f, device.animationScale)
        assertEquals("1", control.shell("settings get global sysui_tuner_demo_on").trim())
        choose("German", "com.example.shop is now in German (long words)")
        click("Reset")
        // Reset is clicked without a status, and either label counts as finished.
        until("reset") { shows("Reset") || shows("The device is the way it was before") }
        until("the language back") { control.appLanguage("com.example.shop") == "" }
        assertEquals(before, control.readState())
        assertEquals("0", control.shell("settings get global sysui_tuner_demo_on").trim())

        // Reset pressed right after choosing another device works on that device and keeps the first one's baseline.
        click("Dark", "Dark theme")
        // Once Dark is applied, re-choosing emulator-5554 shows the "changed by Device Lab"
        // suffix.
        choose("emulator-5554", "Android 14 (API 34) · 420 dpi · changed by Device Lab")
        // Marking the offline device's state file "device" lets the next poll report it online.
        File(state, "0A141FDD4003BZ/state").writeText("device\n")
        // Darkened directly through adb before Device Lab ever selects it; the final assertion
        // checks that this dark theme survives the second Reset.
        val pixel = DeviceControl(AdbProcess(lab.snapshot.adbPath!!), "0A141FDD4003BZ").apply { setTheme(Theme.DARK) }
        until("the Pixel online") { lab.snapshot.devices.any { it.serial == pixel.serial && it.online } }
        // The switch and the Reset click run in one EDT task, so nothing else on the EDT runs
        // between them.
        edt {
            combo("emulator-5554").let { box -> box.selectedItem = (0 until box.itemCount).map { box.getItemAt(it) }.first { "Pixel" in it.toString() } }
            all(AbstractButton::class.java).first { it.text == "Reset" }.doClick()
        }
        until("the second reset") { shows("Reset") || shows("The device is the way it was before") }
        // The emulator still carries the suffix, so the second Reset didn't act on it.
        choose("emulator-5554", "Android 14 (API 34) · 420 dpi · changed by Device Lab")
        assertEquals(Theme.DARK, pixel.readState().theme)
    }

    @Test
    fun `D7 deep links from the manifest and navigation graph open on the device, and a text without a colon is refused`() {
        open()
        val links = combo("shop://")
        // The first entry comes from the manifest's scheme, host and prefix, the second from the
        // nav graph with {id} filled as 1.
        assertEquals(listOf("https://shop.example.com/product", "shop://profile/1"), edt { (0 until links.itemCount).map { links.getItemAt(it) } })
        edt { links.selectedItem = "shop://profile/1" }
        click("Open this link on the device")
        // startsWith because the status goes on past "cold start, ".
        until("opened") { edt { all(JLabel::class.java).any { it.text.startsWith("Opened shop://profile/1 in MainActivity (cold start, ") } } }
        // Types into the editable combo's editor; "profile" has no colon, so the click is refused
        // with the hint.
        edt { links.editor.item = "profile" }
        click("Open this link on the device", "Type a link like myapp://orders/42 or https://…")
    }

    @Test
    fun `D8 the app from Gradle restarts, a screenshot is saved and opened, and its data is cleared once confirmed`() {
        open()
        assertEquals("com.example.shop", edt { combo("com.example.shop").selectedItem })
        click("Restart app", "Restarted com.example.shop")
        assertTrue("stopped=false" in control.shell("dumpsys package com.example.shop"))
        // No status is given here because the saved path isn't known until the file exists.
        click("Screenshot")
        // Waits until the Pictures folder under the temp home holds exactly one file, then takes
        // it.
        val shot = File(dir, "Pictures/Device Lab Veyra").let { d -> until("the screenshot") { d.list()?.size == 1 }; d.listFiles()!!.single() }
        until("saved") { shows("Screenshot saved to ${shot.path}") }
        // The device label "sdk gphone64 x86_64" appears in the name lowercased, with spaces and
        // underscores turned into hyphens.
        assertTrue(shot.name.startsWith("sdk-gphone64-x86-64-") && shot.readBytes().size > 8)
        assertTrue(FileEditorManager.getInstance(project).isFileOpen(LocalFileSystem.getInstance().findFileByIoFile(shot)!!))
        // A data file whose presence shows whether Clear data ran.
        File(app, "data/prefs").apply { parentFile.mkdirs() }.writeText("")
        // NO answers the confirmation, so the file must survive the first click.
        TestDialogManager.setTestDialog(TestDialog.NO)
        click("Clear data…")
        assertTrue(File(app, "data/prefs").isFile)
        TestDialogManager.setTestDialog(TestDialog.OK)
        click("Clear data…", "com.example.shop's data cleared")
        assertFalse(File(app, "data").exists())
    }

    @Test
    fun `D9 the app's permissions are listed, granted, revoked and reloaded`() {
        open()
        // Permission buttons appear only once the app's permissions have loaded.
        until("the permissions") { edt { all(AbstractButton::class.java).any { it.text == "Camera" } } }
        click("Camera", "CAMERA granted")
        assertEquals(true, control.permissions("com.example.shop").first { it.shortName == "CAMERA" }.granted)
        click("Camera", "CAMERA revoked")
        assertEquals(false, control.permissions("com.example.shop").first { it.shortName == "CAMERA" }.granted)
        // Granted behind the panel's back, so only Reload can make the button show it.
        control.setPermission("com.example.shop", "android.permission.RECORD_AUDIO", true)
        click("Reload")
        until("reloaded") { edt { all(AbstractButton::class.java).first { it.text == "Record audio" }.isSelected } }
    }
}
