// Stand-in of the IntelliJ Platform's DumbAware marker: the stand-in never indexes, so it changes nothing.
package com.intellij.openapi.project;

public interface DumbAware {}
