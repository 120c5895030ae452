/*
 * Converts alert identifiers whose configs carry a list of valued thresholds. extractThresholds
 * checks time-over minutes against the type's definition and then maps each threshold request one
 * to one, in order, choosing its severity from the request-wide value unless that value is
 * "MULTIPLE". buildAlertIdentifierConfigResponse passes the whole config and its definition to the
 * response.
 */
package com.melritix.lanet.server.core.alerts2.json;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.server.core.alerts2.AlertDefinition;
import com.melritix.lanet.server.core.alerts2.AlertDefinitionManager;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.rest.requests.alerting.AlertIdentifierConfigRequest;
import com.melritix.lanet.server.rest.requests.alerting.AlertIdentifierRequest;
import com.melritix.lanet.server.rest.requests.alerting.ThresholdIdentifierConfigRequest;
import com.melritix.lanet.server.rest.requests.alerting.ThresholdRequest;
import com.melritix.lanet.server.rest.responses.alerting.AlertIdentifierConfigResponse;
import com.melritix.lanet.server.rest.responses.alerting.ThresholdIdentifierConfigResponse;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ThresholdBasedAlertIdentifierJsonConverter extends AbstractAlertIdentifierJsonConverter {
    private static final Logger LOGGER = LogManager.getLogger();

    public ThresholdBasedAlertIdentifierJsonConverter(
            final NFDisplayFilterServerManager displayFilterServerManager,
            final AlertDefinitionManager alertDefinitionManager) {
        super(alertDefinitionManager, displayFilterServerManager);
    }

    @Override
    protected List<LabeledAlertThreshold<?>> extractThresholds(final AlertIdentifierRequest request) {
        // This cast relies on the request config being a ThresholdIdentifierConfigRequest, the
        // class getRequestClass reports.
        final ThresholdIdentifierConfigRequest configRequest = (ThresholdIdentifierConfigRequest) request.getConfig();
        final AlertDefinition definition = alertDefinitionManager.getDefinitionForType(request.getType());
        if (definition == null) {
            final String message = "Invalid alert type " + request.getType();
            LOGGER.warn(message);
            throw new IllegalArgumentException(message);
        }
        // Types without time-based thresholds accept only null or 0 minutes. For example, [null,
        // 0] passes, but a threshold with 5 rejects the whole request.
        if (!definition.isSupportsTimeBasedThresholds() && configRequest.getThresholds().stream().anyMatch(
                threshold -> threshold.getTimeOverMinutes() != null && threshold.getTimeOverMinutes() != 0)) {
            throw new IllegalArgumentException("Cannot set time over minutes for alert type " + request.getType());
        }
        final ImmutableListBuilder<LabeledAlertThreshold<?>> thresholds = new ImmutableListBuilder();
        final String severityString = request.getSeverity();
        DefaultAlertLabel severity = null;
        // "MULTIPLE" leaves severity null so that each threshold keeps its own; any other value,
        // such as A, overrides every threshold's severity with A.
        if (!severityString.equals("MULTIPLE")) {
            severity = DefaultAlertLabel.valueOf(severityString);
        }
        // An empty threshold list in the request yields an empty result here, with no error at
        // this point.
        for (final ThresholdRequest thresholdRequest : configRequest.getThresholds()) {
            thresholds.add(new LabeledAlertThreshold<>(thresholdRequest.getEnabled(),
                    thresholdRequest.getLabel(),
                    severity != null ? severity : thresholdRequest.getSeverity(),
                    thresholdRequest.getValue(),
                    thresholdRequest.getTimeOverMinutes()));
        }
        return thresholds.freeze();
    }

    @Override
    protected AlertIdentifierConfigResponse buildAlertIdentifierConfigResponse(final AlertIdentifierConfig config) {
        final AlertDefinition definition = alertDefinitionManager.getDefinitionForType(config.getAlertIdentifierType());
        if (definition == null) {
            final String message = "Invalid alert type " + config.getAlertIdentifierType();
            LOGGER.warn(message);
            throw new IllegalArgumentException(message);
        }
        // Unlike the no-threshold converter, this passes the whole config, so the response is not
        // limited to the first threshold.
        return new ThresholdIdentifierConfigResponse(
                config,
                definition,
                config.getAlertIdentifierFilterConfig());
    }

    @Override
    public Class<? extends AlertIdentifierConfigRequest> getRequestClass() {
        return ThresholdIdentifierConfigRequest.class;
    }
}
