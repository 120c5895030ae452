package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.identifiers.EventPayload;

import java.util.Collections;
import java.util.Map;

/**
 * Class managing all different {@link AlertDisplayFormatter} passed to the constructor.
 */
public class AlertDisplayFormatterManager {

    // The alertDisplayFormatterMap map thread safety is enforced through CollectionUtils.toImmutableMap().
    private final Map<AlertIdentifierType, AlertDisplayFormatter<?>> alertDisplayFormatterMap;

    /**
     * The default alert display formatter, used if no formatter is registered for the specified alert
     * identifier type. It returns a description naming the alert type and showing the origin event.
     */
    private final AlertDisplayFormatter<?> DEFAULT_DISPLAY_FORMATTER = alertDto -> {
        // Uses only getType and getOriginEvent, never the payload type, which is why it can stand
        // in for any T.
        final AlertDisplayFormatter.AlertDisplayFieldListBuilder builder = new AlertDisplayFormatter.AlertDisplayFieldListBuilder();
        builder.add("Event", alertDto.getOriginEvent().toString());
        // For an alert of type X, the title is X and the summary is "An unhandled alert of type X
        // was received.", with no source or link fields.
        return new AlertDisplayFormatter.AlertDescription(
                alertDto.getType().toString(),
                "An unhandled alert of type " + alertDto.getType().toString() + " was received.",
                builder.freeze(),
                Collections.emptyList(),
                Collections.emptyList());
    };

    /**
     * Each type must map to a formatter for that type's own payload, because
     * createAlertDescription casts the formatter unchecked.
     */
    public AlertDisplayFormatterManager(final Map<AlertIdentifierType, AlertDisplayFormatter<?>> alertDisplayFormatterMap) {
        ValidationUtils.checkNull(alertDisplayFormatterMap);
        this.alertDisplayFormatterMap = CollectionUtils.toImmutableMap(alertDisplayFormatterMap);
    }

    /**
     * Find the appropriate display formatter for the alert type, and invokes
     * createAlertDescription() on the selected formatter.
     *
     * @param alert the alert to format
     * @param <T>   the payload of the alert
     * @return the created alert description
     */
    @SuppressWarnings(value = "unchecked")
    public <T extends EventPayload> AlertDisplayFormatter.AlertDescription createAlertDescription(final AlertDto<T> alert) {
        final AlertIdentifierType type = alert.getType();
        // Erasure means this cast is never verified at runtime; a formatter registered under the
        // wrong type fails only when it reads the payload. Types with no entry get the default
        // formatter.
        final AlertDisplayFormatter<T> displayFormatter = (AlertDisplayFormatter<T>) alertDisplayFormatterMap.getOrDefault(type,
                DEFAULT_DISPLAY_FORMATTER);

        return displayFormatter.createAlertDescription(alert);
    }
}
