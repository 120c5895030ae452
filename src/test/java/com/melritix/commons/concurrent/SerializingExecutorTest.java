/*
 * Checks that SerializingExecutor.sync leaves in force the limit given as the last constructor
 * argument; the backing executor runs tasks at once or holds them, depending on the direct flag.
 */
package com.melritix.commons.concurrent;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;

import org.junit.jupiter.api.Test;

class SerializingExecutorTest {

    /**
     * A sync on a bounded executor must leave the queue limit as it was.
     */
    @Test
    void syncKeepsTheQueueLimit() {
        List<Runnable> held = new ArrayList<>();
        boolean[] direct = { true };
        SerializingExecutor executor = new SerializingExecutor("test", r -> {
            if (direct[0]) r.run(); else held.add(r);
        }, 1);

        executor.sync();
        // From here on tasks are held, so one execute fills the limit of 1 and the next must be
        // rejected.
        direct[0] = false;
        executor.execute(() -> { });

        assertThrows(RejectedExecutionException.class, () -> executor.execute(() -> { }));
    }
}
