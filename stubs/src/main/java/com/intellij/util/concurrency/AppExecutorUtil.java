// Stand-in of the IntelliJ Platform's AppExecutorUtil: pools of daemon threads.
package com.intellij.util.concurrency;

import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

public final class AppExecutorUtil {
    private static final ExecutorService POOL = Executors.newCachedThreadPool(factory("ApplicationImpl pooled thread"));
    private static final ScheduledExecutorService SCHEDULED =
            Executors.newScheduledThreadPool(2, factory("Periodic tasks thread"));

    private AppExecutorUtil() {}

    public static ExecutorService getAppExecutorService() {
        return POOL;
    }

    public static ScheduledExecutorService getAppScheduledExecutorService() {
        return SCHEDULED;
    }

    /** Runs at most maxThreads tasks at a time; with 1 they run in the order given. */
    public static ExecutorService createBoundedApplicationPoolExecutor(String name, int maxThreads) {
        // In this stub each bounded executor gets its own threads; the platform's bounded
        // executors borrow threads from the shared application pool.
        ThreadPoolExecutor e = new ThreadPoolExecutor(maxThreads, maxThreads, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), factory(name));
        e.allowCoreThreadTimeOut(true);
        return e;
    }

    private static ThreadFactory factory(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + " " + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
