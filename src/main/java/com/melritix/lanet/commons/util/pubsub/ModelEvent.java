package com.melritix.lanet.commons.util.pubsub;

/**
 * An event a publisher hands to its model subscribers.
 */
public interface ModelEvent {

    /**
     * @return the object the event came from; may be null
     */
    Object getSource();
}
