// Stand-in of the IntelliJ Platform's TestDialog: answers Messages dialogs in tests (see TestDialogManager).
package com.intellij.openapi.ui;

public interface TestDialog {
    TestDialog OK = message -> Messages.OK;
    TestDialog NO = message -> Messages.NO;

    int show(String message);
}
