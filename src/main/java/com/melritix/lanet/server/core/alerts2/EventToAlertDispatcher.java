package com.melritix.lanet.server.core.alerts2;

import com.melritix.lanet.server.core.alerts2.identifiers.EventGenerator;

/**
 * A service to which the AlertEvents from one or more alerting {@link EventGenerator generators} can be forwarded.
 *
 * Registered generators should immediately pass along any events it receives until it is gone
 */
public interface EventToAlertDispatcher {

    /**
     * Associates the given generator with the given Alerting Identifier and registers any required listeners so it
     * begins receiving and processing events.
     *
     * @param config the Alert Identifier config that generated {@code generator}
     * @param generator the EventGenerator generated from {@code config}
     */
    void registerEventGenerator(final AlertIdentifierConfig config, final EventGenerator<?, ?> generator);

    /**
     * Removes the given config's generator and its mapping from this dispatcher and deregisters all listeners and
     * associated resources from it
     *
     * @param config the Alert Identifier config whose generator mapping will be removed
     * @return the event generator that was removed from this dispatcher
     */
    EventGenerator<?, ?> deregisterEventGenerator(final AlertIdentifierConfig config);

    /**
     * Removes all registered generators from this dispatcher
     */
    void clear();

    /**
     * Shuts the dispatcher down. Implementers should ensure that all alert events are processed completely before the
     * dispatcher is fully shut down
     */
    void shutdown();
}
