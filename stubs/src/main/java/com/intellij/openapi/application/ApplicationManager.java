// Stand-in of the IntelliJ Platform's ApplicationManager: one application per JVM.
package com.intellij.openapi.application;

import com.intellij.openapi.components.ServiceContainer;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Disposer;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.messages.MessageBus;
import com.intellij.util.messages.MessageBusImpl;

import javax.swing.SwingUtilities;
import java.util.concurrent.Future;

public final class ApplicationManager {
    private static final Application APP = new Impl();

    private ApplicationManager() {}

    public static Application getApplication() {
        return APP;
    }

    private static final class Impl implements Application {
        private final MessageBusImpl bus = new MessageBusImpl();
        private final ServiceContainer services = new ServiceContainer(this, null);

        Impl() {
            Disposer.register(this, bus);
        }

        @Override public void invokeLater(Runnable runnable) {
            // Runs with no modality state, so it can run while a modal dialog is open, which
            // IntelliJ's default modality defers.
            SwingUtilities.invokeLater(runnable);
        }

        @Override @SuppressWarnings({"unchecked", "rawtypes"})
        public void invokeLater(Runnable runnable, Condition<?> expired) {
            SwingUtilities.invokeLater(() -> { if (!((Condition) expired).value(null)) runnable.run(); });
        }

        @Override public Future<?> executeOnPooledThread(Runnable runnable) {
            return AppExecutorUtil.getAppExecutorService().submit(runnable);
        }

        @Override public boolean isDispatchThread() { return SwingUtilities.isEventDispatchThread(); }

        /**
         * Fixed false even in tests, unlike IntelliJ, which gives true under its test framework.
         */
        @Override public boolean isUnitTestMode() { return false; }

        @Override public MessageBus getMessageBus() { return bus; }

        @Override public <T> T getService(Class<T> serviceClass) { return services.getService(serviceClass); }

        @Override public void dispose() {}
    }
}
