/*
 * Runs font fetches away from the caller in two ways: execute queues a task and posts its result
 * to the handler from MainThreadHandler.get(), while executeWithTimeout blocks the caller up to a
 * limit. createExecutor builds a single-worker pool whose threads set their own priority when they
 * start.
 */
package ui.fonts;

import android.os.Handler;

import util.ResultCallback;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Helper class for run breaking process in executor.
 */
class FontThreads {

    /**
     * Creates an executor with the specified thread priority.
     *
     * @param name               Thread name.
     * @param priority           A thread priority.
     * @param keepAliveTimeoutMs The executor cache timeout.
     */
    static ThreadPoolExecutor createExecutor(final String name, final int priority,
                                             final int keepAliveTimeoutMs) {
        ThreadFactory priorityThreadFactory = new PriorityThreadFactory(name, priority);
        // Core size 0, maximum 1 and an unbounded queue allow at most one worker, so later tasks
        // wait in order.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(0, /* corePoolSize */
                1, /* maxPoolSize */ keepAliveTimeoutMs, TimeUnit.MILLISECONDS,
                new LinkedBlockingDeque<Runnable>(), priorityThreadFactory);
        // Lets the idle worker exit after keepAliveTimeoutMs; ThreadPoolExecutor throws
        // IllegalArgumentException here unless that value is positive.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    /**
     * Runs a task on an executor, then runs the reply on the handler.
     */
    static <T> void execute(Executor executor, final Callable<T> callable,
                            final ResultCallback<T> callback) {
        // Taken on the caller's thread before queuing, so the reply goes to this handler whichever
        // thread runs the task.
        final Handler callingHandler = MainThreadHandler.get();
        executor.execute(new CallbackRunnable<T>(callingHandler, callable, callback));
    }

    static <T> T executeWithTimeout(ExecutorService executor, Callable<T> callable,
                                    int timeoutMillis) throws InterruptedException {
        final Future<T> result = executor.submit(callable);
        try {
            return result.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (ExecutionException e) {
            // A failure inside the task surfaces as an unchecked RuntimeException.
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            throw e;
        } catch (TimeoutException e) {
            // A timeout is rethrown as InterruptedException, so callers cannot tell it from
            // interruption; the task is not cancelled and its result is dropped.
            throw new InterruptedException("timeout");
        }
    }

    /**
     * Wraps a {@link Callable} for execution by a {@link Handler} of result thread.
     */
    private static class CallbackRunnable<T> implements Runnable {
        private Callable<T> callable;
        private ResultCallback<T> callback;
        private Handler handler;

        CallbackRunnable(Handler handler, Callable<T> callable,
                         ResultCallback<T> callback) {
            this.callable = callable;
            this.callback = callback;
            this.handler = handler;
        }

        @Override
        public void run() {
            T result;
            try {
                result = callable.call();
            } catch (Exception e) {
                // Any exception from the task is swallowed and the callback still runs, receiving
                // null.
                result = null;
            }
            final T r = result;
            final ResultCallback<T> c = callback;
            // The worker posts and returns at once; the callback runs later on the handler's
            // thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    c.accept(r);
                }
            });
        }
    }

    private static class PriorityThreadFactory implements ThreadFactory {
        private String threadName;
        private int priority;

        PriorityThreadFactory(String name, int priority) {
            threadName = name;
            this.priority = priority;
        }

        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new PriorityThread(runnable, threadName, priority);
            return thread;
        }

        private static class PriorityThread extends Thread {
            private final int priority;

            PriorityThread(Runnable target, String name, int priority) {
                super(target, name);
                this.priority = priority;
            }

            @Override
            public void run() {
                // Set inside run because android.os.Process.setThreadPriority applies to the
                // calling thread; the value is an Android process priority, not a java.lang.Thread
                // one.
                android.os.Process.setThreadPriority(priority);
                super.run();
            }
        }
    }
}
