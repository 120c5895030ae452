/*
 * Reads thresholds from XML for identifiers in which every threshold must name an event property;
 * writing is inherited from the multiple-threshold converter.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;

import java.util.List;
import java.util.stream.Collectors;

public class NamedThresholdIdentifierXmlConverter extends MultipleThresholdIdentifierXmlConverter {

    @Override
    protected List<LabeledAlertThreshold<?>> getLabeledAlertThresholdsFromXml(AlertIdentifierXmlElement element) {
        List<ThresholdXmlElement<?>> thresholdElementList = element.getThresholdElementList();
        return thresholdElementList.stream().<LabeledAlertThreshold<?>>map(thresholdXmlElement -> {
            // One unlabeled threshold aborts the whole conversion with IllegalArgumentException,
            // not just that entry.
            if (thresholdXmlElement.getForEventProperty() == null) {
                throw new IllegalArgumentException("Expected each threshold to contain an event property");
            }
            // The stored value must be a Number; any other type fails this cast with
            // ClassCastException.
            return new LabeledAlertThreshold<>(
                    thresholdXmlElement.isEnabled(),
                    thresholdXmlElement.getForEventProperty(),
                    thresholdXmlElement.getSeverity(),
                    (Number) thresholdXmlElement.getValue(),
                    thresholdXmlElement.getTimeOverMinutes()
            );
        }).collect(Collectors.toList());

    }

}
