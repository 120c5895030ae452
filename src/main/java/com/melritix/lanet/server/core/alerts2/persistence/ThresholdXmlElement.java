/*
 * JAXB element for one alert threshold: an enabled flag, an event property, a severity label, a
 * value of generic type, and a time-over period in minutes, written in that order. Converters fill
 * only the fields their identifier needs and leave the rest null. JAXB writes no element for a
 * null field. equals and hashCode cover all five fields, so two elements built from the same
 * settings compare equal.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB requires propOrder to name every mapped field, so any new field must also be added here.
 */
@XmlType(propOrder = {"enabled", "forEventProperty", "severity", "value", "timeOverMinutes"})
@XmlAccessorType(value = XmlAccessType.FIELD)
public class ThresholdXmlElement<T> {

    private Boolean enabled;
    private String forEventProperty;
    private DefaultAlertLabel severity;
    private T value;
    private Integer timeOverMinutes;

    public ThresholdXmlElement() {
    }

    // Only severity is required. The single-threshold converter, for example, passes null for
    // enabled, forEventProperty and value.
    public ThresholdXmlElement(Boolean enabled, String forEventProperty, DefaultAlertLabel severity, T value, Integer timeOverMinutes) {
        ValidationUtils.checkNull(severity);

        this.enabled = enabled;
        this.forEventProperty = forEventProperty;
        this.severity = severity;
        this.value = value;
        this.timeOverMinutes = timeOverMinutes;
    }

    // Returns a Boolean that may be null, so unboxing it straight to boolean throws
    // NullPointerException.
    public Boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public DefaultAlertLabel getSeverity() {
        return severity;
    }

    public void setSeverity(DefaultAlertLabel severity) {
        this.severity = severity;
    }

    public String getForEventProperty() {
        return forEventProperty;
    }

    public void setForEventProperty(String forEventProperty) {
        this.forEventProperty = forEventProperty;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    public Integer getTimeOverMinutes() {
        return timeOverMinutes;
    }

    public void setTimeOverMinutes(Integer timeOverMinutes) {
        this.timeOverMinutes = timeOverMinutes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means an instance of a subclass never equals a plain
        // ThresholdXmlElement.
        if (o == null || getClass() != o.getClass()) return false;
        ThresholdXmlElement<?> that = (ThresholdXmlElement<?>) o;
        // Severity is compared by reference. The other fields use Objects.equals, which treats two
        // nulls as equal, so an unset field matches an unset field.
        return Objects.equals(enabled, that.enabled) &&
                Objects.equals(forEventProperty, that.forEventProperty) &&
                severity == that.severity &&
                Objects.equals(value, that.value) &&
                Objects.equals(timeOverMinutes, that.timeOverMinutes);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields equals compares, so equal elements always hash alike.
        return Objects.hash(enabled, forEventProperty, severity, value, timeOverMinutes);
    }
}
