package com.melritix.lanet.commons.util.pubsub;

/**
 * Common type of the parties a controller publishes to (model and view subscribers), so they can
 * be added to and removed from it alike.
 */
public interface Subscriber {
}
