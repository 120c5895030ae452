/*
 * Serializes an alert payload into a JSON webhook body with the OBJECT_MAPPER inherited from
 * WebhookMessageTranslator; the recipient plays no part in the body.
 */
package com.melritix.lanet.server.core.notifications;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.melritix.lanet.server.rest.responses.alerting.AlertResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AlertWebhookMessageTranslator extends WebhookMessageTranslator {

    private final static Logger LOGGER = LogManager.getLogger();

    public AlertWebhookMessageTranslator() {
        super(NotificationKeyType.ALERTING);
    }

    @Override
    public String parseBodyFromPayload(Recipient recipient, Object payload) {
        // Stays null for any payload that isn't an AlertResponse, including null, and also when
        // serialization fails, after the warning is logged.
        String alertResponseJsonString = null;
        if (payload instanceof AlertResponse) {
            AlertResponse alertResponse = (AlertResponse) payload;
            try {
                alertResponseJsonString = OBJECT_MAPPER.writeValueAsString(alertResponse);
            } catch (JsonProcessingException e) {
                LOGGER.warn("Failed to write json from AlertResponse", e);
            }
        }
        return alertResponseJsonString;
    }
}
