/*
 * Serializable contract for events that expose a QueryKey through getQueryKey.
 */
package com.melritix.lanet.commons.remote.dto;

import com.melritix.lanet.commons.core.qos.QueryKey;

import java.io.Serializable;

public interface QueryKeyDataEvent extends Serializable{

	public QueryKey getQueryKey();
	
}
