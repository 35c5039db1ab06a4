// Stand-in of the IntelliJ Platform's TestDialogManager: when set, Messages asks these instead of showing a dialog.
package com.intellij.openapi.ui;

public final class TestDialogManager {
    static volatile TestDialog dialog;
    static volatile TestInputDialog inputDialog;

    private TestDialogManager() {}

    /** Null shows real dialogs again; returns the previous one. */
    public static TestDialog setTestDialog(TestDialog newValue) {
        TestDialog old = dialog;
        dialog = newValue;
        return old;
    }

    public static TestInputDialog setTestInputDialog(TestInputDialog newValue) {
        TestInputDialog old = inputDialog;
        inputDialog = newValue;
        return old;
    }
}
