/*
 * Converts alert identifiers whose definitions carry no threshold values, so a stored config holds
 * exactly one threshold carrying only severity and, optionally, enabled and time-over minutes.
 * extractThresholds checks the request against the type's definition and builds that single
 * threshold. buildAlertIdentifierConfigResponse reports the definition together with that
 * threshold's time-over minutes.
 */
package com.melritix.lanet.server.core.alerts2.json;

import com.melritix.lanet.netflow.filters.display.NFDisplayFilterServerManager;
import com.melritix.lanet.server.core.alerts2.AlertDefinition;
import com.melritix.lanet.server.core.alerts2.AlertDefinitionManager;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.LabeledAlertThreshold;
import com.melritix.lanet.server.rest.requests.alerting.AlertIdentifierConfigRequest;
import com.melritix.lanet.server.rest.requests.alerting.AlertIdentifierRequest;
import com.melritix.lanet.server.rest.requests.alerting.NoThresholdIdentifierConfigRequest;
import com.melritix.lanet.server.rest.requests.alerting.ThresholdRequest;
import com.melritix.lanet.server.rest.responses.alerting.AlertIdentifierConfigResponse;
import com.melritix.lanet.server.rest.responses.alerting.NoThresholdAlertIdentifierConfigResponse;

import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NoThresholdAlertIdentifierJsonConverter extends AbstractAlertIdentifierJsonConverter {
    private static final Logger LOGGER = LogManager.getLogger();

    public NoThresholdAlertIdentifierJsonConverter(
            final NFDisplayFilterServerManager displayFilterServerManager,
            final AlertDefinitionManager alertDefinitionManager) {
        super(alertDefinitionManager, displayFilterServerManager);
    }

    @Override
    protected List<LabeledAlertThreshold<?>> extractThresholds(final AlertIdentifierRequest request) {
        // This cast relies on the request config being a NoThresholdIdentifierConfigRequest, the
        // class getRequestClass reports.
        final NoThresholdIdentifierConfigRequest configRequest = (NoThresholdIdentifierConfigRequest) request.getConfig();
        final AlertDefinition definition = alertDefinitionManager.getDefinitionForType(request.getType());
        if (definition == null) {
            final String message = "Invalid alert type " + request.getType();
            LOGGER.warn(message);
            throw new IllegalArgumentException(message);
        }
        final int numberOfThresholdsInConfig = configRequest.getThresholds().size();
        // The severity is parsed before the thresholds are counted, so an unknown severity fails
        // first; "MULTIPLE" gets no special handling here.
        final DefaultAlertLabel severity = DefaultAlertLabel.valueOf(request.getSeverity());
        // With no thresholds in the request, a placeholder threshold carrying only the severity is
        // stored, so the base class never sees an empty list.
        if (numberOfThresholdsInConfig == 0) {
            return Collections.singletonList(new LabeledAlertThreshold<>(null, null, severity, null, null));
        }
        if (!definition.isSupportsTimeBasedThresholds()) {
            throw new IllegalArgumentException("No threshold are allowed for alert type " + request.getType());
        }
        // Only one threshold with neither value nor label is accepted. For example,
        // {timeOverMinutes 10} gives one threshold holding its enabled flag, the severity and 10,
        // while two thresholds, or one with a value, fall through to the exception below.
        if (numberOfThresholdsInConfig == 1) {
            final ThresholdRequest threshold = configRequest.getThresholds().get(0);
            if (threshold.getValue() == null && threshold.getLabel() == null) {
                return Collections.singletonList(new LabeledAlertThreshold<>(
                        threshold.getEnabled(),
                        null,
                        severity,
                        null,
                        threshold.getTimeOverMinutes()));
            }
        }
        throw new IllegalArgumentException("Illegal change to threshold. Threshold cannot have value or label for alert type " + request.getType());
    }

    @Override
    protected AlertIdentifierConfigResponse buildAlertIdentifierConfigResponse(final AlertIdentifierConfig config) {
        final AlertDefinition definition = alertDefinitionManager.getDefinitionForType(config.getAlertIdentifierType());
        if (definition == null) {
            final String message = "Invalid alert type " + config.getAlertIdentifierType();
            LOGGER.warn(message);
            throw new IllegalArgumentException(message);
        }
        // get(0) is safe here because the base class rejects empty thresholds before calling this.
        return new NoThresholdAlertIdentifierConfigResponse(
                definition,
                config.getThresholds().get(0).getTimeOverMinutes(),
                config.getAlertIdentifierFilterConfig());
    }

    @Override
    public Class<? extends AlertIdentifierConfigRequest> getRequestClass() {
        return NoThresholdIdentifierConfigRequest.class;
    }

}
