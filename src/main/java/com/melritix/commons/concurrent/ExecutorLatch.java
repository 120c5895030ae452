package com.melritix.commons.concurrent;

import java.util.concurrent.atomic.AtomicReference;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A one-shot latch that performs registered {@link Runnable} tasks when it is released.
 * <p>
 * Tasks are registered through the {@link #onRelease(Runnable)} method. Once the latch has been released, newly registered tasks are
 * performed right away on the calling thread.
 */
@ThreadSafe
public final class ExecutorLatch {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The dummy node marks "not released, nothing registered" and null marks "released". Every
     * chain ends in this no-op node.
     */
    private static final TaskNode DUMMY_NODE = new TaskNode(() -> {}, null);

    private final AtomicReference<TaskNode> registeredTasks = new AtomicReference<>(DUMMY_NODE);

    /**
     * Add a new task to perform when release is called on this latch. If this latch is already released, the task is performed on the calling thread.
     *
     * @param task the task to perform when release is called.
     * @throws IllegalArgumentException if the parameter is null.
     */
    public void onRelease(Runnable task) {

        if (task == null) {
            throw new IllegalArgumentException("task is null");
        }

        // Retried when another thread registers or releases between the read and the
        // compareAndSet.
        TaskNode previous;
        do {
            previous = registeredTasks.get();

            // if this ExecutorLatch has been released for all tasks, then execute the newly added task right here
            if(previous == null) {
                perform(task);
                return;
            }

            // not released yet: register the task so that it is performed on release
            TaskNode node = new TaskNode(task, previous);
            if (registeredTasks.compareAndSet(previous, node)) {
                return;
            }
        } while(true);
    }

    /**
     * Release this latch. Perform all tasks registered with the {@link #onRelease(Runnable)} method, most recently registered first.
     */
    public void release() {
        // getAndSet hands the chain to exactly one caller; every later release gets null.
        TaskNode node = registeredTasks.getAndSet(null);

        // if the thread-safe release method is called multiple times, then perform all pending tasks only the first time.
        while(node != null) {
            // Newest first: if A then B were registered, B runs, then A, then the dummy no-op.
            perform(node.task);
            node = node.next;
        }
    }

    public boolean isReleased() {
        return registeredTasks.get() == null;
    }

    private static void perform(Runnable task) {

        if (task == null) {
            throw new IllegalArgumentException("task is null");
        }

        // perform all tasks regardless of possible exceptions
        try {
            task.run();
        } catch (Exception e) {
            LOGGER.error("exception in registered task", e);
        }
    }

    @Immutable
    private static class TaskNode {

        private final Runnable task;
        private final TaskNode next;

        public TaskNode(Runnable task, TaskNode next) {

            if (task == null) {
                throw new IllegalArgumentException("task is null");
            }

            this.task = task;
            this.next = next;
        }
    }
}
