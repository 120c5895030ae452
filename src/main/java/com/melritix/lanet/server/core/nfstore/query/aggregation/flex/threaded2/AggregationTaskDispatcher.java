package com.melritix.lanet.server.core.nfstore.query.aggregation.flex.threaded2;

import net.jcip.annotations.NotThreadSafe;

/**
 * Callers are expected to submit tasks and then wait for them from a single thread. Only the
 * submitted tasks run concurrently, on the executor's threads.
 */
@NotThreadSafe
public interface AggregationTaskDispatcher {

   /**
    * Submits new {@link AggregationTask task} for execution.
    * <p> 
    * Each task will be executed by a thread belonging to an {@link java.util.concurrent.Executor}, whose size was provided
    * at {@link AggregationTaskDispatcher} construction.
    * <p>
    * This call will block until one of the execution threads becomes available (execution-backpressure).
    * <p>
    * The aggregation necessarily being of limited size, the {@code submit} method returns
    * {@code false} when the aggregation-size has been reached, signaling the caller must stop submitting new tasks (saturation-backpressure).
    */
   boolean submit(AggregationTask task);

   /**
    * Waits for all submitted tasks to complete.
    * <p>
    * This call will block until <strong>all</strong> threads belonging to the execution-executor have return to an idle state. 
    */
   AggregationResult waitForCompletion();
}
