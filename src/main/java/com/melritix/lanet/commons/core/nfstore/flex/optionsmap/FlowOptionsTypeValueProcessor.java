/*
 * Serializable contract that turns one NetFlow entry into the value an options type records.
 */
package com.melritix.lanet.commons.core.nfstore.flex.optionsmap;

import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;

import java.io.Serializable;

public interface FlowOptionsTypeValueProcessor<T> extends Serializable {
	public T getValue(NetFlowEntry entry);
}
