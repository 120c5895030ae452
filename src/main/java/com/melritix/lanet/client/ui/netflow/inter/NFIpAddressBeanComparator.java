/*
 * Sorts beans by delegating to compareTo on their getIpAddress values, so the order follows that
 * type's natural ordering.
 */
package com.melritix.lanet.client.ui.netflow.inter;

import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;

import java.util.Comparator;

/**
 * Orders NFIpAddressBean objects by their IP address.
 * 
 */
public class NFIpAddressBeanComparator implements Comparator<NFIpAddressBean> {

	@Override
	public int compare(NFIpAddressBean o1, NFIpAddressBean o2) {
		return o1.getIpAddress().compareTo(o2.getIpAddress());
	}
}
