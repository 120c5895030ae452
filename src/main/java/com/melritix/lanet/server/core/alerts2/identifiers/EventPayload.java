/*
 * Marker interface for alert event payloads; it declares no methods and only extends Serializable.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import java.io.Serializable;

@SuppressWarnings("squid:S2094")
public interface EventPayload extends Serializable { }
