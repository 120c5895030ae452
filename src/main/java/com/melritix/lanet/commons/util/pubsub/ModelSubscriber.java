package com.melritix.lanet.commons.util.pubsub;

/**
 * Receives the model events of the publishers it is added to.
 */
public interface ModelSubscriber extends Subscriber {

    void update(ModelEvent event);
}
