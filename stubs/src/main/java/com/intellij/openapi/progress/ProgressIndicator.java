// Stand-in of the IntelliJ Platform's ProgressIndicator: text, fraction and cancellation of a running task.
package com.intellij.openapi.progress;

/**
 * A class here, whereas the platform's ProgressIndicator is an interface.
 */
public class ProgressIndicator {
    private volatile String text;
    private volatile double fraction;
    private volatile boolean indeterminate = true;
    private volatile boolean canceled;

    public String getText() { return text; }

    public void setText(String text) { this.text = text; }

    public double getFraction() { return fraction; }

    public void setFraction(double fraction) { this.fraction = fraction; }

    public boolean isIndeterminate() { return indeterminate; }

    public void setIndeterminate(boolean indeterminate) { this.indeterminate = indeterminate; }

    public void cancel() { canceled = true; }

    public boolean isCanceled() { return canceled; }

    public void checkCanceled() {
        if (canceled) throw new ProcessCanceledException();
    }
}
