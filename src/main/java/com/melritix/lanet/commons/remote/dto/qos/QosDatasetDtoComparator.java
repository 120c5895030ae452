/*
 * Orders datasets by ascending current value through Double.compare. It falls back to name order
 * when either current is null or the two currents are equal.
 */
package com.melritix.lanet.commons.remote.dto.qos;

import java.util.Comparator;

public class QosDatasetDtoComparator implements Comparator<QosDatasetDto> {

	@Override
	public int compare(QosDatasetDto o1, QosDatasetDto o2) {
		if ((null == o1.getCurrent()) || (null == o2.getCurrent())) {
			return o1.getName().compareTo(o2.getName());
		}
		
		int dValue = Double.compare(o1.getCurrent().doubleValue(), o2.getCurrent().doubleValue());
		
		if (dValue == 0) {
			return o1.getName().compareTo(o2.getName());
		}
		
		return dValue;
	}
}
