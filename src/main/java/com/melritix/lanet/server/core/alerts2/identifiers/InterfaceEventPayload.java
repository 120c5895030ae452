/*
 * Payload exposing the name of the interface an event concerns.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

public interface InterfaceEventPayload extends EventPayload {
	String getInterfaceName();
}
