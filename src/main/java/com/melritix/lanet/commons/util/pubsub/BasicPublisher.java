package com.melritix.lanet.commons.util.pubsub;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Publisher that delivers each event on the calling thread, to the subscribers in the order they
 * were added. Subscribers may add or remove subscribers while an event is delivered; that
 * delivery still goes to the subscribers present when it began.
 */
public class BasicPublisher implements Publisher {

    private final List<ModelSubscriber> modelSubscribers = new CopyOnWriteArrayList<>();
    private final List<ViewSubscriber> viewSubscribers = new CopyOnWriteArrayList<>();

    @Override
    public void addSubscriber(Subscriber subscriber) {
        ValidationUtils.checkNull(subscriber);
        if (subscriber instanceof ModelSubscriber && !modelSubscribers.contains(subscriber)) {
            modelSubscribers.add((ModelSubscriber) subscriber);
        }
        if (subscriber instanceof ViewSubscriber && !viewSubscribers.contains(subscriber)) {
            viewSubscribers.add((ViewSubscriber) subscriber);
        }
    }

    @Override
    public void removeSubscriber(Subscriber subscriber) {
        modelSubscribers.remove(subscriber);
        viewSubscribers.remove(subscriber);
    }

    /**
     * @return a copy; later changes to the subscribers do not show in it
     */
    @Override
    public List<ModelSubscriber> getModelSubscribers() {
        return new ArrayList<>(modelSubscribers);
    }

    /**
     * @return a copy; later changes to the subscribers do not show in it
     */
    @Override
    public List<ViewSubscriber> getViewSubscribers() {
        return new ArrayList<>(viewSubscribers);
    }

    @Override
    public void updateModelSubscribers(ModelEvent event) {
        for (ModelSubscriber subscriber : modelSubscribers) {
            subscriber.update(event);
        }
    }

    @Override
    public void updateViewSubscribers(ViewEvent event) {
        for (ViewSubscriber subscriber : viewSubscribers) {
            subscriber.update(event);
        }
    }
}
