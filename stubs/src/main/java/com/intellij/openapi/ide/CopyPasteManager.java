// Stand-in of the IntelliJ Platform's CopyPasteManager: puts contents on the system clipboard (where there is
// one) and keeps the last contents set.
package com.intellij.openapi.ide;

import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;

public class CopyPasteManager {
    private static final CopyPasteManager INSTANCE = new CopyPasteManager();
    private volatile Transferable contents;

    public static CopyPasteManager getInstance() { return INSTANCE; }

    public void setContents(Transferable content) {
        contents = content;
        try {
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(content, null);
        } catch (Exception | Error e) {
            // headless, or the clipboard is busy: the contents are still kept here
        }
    }

    public Transferable getContents() { return contents; }
}
