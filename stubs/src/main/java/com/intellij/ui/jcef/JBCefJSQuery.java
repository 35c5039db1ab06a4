// Stand-in of the IntelliJ Platform's JBCefJSQuery: the page calls a Java bridge object JavaFX puts on `window`.
package com.intellij.ui.jcef;

import com.intellij.openapi.Disposable;
import javafx.scene.web.WebEngine;
import netscape.javascript.JSObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

public final class JBCefJSQuery implements Disposable {
    private static final AtomicInteger ids = new AtomicInteger();
    private final String name = "__jbcefQuery" + ids.incrementAndGet();
    private final JBCefBrowser browser;
    private final List<Function<? super String, ? extends Response>> handlers = new CopyOnWriteArrayList<>();
    private final Bridge bridge = new Bridge();       // held here: WebView keeps only a weak reference

    private JBCefJSQuery(JBCefBrowser browser) { this.browser = browser; }

    public static JBCefJSQuery create(JBCefBrowser browser) {
        JBCefJSQuery q = new JBCefJSQuery(browser);
        browser.queries.add(q);
        return q;
    }

    public void addHandler(Function<? super String, ? extends Response> handler) { handlers.add(handler); }

    /** Script sending the value of {@code expr} to the handlers; before the bridge is attached it waits in the page. */
    public String inject(String expr) {
        return "(function(v){v=String(v);var b=window." + name + ";if(b)b.send(v);else(window." + name
            + "_q=window." + name + "_q||[]).push(v);})(" + expr + ");";
    }

    void attach(WebEngine engine) {
        ((JSObject) engine.executeScript("window")).setMember(name, bridge);
        engine.executeScript("(window." + name + "_q||[]).splice(0).forEach(function(v){window." + name + ".send(v);});");
    }

    @Override
    public void dispose() {
        handlers.clear();
        browser.queries.remove(this);
    }

    /** What JavaScript calls; handlers run on the JavaFX thread. */
    public final class Bridge {
        public void send(String value) {
            for (Function<? super String, ? extends Response> h : handlers) h.apply(value);
        }
    }

    /** A handler's answer to the page; the stand-in sends none back. */
    public static final class Response {}
}
