// Stand-in of the IntelliJ Platform's PresentationData: how a Project view node is drawn (text fragments, tooltip).
package com.intellij.ide.projectView;

import com.intellij.ui.SimpleTextAttributes;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

public class PresentationData {
    public record ColoredFragment(String text, SimpleTextAttributes attributes) {}

    private final List<ColoredFragment> coloredText = new ArrayList<>();
    private String presentableText;
    private String tooltip;

    public PresentationData() {}

    public PresentationData(String presentableText) { this.presentableText = presentableText; }

    public List<ColoredFragment> getColoredText() { return coloredText; }
    public void addText(String text, SimpleTextAttributes attributes) { coloredText.add(new ColoredFragment(text, attributes)); }
    public String getPresentableText() { return presentableText; }
    public String getTooltip() { return tooltip; }
    public void setTooltip(String tooltip) { this.tooltip = tooltip; }
    /** No plug-in forces a colour on a node, so the default foreground is used. */
    public Color getForcedTextForeground() { return null; }
}
