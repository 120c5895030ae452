package com.melritix.lanet.commons.util.pubsub;

/**
 * Runs requests as commands and publishes what the commands produce.
 *
 * @param <T> the request type
 * @param <R> the result type of a synchronous run
 */
public interface Controller<T, R> extends Publisher {

    /**
     * Starts the command for the request and returns without waiting for it.
     *
     * @return the id of the started run
     */
    CommandId executeAsync(T request);

    /**
     * Runs the command for the request on the caller's thread.
     */
    R executeSync(T request);
}
