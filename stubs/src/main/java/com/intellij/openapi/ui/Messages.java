// Stand-in of the IntelliJ Platform's Messages: JOptionPane dialogs over the active window
// (answered by TestDialogManager's dialogs when those are set).
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

public final class Messages {
    public static final int OK = 0;
    public static final int YES = 0;
    public static final int NO = 1;

    private Messages() {}

    private static Window parent() { return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow(); }

    public static Icon getWarningIcon() { return UIManager.getIcon("OptionPane.warningIcon"); }

    public static Icon getInformationIcon() { return UIManager.getIcon("OptionPane.informationIcon"); }

    /** YES for the yes button; NO for the other button or closing the dialog. */
    public static int showYesNoDialog(Project project, String message, String title, String yesText, String noText, Icon icon) {
        TestDialog test = TestDialogManager.dialog;
        if (test != null) return test.show(message);
        int choice = JOptionPane.showOptionDialog(parent(), message, title, JOptionPane.YES_NO_OPTION,
            JOptionPane.QUESTION_MESSAGE, icon, new Object[]{yesText, noText}, yesText);
        return choice == 0 ? YES : NO;
    }

    public static void showInfoMessage(Project project, String message, String title) {
        TestDialog test = TestDialogManager.dialog;
        if (test != null) { test.show(message); return; }
        JOptionPane.showMessageDialog(parent(), message, title, JOptionPane.INFORMATION_MESSAGE, getInformationIcon());
    }

    /** Asks again until the validator accepts the text; null when cancelled. */
    public static String showInputDialog(Project project, String message, String title, Icon icon,
                                         String initialValue, InputValidator validator) {
        TestInputDialog test = TestDialogManager.inputDialog;
        if (test != null) return test.show(message, validator);
        String value = initialValue;
        while (true) {
            Object input = JOptionPane.showInputDialog(parent(), message, title, JOptionPane.QUESTION_MESSAGE, icon, null, value);
            if (input == null) return null;
            value = input.toString();
            // The platform's input dialog keeps OK disabled while checkInput fails, but here the
            // text is checked only after OK and the dialog is shown again with it.
            if (validator == null || (validator.checkInput(value) && validator.canClose(value))) return value;
        }
    }
}
