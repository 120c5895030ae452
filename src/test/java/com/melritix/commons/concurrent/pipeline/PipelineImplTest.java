package com.melritix.commons.concurrent.pipeline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Function;

import org.junit.jupiter.api.Test;

class PipelineImplTest {

    /**
     * The analytics node's packet pipeline (queue, batch by size or time, map, queue) is shut down
     * when the node stops or restarts. The shutdown must not hang whichever of the waiting caller
     * and the queue's own thread reaches the batching node first.
     */
    @Test
    void shutdownAndWaitOfQueuedBatchingPipelineReturns() {
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> {
            for (int i = 0; i < 2000; i++) {
                final Pipeline<Integer> pipeline = Pipeline.<Integer>start()
                        .queue(16, "in")
                        .toListBySizeOrTime(1000, 250)
                        .map(Function.<List<Integer>>identity())
                        .queue(16, "out")
                        .forEach(batch -> { })
                        .create();
                pipeline.accept(i);
                pipeline.shutdownAndWait();
            }
        });
    }

    /**
     * A timed batch whose finisher fails must not stop later batches from being flushed by time.
     */
    @Test
    void timedBatchesAreStillFlushedAfterAFinisherFailure() throws Exception {
        final AtomicBoolean failed = new AtomicBoolean();
        final BlockingQueue<List<Integer>> flushed = new LinkedBlockingQueue<>();
        final Pipeline<Integer> pipeline = Pipeline.<Integer>start()
                .collectWithTimer(ArrayList<Integer>::new, List::add, (ArrayList<Integer> batch) -> {
                    if (failed.compareAndSet(false, true)) {
                        throw new IllegalStateException("first batch fails");
                    }
                    return batch;
                }, batch -> false, 50)
                .forEach(flushed::add)
                .create();

        pipeline.accept(1);
        Thread.sleep(300);
        pipeline.accept(2);

        assertEquals(Arrays.asList(2), flushed.poll(5, TimeUnit.SECONDS));
        pipeline.shutdownAndWait();
    }
}
