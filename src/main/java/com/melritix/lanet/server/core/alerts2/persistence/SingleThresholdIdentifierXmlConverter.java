/*
 * Builds the threshold XML for an identifier configuration from only its first threshold. That
 * threshold is read as a LabeledAlertThreshold; its type becomes the severity and its time-over
 * minutes are kept, while enabled, event property and value are left null.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;

import java.util.ArrayList;
import java.util.List;

public class SingleThresholdIdentifierXmlConverter extends AbstractAlertIdentifierXmlConverter {

	@Override
	List<ThresholdXmlElement<?>> getThresholdXmlElementList(AlertIdentifierConfig config) {
		ValidationUtils.checkNull(config);

		final List<ThresholdXmlElement<?>> thresholdXmlElements = new ArrayList<>();
		// get(0) throws on an empty threshold list, and the cast fails for any other threshold
		// type. Thresholds after the first are not written.
		final LabeledAlertThreshold<?> threshold = (LabeledAlertThreshold<?>) config.getThresholds().get(0);
		thresholdXmlElements.add(new ThresholdXmlElement<>(null, null, threshold.getType(), null, threshold.getTimeOverMinutes()));

		return thresholdXmlElements;
	}
}
