package com.melritix.lanet.commons.util.pubsub;

/**
 * A model event that carries only its source, which may be null.
 */
public class BasicPublishedEvent implements ModelEvent {

    private final Object source;

    public BasicPublishedEvent(Object source) {
        this.source = source;
    }

    @Override
    public Object getSource() {
        return source;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[source=" + source + "]";
    }
}
