package com.melritix.lanet.commons.util.pubsub;

/**
 * A request handed to a controller to run a command. Implementations add the command type and
 * its parameters.
 */
public interface CommandRequest {

    /**
     * @return the object on whose behalf the command is requested
     */
    Object getSource();
}
