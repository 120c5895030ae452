/*
 * Holds the five identifying strings shared by immutable QoS nodes: a name plus object, config,
 * policy and parent indexes. Subclass constructors set them once and getters expose them. The
 * fields are final but protected, so subclasses can read them directly, as their equality checks
 * do.
 */
package com.melritix.lanet.commons.monitormodel;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Immutable base class for describing QoS nodes.
 */
@Immutable
public abstract class ImmutableGenericQosNode implements Serializable {

	protected final String name;
	protected final String objectIndex;
	protected final String configIndex;
	protected final String policyIndex;
	protected final String parentIndex;

	protected ImmutableGenericQosNode (String name,
		String objectIndex,
		String configIndex,
		String policyIndex,
		String parentIndex
	) {
		this.name = name;
		this.objectIndex = objectIndex;
		this.configIndex = configIndex;
		this.policyIndex = policyIndex;
		this.parentIndex = parentIndex;
	}

	public String getName () {
		return name;
	}

	public String getObjectIndex () {
		return objectIndex;
	}

	public String getConfigIndex () {
		return configIndex;
	}

	public String getPolicyIndex () {
		return policyIndex;
	}

	public String getParentIndex () {
		return parentIndex;
	}

	@Override
	public String toString () {
		// The text includes only the runtime class's simple name, the name, the object index and
		// the config index; the policy and parent indexes are left out.
		return getClass().getSimpleName() + " Name: " + getName() + " ObjectIdx: " + getObjectIndex() + " ConfigIdx: " + getConfigIndex();
	}
}
