/*
 * Hosts the Aura page in a JCEF browser and joins it to `AuraService`. The page is built from
 * bundled CSS and JS plus a small script, so the view's `postMessage` calls reach `handle` through
 * a JCEF query. Messages are dispatched by their `type`. State is pushed only after the page
 * reports `ready`, and a card request made before then is held and replayed. Card PNGs come back
 * as base64 and are written to a configured target or to a file the user picks. The browser and
 * query are disposed together with this panel.
 */
package com.selrera.veyra.aura.ui

import com.selrera.veyra.aura.AuraListener
import com.selrera.veyra.aura.AuraService
import com.intellij.notification.NotificationAction
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.ui.jcef.JBCefBrowser
import com.intellij.ui.jcef.JBCefJSQuery
import com.intellij.util.ui.UIUtil
import java.nio.file.Files
import java.util.Base64
import javax.swing.JComponent

/**
 * Your Aura shown inside the IDE.
 *
 * The page bundled in the plugin is drawn by the IDE's own browser; the bridge that VS Code provides on its
 * own is written here by hand.
 */
class AuraBrowser(private val project: Project, parent: Disposable) : Disposable {

  private val browser = JBCefBrowser()
  private val query: JBCefJSQuery = JBCefJSQuery.create(browser)
  /**
   * Set only by the page's `ready` message. Until then `push` does nothing and `makeCard` defers.
   */
  @Volatile
  private var ready = false
  /**
   * Several requests made before `ready` collapse into one replayed card.
   */
  @Volatile
  private var pendingCard = false

  /**
   * Null until the page reports a total, or when the reported total is missing or not an integer.
   */
  @Volatile
  var renderedTotal: Int? = null
    private set

  val component: JComponent get() = browser.component

  init {
    // Disposing the parent disposes this panel, and with it the browser and the query.
    Disposer.register(parent, this)
    Disposer.register(this, browser)
    Disposer.register(this, query)

    // Returning null sends no reply back to the page.
    query.addHandler { message -> handle(message); null }

    browser.loadHTML(page())

    // The connection is tied to this panel, so state pushes stop on dispose.
    ApplicationManager.getApplication().messageBus.connect(this)
      .subscribe(AuraListener.TOPIC, AuraListener { push() })

    // Makes this panel known to the tool window factory for the project.
    AuraToolWindowFactory.register(project, this)
  }

  private fun page(): String {
    val css = resource("/aura/panel.css")
    val view = resource("/aura/panel.js")
    // The IDE label font family is written into the page's font variable.
    val font = UIUtil.getLabelFont().family
    // A minimal stand-in for the hooks VS Code provides, posting back through the JCEF query.
    val bridge = "window.acquireVsCodeApi=function(){return{postMessage:function(m){var request=JSON.stringify(m);" +
      query.inject("request") + "}}};"
    // The bridge script comes before the view script, so `acquireVsCodeApi` exists when `panel.js`
    // runs.
    return buildString {
      append("<!doctype html><html lang=\"en\"><head><meta charset=\"utf-8\"><title>Your Aura</title>")
      append("\n            <style>body{--vscode-font-family:\"").append(font).append("\",system-ui,sans-serif;")
      append("--vscode-editor-font-family:\"JetBrains Mono\",Consolas,monospace}</style>")
      append("\n            <style>").append(css).append("</style></head><body><main id=\"app\"></main>")
      append("<script>").append(bridge).append("</script><script>").append(view).append("</script></body></html>")
    }
  }

  /**
   * Throws if the resource is missing from the plugin jar.
   */
  private fun resource(path: String): String =
    AuraService::class.java.getResourceAsStream(path)!!.use { it.readAllBytes().toString(Charsets.UTF_8) }

  private fun handle(message: String) {
    // The type is taken with a regex, not by parsing JSON: `{"type":"ready"}` yields `ready`.
    // Unknown or missing types are ignored.
    when (Regex("\"type\"\\s*:\\s*\"(\\w+)\"").find(message)?.groupValues?.get(1)) {
      // Under the same lock as makeCard, so a card asked for while the page gets ready is not lost.
      "ready" -> synchronized(this) {
        ready = true
        push()
        // A card requested before the page was ready is made right after its first state push.
        if (pendingCard) { pendingCard = false; makeCard() }
      }
      "rendered" -> {
        // The page reports the total it has drawn; the field is read by name, whatever the key order.
        renderedTotal = Regex("\"total\"\\s*:\\s*(-?\\d+)").find(message)?.groupValues?.get(1)?.toIntOrNull()
      }
      "caption" -> {
        AuraService.getInstance().copyCaption()
        notify(project, "Caption copied. Paste it with your aura card.")
      }
      "card" -> {
        // A message with no PNG data URL is dropped silently.
        val png = Regex("data:image/png;base64,([A-Za-z0-9+/=]+)").find(message)
          ?.groupValues?.get(1)?.let { Base64.getDecoder().decode(it) } ?: return
        saveCard(png)
      }
    }
  }

  private fun run(js: String) { browser.cefBrowser.executeJavaScript(js, browser.cefBrowser.url, 0) }

  fun push() {
    if (!ready) return
    // The snapshot JSON is inserted directly as a JavaScript object literal.
    run("window.postMessage({type:'state',data:${AuraService.getInstance().snapshotJson()}},'*')")
  }

  @Synchronized
  fun makeCard() {
    if (!ready) { pendingCard = true; return }
    run("window.postMessage({type:'makeCard'},'*')")
  }

  /**
   * Writes the card to the service's target if it has one, otherwise asks where to save it; the caption
   * is copied either way.
   */
  private fun saveCard(png: ByteArray) {
    val service = AuraService.getInstance()
    // With a target set, no dialog or notification is shown.
    service.cardTarget?.let { target ->
      Files.write(target, png)
      service.copyCaption()
      return
    }
    // The save dialog and notification are scheduled on the UI thread.
    ApplicationManager.getApplication().invokeLater {
      val descriptor = FileSaverDescriptor("Save Your Aura Card", "A 1200 × 630 image to share", "png")
      val dialog = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, project)
      val base = project.basePath?.let { LocalFileSystem.getInstance().findFileByPath(it) }
      // If the dialog is cancelled, nothing is written and the caption is not copied.
      val chosen = dialog.save(base, "my-aura-card.png") ?: return@invokeLater
      Files.write(chosen.file.toPath(), png)
      service.copyCaption()

      val notification = NotificationGroupManager.getInstance().getNotificationGroup("Aura Veyra")
        .createNotification("Aura card saved", "The caption is copied too. Post it!", NotificationType.INFORMATION)
      notification.addAction(NotificationAction.createSimpleExpiring("Open Card") {
        // Refreshing lets the virtual file system find the file that was just written before it is
        // opened.
        LocalFileSystem.getInstance().refreshAndFindFileByNioFile(chosen.file.toPath())?.let {
          FileEditorManager.getInstance(project).openFile(it, true)
        }
      })
      notification.notify(project)
    }
  }

  override fun dispose() {
    // Clears this project's registration with the tool window factory.
    AuraToolWindowFactory.register(project, null)
  }
}
