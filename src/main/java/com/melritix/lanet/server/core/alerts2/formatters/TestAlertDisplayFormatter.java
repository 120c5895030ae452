/*
 * Formats a test alert so that its key and value appear both as two display fields and quoted
 * inside the summary sentence, with no source fields.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.identifiers.TestEventGenerator;

import java.util.Collections;

public class TestAlertDisplayFormatter implements AlertDisplayFormatter<TestEventGenerator.TestEventPayload> {
    private static final String ALERT_TITLE = "Test Alert";

    @Override
    public AlertDescription createAlertDescription(AlertDto<TestEventGenerator.TestEventPayload> alert) {
        ValidationUtils.checkNull(alert);
        TestEventGenerator.TestEventPayload payload = alert.getOriginEvent().getPayload();

        AlertDisplayFieldListBuilder builder = new AlertDisplayFieldListBuilder();
        builder.add("Key", payload.getKey());
        builder.add("Value", payload.getValue());

        return new AlertDescription(
                ALERT_TITLE,
                generateSummary(alert),
                builder.freeze(),
                Collections.emptyList(),
                Collections.emptyList());
    }

    private String generateSummary(AlertDto<TestEventGenerator.TestEventPayload> alert) {
        ValidationUtils.checkNull(alert);
        TestEventGenerator.TestEventPayload payload = alert.getOriginEvent().getPayload();

        // With key "k" and value "1" the summary reads "A test alert was received with key 'k' and
        // value '1'.", and a null key or value shows as the text "null" because of string
        // concatenation.
        return "A test alert was received with key '" + payload.getKey() + "' and value '" + payload.getValue() + "'.";
    }

}
