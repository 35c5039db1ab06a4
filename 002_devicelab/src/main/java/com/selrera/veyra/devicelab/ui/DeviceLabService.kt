/*
 * Keeps one project's Device Lab view of adb and its devices up to date, through a 3-second poll
 * and on demand, and pushes each new LabSnapshot to subscribed panels on the EDT. Every scan and
 * device action runs on one single-thread queue, so adb calls never overlap and each action sees
 * the snapshot left by the one before it. change records a device's pre-change state in baselines,
 * and reset restores it; both end with a forced scan. The poll starts with the first subscriber
 * and stops when the last subscriber's parent is disposed.
 */
package com.selrera.veyra.devicelab.ui

import com.selrera.veyra.devicelab.AdbProcess
import com.selrera.veyra.devicelab.DeepLink
import com.selrera.veyra.devicelab.Device
import com.selrera.veyra.devicelab.DeviceControl
import com.selrera.veyra.devicelab.DeviceState
import com.selrera.veyra.devicelab.applicationIds
import com.selrera.veyra.devicelab.deepLinks
import com.selrera.veyra.devicelab.findAdb
import com.selrera.veyra.devicelab.parseDevices
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.AppExecutorUtil
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

private const val DEVICE_KEY = "veyra.deviceLab.device"

private const val APP_KEY = "veyra.deviceLab.app"

private const val ADB_KEY = "veyra.deviceLab.adbPath"

/**
 * Project-level Device Lab state. One background executor so adb calls stay ordered
 * and the UI thread is never blocked ([baselines] keeps the pre-change runtime for revert).
 */
@Service(Service.Level.PROJECT)
class DeviceLabService(private val project: Project) : Disposable {

    /**
     * Bounded to one thread, so scans, changes and runs execute strictly in submission order; the
     * baselines map and scan's compare-then-write of snapshot rely on that.
     */
    private val queue: ExecutorService = AppExecutorUtil.createBoundedApplicationPoolExecutor("Device Lab Veyra", 1)
    private val listeners = mutableListOf<(LabSnapshot) -> Unit>()
    private var poll: ScheduledFuture<*>? = null

    /** The app id Device Lab targets; falls back to the first detected one. */
    var app: String
        get() = PropertiesComponent.getInstance(project).getValue(APP_KEY) ?: detectedApps().firstOrNull().orEmpty()
        set(value) = PropertiesComponent.getInstance(project).setValue(APP_KEY, value.trim())

    /** Pre-change runtime per device, kept so reset can revert. In-memory only; reset reads it on the UI thread. */
    private val baselines: MutableMap<String, DeviceState> = ConcurrentHashMap()

    /** A manually-chosen adb path, overriding auto-discovery; persisted. */
    var chosenAdb: String?
        get() = PropertiesComponent.getInstance().getValue(ADB_KEY)
        set(value) { PropertiesComponent.getInstance().setValue(ADB_KEY, value); refresh() }

    /**
     * Both lookups yield an empty list when the project has no base path or when scanning its
     * files throws.
     */
    fun detectedApps(): List<String> =
        project.basePath?.let { runCatching { applicationIds(File(it)) }.getOrNull().orEmpty() }.orEmpty()

    fun detectedLinks(): List<DeepLink> =
        project.basePath?.let { runCatching { deepLinks(File(it)) }.getOrNull().orEmpty() }.orEmpty()

    /** The control surface for the selected device, or null when nothing's reachable. */
    fun control(): DeviceControl? {
        // Reads the last snapshot rather than probing adb, so the answer reflects the most recent
        // scan; null without an adb path or an online selected device.
        val adb = snapshot.adbPath ?: return null
        val device = snapshot.selected?.takeIf { it.online } ?: return null
        return DeviceControl(AdbProcess(adb), device.serial)
    }

    @Volatile
    var snapshot: LabSnapshot = LabSnapshot(null, emptyList(), null, null, changed = false)
        private set

    /** A panel registers interest (and its dispose scope); the poll runs while anyone listens. */
    fun subscribe(parent: Disposable, listener: (LabSnapshot) -> Unit) {
        synchronized(listeners) { listeners += listener }
        // When the panel's parent is disposed, its listener is removed, and the last removal
        // cancels the poll without interrupting a scan already queued.
        Disposer.register(parent) {
            synchronized(listeners) {
                listeners -= listener
                if (listeners.isEmpty()) {
                    poll?.cancel(false)
                    poll = null
                }
            }
        }
        // The new listener gets the current snapshot at once, because scan only notifies when
        // something differs.
        listener(snapshot)
        if (poll == null) {
            // First tick runs immediately, then every 3 seconds; a tick only enqueues, so polled
            // scans wait behind any pending device action.
            poll = AppExecutorUtil.getAppScheduledExecutorService()
                .scheduleWithFixedDelay({ queue.execute { scan(force = false) } }, 0, 3, TimeUnit.SECONDS)
        }
    }

    fun refresh() = queue.execute { scan(force = true) }

    fun select(serial: String) {
        PropertiesComponent.getInstance(project).setValue(DEVICE_KEY, serial)
        queue.execute { scan(force = true) }
    }

    /**
     * Run [change] against the selected device, capturing its pre-change state as
     * the reset baseline. Failures are reported, not thrown — no device is a normal
     * state, not a crash.
     */
    fun change(what: String, done: (error: String?) -> Unit = {}, change: (DeviceControl, DeviceState) -> Unit) {
        queue.execute {
            val control = control()
            val error = if (control == null) {
                "Connect a phone or start an emulator first"
            } else {
                runCatching {
                    // Prefers the polled state to save an adb read; putIfAbsent keeps the earliest
                    // baseline, so after two changes reset still returns to the state before the
                    // first.
                    val before = snapshot.state ?: control.readState()
                    baselines.putIfAbsent(control.serial, before)
                    change(control, before)
                }.exceptionOrNull()?.let { "$what failed: ${it.message}" }
            }
            // Rescans so the snapshot and its changed flag include this change before done is
            // called.
            scan(force = true)
            // Callbacks run on the EDT and are dropped once the project is disposed.
            ApplicationManager.getApplication().invokeLater({ done(error) }, project.disposed)
        }
    }

    /**
     * Run [work] against the selected device off the UI thread and hand its result
     * to [done] on the EDT — the async face of [change], for actions that yield
     * something to show rather than mutating state.
     */
    fun <T> run(work: (DeviceControl) -> T, done: (Result<T>) -> Unit) {
        queue.execute {
            val control = control()
            val result = if (control == null) {
                Result.failure(IllegalStateException("Connect a phone or start an emulator first"))
            } else {
                runCatching { work(control) }
            }
            ApplicationManager.getApplication().invokeLater({ done(result) }, project.disposed)
        }
    }

    /** Revert this device's runtime to its pre-change values. */
    fun reset(done: (error: String?) -> Unit) {
        val serial = snapshot.selected?.serial
        // Without a baseline there is nothing to revert, so done is called at once with no error
        // and no adb call is made.
        val before = serial?.let(baselines::get)
        if (before == null) {
            done(null)
            return
        }
        // The baseline is taken and dropped on the queue for the device the queue acts on, which
        // is a newly selected one once its scan has run; it is dropped only on success, before
        // change's own scan, so the changed flag clears with it.
        change("Reset", done) { control, _ ->
            control.restore(baselines.getValue(control.serial))
            baselines.remove(control.serial)
        }
    }

    private fun scan(force: Boolean) {
        val adb = findAdb(chosenAdb, project.basePath)
        // Any failure while running adb or parsing its output yields an empty device list.
        val devices = adb?.let { runCatching { parseDevices(AdbProcess(it).run(listOf("devices", "-l"), 10_000L).text) }.getOrNull() }.orEmpty()

        val wantedSerial = PropertiesComponent.getInstance(project).getValue(DEVICE_KEY)
        // A stored serial wins even if offline; otherwise the first online device, then the first
        // listed. Example: stored C absent, list [A offline, B online] picks B.
        val selected = devices.find { it.serial == wantedSerial } ?: devices.firstOrNull { it.online } ?: devices.firstOrNull()

        // Skip the costly state read when nothing would change:
        // the selected device is the same and still online. Detach/attach flips
        // this, so it can't mask a real change; a device leaving the list already
        // makes the snapshot differ through `devices`/`selected`.
        val sameSelected = selected?.serial == snapshot.selected?.serial && selected?.online == snapshot.selected?.online
        val state = if (selected?.online == true && adb != null) {
            // Poll ticks reuse the cached state; a forced scan, a new or newly online selection,
            // or a missing state triggers a read, and a failed read leaves state null.
            if (force || !sameSelected || snapshot.state == null) {
                runCatching {
                    DeviceControl(AdbProcess(adb), selected.serial).readState()
                }.getOrNull()
            } else {
                snapshot.state
            }
        } else {
            null
        }

        val next = LabSnapshot(adb, devices, selected, state, selected != null && selected.serial in baselines)
        // Data-class equality, so an identical snapshot notifies nobody.
        if (next == snapshot) return
        snapshot = next

        // Copied under the lock so listeners can join or leave while the EDT delivers.
        val copy = synchronized(listeners) { listeners.toList() }
        ApplicationManager.getApplication().invokeLater({ copy.forEach { it(next) } }, project.disposed)
    }

    override fun dispose() {
        poll?.cancel(false)
        // Interrupts the running task and discards queued scans and actions, whose done callbacks
        // are then never called.
        queue.shutdownNow()
    }

    companion object {
        fun get(project: Project): DeviceLabService = project.service()
    }
}
