package com.melritix.commons.concurrent.pipeline;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.time.Duration;
import java.util.List;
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
}
