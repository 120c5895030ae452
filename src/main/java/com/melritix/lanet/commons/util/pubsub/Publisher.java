package com.melritix.lanet.commons.util.pubsub;

import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;

import java.util.List;

/**
 * Keeps model and view subscribers and hands each event to the subscribers of its kind. A
 * subscriber that is both kinds receives both kinds of events.
 */
public interface Publisher {

    /**
     * Adds the subscriber to the model subscribers, the view subscribers, or both, as its type
     * says. Adding a subscriber twice has no further effect.
     */
    void addSubscriber(Subscriber subscriber);

    void removeSubscriber(Subscriber subscriber);

    List<ModelSubscriber> getModelSubscribers();

    List<ViewSubscriber> getViewSubscribers();

    void updateModelSubscribers(ModelEvent event);

    void updateViewSubscribers(ViewEvent event);
}
