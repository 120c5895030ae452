package com.melritix.lanet.commons.util.pubsub.view;

import com.melritix.lanet.commons.util.pubsub.Subscriber;

/**
 * Receives the view events of the publishers it is added to.
 */
public interface ViewSubscriber extends Subscriber {

    void update(ViewEvent event);
}
