package com.melritix.lanet.commons.util.pubsub.view;

/**
 * An event a publisher hands to its view subscribers.
 */
public interface ViewEvent {

    /**
     * @return the object the event came from
     */
    Object getSource();
}
