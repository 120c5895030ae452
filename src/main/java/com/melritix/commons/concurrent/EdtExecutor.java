/*
 * Runs submitted tasks on the Swing event dispatch thread, which runs invokeLater tasks one at a
 * time in the order queued. Each execute or sync acquires from the ShutdownSynchronizer before
 * queueing, and the ProcessorTask wrapper releases after the command runs, so shutdown can wait
 * for queued work. sync queues a latch-opening task behind all earlier ones and blocks until it
 * has run.
 */
package com.melritix.commons.concurrent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;

import javax.swing.SwingUtilities;

import net.jcip.annotations.ThreadSafe;

/**
 * Wrapper for executing things on the Swing Event Dispatch Thread,
 * in the event the consumer only really wants to deal with Executor/Callable/Runnable/etc.
 */
@ThreadSafe
public final class EdtExecutor implements SerialExecutor
{
    private final ShutdownSynchronizer shutdown = new ShutdownSynchronizer();

    /**
     * {@inheritDoc}
     */
    public boolean isInExecutorThread()
    {
        // Used to refuse blocking calls on the event dispatch thread, which would wait for work
        // that only this thread can run.
        return SwingUtilities.isEventDispatchThread();
    }

    /**
     * {@inheritDoc}
     *
     * @throws RejectedExecutionException
     *             when this executor has been shutdown.
     */
    public void execute(Runnable command)
    {
        if (command == null) { throw new IllegalArgumentException("command is null"); }

        // A false acquire is treated as shut down, and the task is rejected before anything is
        // queued.
        if (shutdown.acquire() == false) { throw new RejectedExecutionException("executor has been shut down"); }
        // The matching release is not done here but in ProcessorTask after the command has run.
        SwingUtilities.invokeLater(new ProcessorTask(command));
    }

    /**
     * {@inheritDoc}
     */
    public void sync() throws IllegalStateException
    {
        // Blocking the event dispatch thread here would stop the marker task from ever running.
        if (isInExecutorThread()) { throw new IllegalStateException("can't sync within executor thread"); }
        if (shutdown.acquire())
        {
            // Not shutdown
            final CountDownLatch latch = new CountDownLatch(1);
            Runnable command = new Runnable()
            {
                public void run()
                {
                    latch.countDown();
                }
            };
            SwingUtilities.invokeLater(new ProcessorTask(command));
            // The marker runs only after every task queued before it, so returning means those
            // tasks are done.
            ThreadUtils.awaitUninterruptibly(latch);
        }
        else
        {
            // No marker can be queued after shutdown, so sync waits for shutdown to finish
            // instead.
            shutdown.waitForShutdown();
        }
    }

    /**
     * {@inheritDoc}
     */
    public void shutdown()
    {
        this.shutdown.shutdown();
    }

    /**
     * {@inheritDoc}
     */
    public void waitForShutdown() throws IllegalStateException
    {
        if (isInExecutorThread()) { throw new IllegalStateException("can't wait for shutdown within executor thread"); }
        shutdown.waitForShutdown();
    }

    /**
     * {@inheritDoc}
     */
    public void shutdownAndWait() throws IllegalStateException
    {
        if (isInExecutorThread()) { throw new IllegalStateException("can't wait for shutdown within executor thread"); }
        shutdown();
        waitForShutdown();
    }

    /**
     * Pairs each queued command with exactly one release of the shutdown synchronizer.
     */
    private final class ProcessorTask implements Runnable, RunnableWrapper
    {
        private final Runnable command;

        public ProcessorTask(Runnable command)
        {
            if (command == null) { throw new IllegalArgumentException("command is null"); }
            this.command = command;
        }

        /**
         * Exposes the wrapped command through RunnableWrapper.
         */
        public Runnable getRunnable()
        {
            return command;
        }

        public void run()
        {
            try
            {
                command.run();
            }
            finally
            {
                // Releasing in finally means a command that throws still counts as finished for
                // shutdown.
                shutdown.release();
            }
        }
    }
}
