/*
 * Describes a Queueing configuration as a short string. Class-based and fair queueing show their
 * queue depth with its unit, and priority queueing shows its rate as a percent or in Kbps. A
 * missing depth or rate gives an empty string, and a non-Queueing value is shown by its toString.
 * Other queueing types and unknown units throw IllegalArgumentException.
 */
package com.melritix.lanet.commons.core.formatter;

import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FairQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QueueLimit;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;

import java.util.Locale;

public class QueueingDisplayFormatter implements DisplayFormatter {

	/**
	 * A depth of exactly 1 gets a hand-written singular label such as "1 Packet". Any other depth
	 * is joined with the unit's display name.
	 */
	private String getUnitString(final QueueLimit queueDepth) {
		if (queueDepth.getValue() == 1) {
			switch (queueDepth.getUnit()) {
			case PACKETS:
				return queueDepth.getValue() + " Packet";
			case BYTES:
				return queueDepth.getValue() + " Byte";
			case MS:
				return queueDepth.getValue() + " ms";
			default:
				throw new IllegalArgumentException("Invalid unit: " + queueDepth.getUnit().getDisplayName());
			}
		} else {
			return queueDepth.getValue() + " " + queueDepth.getUnit().getDisplayName();
		}
	}

	@Override
	public String getDisplayString(final Object value, final Locale locale) {
		if (!(value instanceof Queueing)) {
			return value.toString();
		}

		Queueing q = (Queueing) value;

		// The type flags choose the cast, so each flag must match the concrete class or a
		// ClassCastException follows.
		if (q.isClassBasedQueueing()) {
			ClassBasedQueueing queueing = (ClassBasedQueueing) value;
			if (queueing.getQueueDepth() == null) {
				return "";
			} else {
				return getUnitString(queueing.getQueueDepth());
			}
		} else if (q.isPriorityQueueing()) {
			PriorityQueueing queueing = (PriorityQueueing) value;
			if (queueing.getRate() == null) {
				return "";
			} else {
				// Only PERCENT and KBPS have labels here; any other rate unit throws.
				switch (queueing.getRateUnit()) {
				case PERCENT:
					return queueing.getRate() + "%";
				case KBPS:
					return queueing.getRate() + " Kbps";
				default:
					throw new IllegalArgumentException("Invalid unit: " + queueing.getRateUnit().getDisplayName());
				}
			}
		} else if (q.isFairQueueing()) {
			FairQueueing queueing = (FairQueueing) value;
			if (queueing.getQueueDepth() == null) {
				return "";
			} else {
				return getUnitString(queueing.getQueueDepth());
			}
		} else {
			throw new IllegalArgumentException("Unsupported queueing type: " + q.getType().getDisplayName());
		}
	}

}
