/*
 * Creates an EventGenerator, with wildcard input and payload types, from a single alert identifier
 * config.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;

public interface EventGeneratorFactory {

    EventGenerator<?, ?> createEventGenerator(final AlertIdentifierConfig alertIdentifierConfig);
}
