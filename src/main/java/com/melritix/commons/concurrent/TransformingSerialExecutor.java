/*
 * Wraps another SerialExecutor. Each command given to execute is first passed through the
 * transformer on the caller's thread, and the result goes to the wrapped executor. All other
 * methods forward unchanged, so thread checks, sync and shutdown act on the wrapped executor.
 */
package com.melritix.commons.concurrent;

import java.util.function.Function;

public class TransformingSerialExecutor implements SerialExecutor {

    private final SerialExecutor executor;
    private final Function<Runnable, Runnable> transformer;

    public TransformingSerialExecutor(SerialExecutor executor, Function<Runnable, Runnable> transformer) {
        if (executor == null) {
            throw new IllegalArgumentException("executor is null");
        }
        if (transformer == null) {
            throw new IllegalArgumentException("transformer is null");
        }
        this.executor = executor;
        this.transformer = transformer;
    }

    @Override
    public void execute(Runnable command) {
        // The wrapped executor runs whatever the transformer returns, not the original command.
        executor.execute(transformer.apply(command));
    }

    @Override
    public boolean isInExecutorThread() {
        return executor.isInExecutorThread();
    }

    @Override
    public void sync() throws IllegalStateException {
        executor.sync();
    }

    @Override
    public void shutdown() {
        executor.shutdown();
    }

    @Override
    public void waitForShutdown() throws IllegalStateException {
        executor.waitForShutdown();
    }

    @Override
    public void shutdownAndWait() throws IllegalStateException {
        executor.shutdownAndWait();
    }
}
