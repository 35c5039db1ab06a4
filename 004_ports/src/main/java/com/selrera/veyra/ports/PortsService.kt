/*
 * Application-wide service that runs port scans through Scanner, keeps the latest Snapshot and
 * sends each new snapshot, with its difference from the previous one, to subscribed listeners on
 * the EDT. Subscribing starts a fixed-delay background task, and disposing the last listener's
 * parent stops it. The scanning flag stops scheduled and manual refreshes from overlapping, but
 * scanNow does not check it.
 */
package com.selrera.veyra.ports

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.util.Disposer
import com.intellij.util.concurrency.AppExecutorUtil
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

@Service(Service.Level.APP)
class PortsService : Disposable {

    private val scanner = Scanner()
    private val listeners = CopyOnWriteArrayList<PortsListener>()
    /**
     * True while refresh is scanning; a refresh that finds it already set returns without
     * scanning.
     */
    private val scanning = AtomicBoolean(false)
    /**
     * Only read or written inside synchronized(this), so two subscribers cannot start two tasks.
     */
    private var task: ScheduledFuture<*>? = null

    @Volatile var snapshot: Snapshot? = null
        private set
    @Volatile var lastError: String? = null
        private set

    /** Register [listener]; scanning starts while at least one listener is subscribed. */
    fun subscribe(parent: Disposable, listener: PortsListener) {
        listeners.add(listener)
        Disposer.register(parent) {
            listeners.remove(listener)
            // When the last listener leaves, scanning stops until the next subscribe.
            if (listeners.isEmpty()) stop()
        }
        start()
        // Sends the cached snapshot with an empty diff, so a new listener has data before the next
        // scan.
        snapshot?.let { s -> ApplicationManager.getApplication().invokeLater { listener.updated(s, Diff(emptyList(), emptyList())) } }
    }

    private fun start() {
        synchronized(this) {
            if (task != null) return
            // Read only when the task is created; for example 1 becomes 2 and 120 becomes 60.
            val seconds = PortsSettings.get().state.refreshSeconds.coerceIn(2, 60)
            // Zero initial delay runs the first scan at once; each later delay counts from the end
            // of the previous scan.
            task = AppExecutorUtil.getAppScheduledExecutorService()
                .scheduleWithFixedDelay({ refresh() }, 0, seconds.toLong(), TimeUnit.SECONDS)
        }
    }

    private fun stop() {
        synchronized(this) {
            task?.cancel(false)
            task = null
        }
    }

    /** Trigger an immediate refresh (off the EDT). */
    fun refreshNow(fresh: Boolean = false) {
        AppExecutorUtil.getAppExecutorService().execute { refresh(fresh) }
    }

    private fun options(): BuildOptions {
        val s = PortsSettings.get().state
        val workspaces = ProjectManager.getInstance().openProjects.mapNotNull { it.basePath }
        return BuildOptions(workspaces, s.showSystem, s.hiddenPorts.toSet(), selfPid = ProcessHandle.current().pid())
    }

    /**
     * Synchronous one-shot scan. A scan and its publish hold the scanner together, so each diff is
     * taken against the snapshot it replaces and an older scan never lands over a newer one.
     */
    fun scanNow(): Snapshot = synchronized(scanner) { publish(scanner.scan(options(), fresh = true)) }

    private fun refresh(fresh: Boolean = false) {
        // The request is dropped, not queued, when a scan is already running.
        if (!scanning.compareAndSet(false, true)) return
        try {
            synchronized(scanner) { publish(scanner.scan(options(), fresh = fresh)) }
            lastError = null
        } catch (e: Exception) {
            lastError = e.message ?: e.toString()
            Logger.getInstance(PortsService::class.java).info("Port scan failed", e)
        } finally {
            scanning.set(false)
        }
    }

    private fun publish(next: Snapshot): Snapshot {
        // On the first scan the previous snapshot is null.
        val diff = diffSnapshots(snapshot, next)
        snapshot = next
        ApplicationManager.getApplication().invokeLater {
            listeners.forEach { it.updated(next, diff) }
        }
        return next
    }

    /**
     * Cancels without interrupting a scan already in progress.
     */
    override fun dispose() = stop()

    companion object {
        fun get(): PortsService = service<PortsService>()
    }
}
