// Stand-in of the IntelliJ Platform's Presentation: how an action shows (text, description, icon, enabled, visible).
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

public final class Presentation {
    private String text;
    private String description;
    private Icon icon;
    private boolean enabled = true;
    private boolean visible = true;

    public String getText() { return text; }
    /**
     * Text is stored as given, while IntelliJ's setText also takes a mnemonic marker out of it.
     */
    public void setText(String text) { this.text = text; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Icon getIcon() { return icon; }
    public void setIcon(Icon icon) { this.icon = icon; }
    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public boolean isVisible() { return visible; }
    public boolean isEnabledAndVisible() { return enabled && visible; }
    public void setEnabledAndVisible(boolean value) { enabled = value; visible = value; }

    public Presentation copy() {
        Presentation p = new Presentation();
        p.text = text; p.description = description; p.icon = icon; p.enabled = enabled; p.visible = visible;
        return p;
    }
}
