package com.melritix.lanet.client.ui.wizard.discover;

import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Class that runs one {@link Cancellable} task and can be called to cancel that task. Currently only supports one
 * running task at a time.
 */
public class CancellableRunner {

    private volatile Cancellable currentTask;
    private final List<CancellableRunnerListener> listeners = new ArrayList<>();

    public void addListener(CancellableRunnerListener cancellableRunnerListener) {
        listeners.add(cancellableRunnerListener);
    }

    /**
     * Blocks the calling thread until the task ends; the work runs on a separate thread so another
     * thread can cancel it meanwhile.
     */
    public <T> T runCurrentTask(final Cancellable<T> currentTask) throws Exception {
        this.currentTask = currentTask;
        final MutableSingleton<T> resultHolder = new MutableSingleton<>();
        final MutableSingleton<Exception> exceptionHolder = new MutableSingleton<>();
        Thread t = ThreadManagement.createThread(new Runnable() {
            public void run() {
                try {
                    // taskStarted is fired on the worker thread, while taskFinished is fired on
                    // the calling thread.
                    fireTaskStarted();
                    resultHolder.set(currentTask.call());
                } catch(Exception e) {
                    exceptionHolder.set(e);
                }
            }
        }, "CancellableRunner Thread");
        t.start();
        ThreadUtils.joinUninterruptibly(t);

        Exception e = exceptionHolder.get();

        // A task exception is rethrown to the caller after listeners receive taskFinished.
        if (e != null) {
            fireTaskFinished();
            this.currentTask = null;
            throw e;
        }

        T result = resultHolder.get();
        fireTaskFinished();
        // Cleared on completion, whether normal or exceptional.
        this.currentTask = null;
        return result;
    }

    public boolean isCurrentTaskRunning() {
        return currentTask != null;
    }

    /**
     * Listeners are told of the request before the task is cancelled. A task that has already
     * ended, even after the caller checked isCurrentTaskRunning, is not cancelled.
     */
    public void cancelCurrentTask() {
        Cancellable task = currentTask;
        fireTaskCanceled();
        if (task != null) {
            task.cancel();
        }
    }

    private void fireTaskStarted() {
        for(CancellableRunnerListener listener : listeners) {
            listener.taskStarted();
        }
    }

    private void fireTaskCanceled() {
        for(CancellableRunnerListener listener : listeners) {
            listener.taskCanceledRequested();
        }
    }

    private void fireTaskFinished() {
        for(CancellableRunnerListener listener : listeners) {
            listener.taskFinished();
        }
    }
}
