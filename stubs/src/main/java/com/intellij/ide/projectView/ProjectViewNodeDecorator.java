// Stand-in of the IntelliJ Platform's ProjectViewNodeDecorator (the projectViewNodeDecorator extension).
package com.intellij.ide.projectView;

public interface ProjectViewNodeDecorator {
    void decorate(ProjectViewNode<?> node, PresentationData data);
}
