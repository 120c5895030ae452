package com.melritix.lanet.commons.util.pubsub;

/**
 * One unit of work a controller runs for a request.
 *
 * @param <R> the type of the result of execute
 */
public interface Command<R> {

    R execute();

    /**
     * Asks a running command to stop; a command that cannot be stopped says so in its own way.
     */
    void cancel();

    /**
     * @return the id that tells this run of the command from any other
     */
    CommandId getExecutionId();

    /**
     * @return whether the command runs off the caller's thread
     */
    boolean isBackgroundTask();
}
