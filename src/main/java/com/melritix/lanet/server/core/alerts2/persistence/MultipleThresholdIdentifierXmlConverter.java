/*
 * Writes each threshold of an identifier config as one ThresholdXmlElement, in list order,
 * carrying its enabled flag, event property label, type, value and time-over minutes; reading back
 * is inherited unchanged.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Converter of {@link AlertIdentifierConfig} to {@link AlertIdentifierXmlElement} and back for alert identifiers
 * that can contain multiple thresholds.
 */
public class MultipleThresholdIdentifierXmlConverter extends AbstractAlertIdentifierXmlConverter {

    @Override
    List<ThresholdXmlElement<?>> getThresholdXmlElementList(AlertIdentifierConfig config) {
        List<ThresholdXmlElement<?>> thresholdXmlElements = config.getThresholds().stream()
                .map(labeledAlertThreshold -> {
                    return new ThresholdXmlElement<>(
                            labeledAlertThreshold.getEnabled(),
                            labeledAlertThreshold.getEventPropertyLabel(),
                            labeledAlertThreshold.getType(),
                            labeledAlertThreshold.getValue(),
                            labeledAlertThreshold.getTimeOverMinutes()
                    );
                })
                .collect(Collectors.toList());

        return thresholdXmlElements;
    }
}
