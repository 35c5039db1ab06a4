// Stand-in of the IntelliJ Platform's JBCefBrowser: a JavaFX WebView inside a JFXPanel.
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;
import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.embed.swing.JFXPanel;
import javafx.scene.Scene;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import org.cef.browser.CefBrowser;

import javax.swing.JComponent;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JBCefBrowser implements Disposable {
    private final JFXPanel panel = new JFXPanel();   // starts the JavaFX toolkit
    final List<JBCefJSQuery> queries = new CopyOnWriteArrayList<>();
    private WebEngine engine;                         // touched on the JavaFX thread only
    private volatile String url = "about:blank";

    private final CefBrowser cefBrowser = new CefBrowser() {
        // This stub ignores url and line; in CEF they only label the script's source in error
        // reports.
        @Override public void executeJavaScript(String code, String url, int line) {
            Platform.runLater(() -> { if (engine != null) engine.executeScript(code); });
        }
        @Override public String getURL() { return url; }
    };

    public JBCefBrowser() {
        Platform.setImplicitExit(false);
        Platform.runLater(() -> {
            WebView view = new WebView();
            engine = view.getEngine();
            engine.locationProperty().addListener((o, was, now) -> url = now == null || now.isEmpty() ? "about:blank" : now);
            // Once a page has loaded, its queries' bridges are attached and what the page sent before follows.
            engine.getLoadWorker().stateProperty().addListener((o, was, now) -> {
                if (now == Worker.State.SUCCEEDED) for (JBCefJSQuery q : queries) q.attach(engine);
            });
            panel.setScene(new Scene(view));
        });
    }

    public JComponent getComponent() { return panel; }

    public CefBrowser getCefBrowser() { return cefBrowser; }

    public void loadHTML(String html) {
        Platform.runLater(() -> engine.loadContent(html));
    }

    @Override
    public void dispose() {
        // Disposing only blanks the page here, and the WebView and JavaFX panel stay; the
        // platform's JBCefBrowser closes and releases its Chromium browser.
        Platform.runLater(() -> engine.loadContent(""));
    }
}
