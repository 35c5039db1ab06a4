// Stand-in of the IntelliJ Platform's ActionUpdateThread: the stand-in IDE runs every update on the Swing thread.
package com.intellij.openapi.actionSystem;

public enum ActionUpdateThread { BGT, EDT }
