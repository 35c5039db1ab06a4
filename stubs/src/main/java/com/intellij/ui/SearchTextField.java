// Stand-in of the IntelliJ Platform's SearchTextField: a text field with an empty text; Escape clears it.
package com.intellij.ui;

import com.intellij.ui.components.JBTextField;
import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import javax.swing.JPanel;
import javax.swing.event.DocumentListener;

public class SearchTextField extends JPanel {
    private final JBTextField editor = new JBTextField(18);

    /**
     * historyEnabled is ignored, so no history is kept or offered, unlike the platform's field,
     * which offers recent entries when it is true.
     */
    public SearchTextField(boolean historyEnabled) {
        super(new BorderLayout());
        setOpaque(false);
        add(editor, BorderLayout.CENTER);
        editor.addKeyListener(new KeyAdapter() {
            @Override public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ESCAPE && !editor.getText().isEmpty()) editor.setText("");
            }
        });
    }

    public JBTextField getTextEditor() { return editor; }

    public String getText() { return editor.getText(); }

    public void setText(String text) { editor.setText(text); }

    public void addDocumentListener(DocumentListener listener) { editor.getDocument().addDocumentListener(listener); }
}
