/*
 * Gives every flow set its flow version, the only member it declares.
 */
package com.melritix.lanet.server.core.tech.flow.data;

import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;

import net.jcip.annotations.Immutable;

/**
 * Interface representing a flow set.
 */
@Immutable
public interface Set {
	FlowVersion getFlowVersion();
}
