/*
 * Bundles a direction with class and NBAR query settings for a QoS query, and the two settings
 * objects are never null after construction.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import com.melritix.lanet.commons.domain.device.InterfaceDirection;

public class QosQueryProperties {
	
	private final InterfaceDirection direction;
	private final QosClassQueryProperties classQueryProperties;
	private final QosNbarQueryProperties nbarQueryProperties;
	
	public QosQueryProperties(InterfaceDirection direction,
			QosClassQueryProperties classQueryProperties,
			QosNbarQueryProperties nbarQueryProperties) {
		this.direction = direction;
		// A null argument is replaced by a default-constructed settings object, so these getters
		// never return null; direction is stored as given and may be null.
		this.classQueryProperties = classQueryProperties != null ? classQueryProperties : new QosClassQueryProperties();
		this.nbarQueryProperties = nbarQueryProperties != null ? nbarQueryProperties : new QosNbarQueryProperties();
	}

	public QosNbarQueryProperties getNbarQueryProperties() {
		return nbarQueryProperties;
	}

	public QosClassQueryProperties getClassQueryProperties() {
		return classQueryProperties;
	}

	public InterfaceDirection getDirection() {
		return direction;
	}

}
