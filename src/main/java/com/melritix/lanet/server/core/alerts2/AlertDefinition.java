/*
 * Bundles what the alerting code needs about one alert identifier type: the release it appeared
 * in, its category, XML and JSON converters, a display formatter and two threshold flags. Every
 * field is final and there are no setters, so a definition cannot change after construction.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.main.ReleaseVersion;
import com.melritix.lanet.server.core.alerts2.formatters.AlertDisplayFormatter;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertCategory;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.json.AlertIdentifierJsonConverter;
import com.melritix.lanet.server.core.alerts2.persistence.AlertIdentifierXmlConverter;

public class AlertDefinition {
    private final ReleaseVersion releaseVersion;
    private final AlertCategory alertCategory;
    private final AlertIdentifierType type;
    /**
     * Reported by hasThreshold(); the constructor does not cross-check it against
     * supportsTimeBasedThresholds.
     */
    private final boolean hasThreshold;
    private final boolean supportsTimeBasedThresholds;
    private final AlertIdentifierXmlConverter xmlConverter;
    private final AlertIdentifierJsonConverter jsonConverter;
    private final AlertDisplayFormatter<?> displayFormatter;


    /**
     * The two booleans come in the order supportsTimeBasedThresholds, then hasThreshold, which is
     * the reverse of the field declarations; swapping them still compiles.
     */
    public AlertDefinition(ReleaseVersion releaseVersion, AlertIdentifierType type, AlertCategory alertCategory, AlertIdentifierXmlConverter xmlConverter, AlertIdentifierJsonConverter jsonConverter, AlertDisplayFormatter<?> displayFormatter, boolean supportsTimeBasedThresholds, boolean hasThreshold) {
        // Only the type, both converters and the display formatter go to the null check;
        // releaseVersion and alertCategory may be null, so callers of their getters should expect
        // that.
        ValidationUtils.checkAllNull(type, xmlConverter, jsonConverter, displayFormatter);
        this.releaseVersion = releaseVersion;
        this.type = type;
        this.alertCategory = alertCategory;
        this.xmlConverter = xmlConverter;
        this.jsonConverter = jsonConverter;
        this.displayFormatter = displayFormatter;
        this.supportsTimeBasedThresholds = supportsTimeBasedThresholds;
        this.hasThreshold = hasThreshold;
    }

    public ReleaseVersion getReleaseVersion() {
        return releaseVersion;
    }

    public AlertIdentifierType getType() {
        return type;
    }

    public AlertCategory getAlertCategory() {
        return alertCategory;
    }

    public AlertIdentifierXmlConverter getXmlConverter() {
        return xmlConverter;
    }

    public AlertIdentifierJsonConverter getJsonConverter() {
        return jsonConverter;
    }

    public AlertDisplayFormatter<?> getDisplayFormatter() {
        return displayFormatter;
    }

    public boolean isSupportsTimeBasedThresholds() {
        return supportsTimeBasedThresholds;
    }

    public boolean hasThreshold() {
        return hasThreshold;
    }
}
