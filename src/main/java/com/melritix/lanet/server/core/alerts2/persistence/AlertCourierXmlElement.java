/*
 * JAXB element for one alert courier, holding its id as a string, its type, its options and its
 * enabled flag. The config constructor flattens an AlertCourierConfig for writing. After reading,
 * createCourierConfig rebuilds the config and parses the id back into a UUID.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierConfig;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierConfigOptions;
import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierType;

import java.util.Objects;
import java.util.UUID;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement
@XmlType(propOrder = {"enabled", "courierId", "courierType", "courierOptions"})
@XmlAccessorType(XmlAccessType.FIELD)
public class AlertCourierXmlElement {

    @XmlElement(name = "courierId", required = true)
    private String courierId;

    @XmlElement(name = "courierType", required = true)
    private AlertCourierType courierType;

    // Options go through AlertCourierOptionsXmlAdapter, which picks the element subclass by type;
    // null options produce no element.
    @XmlJavaTypeAdapter(AlertCourierOptionsXmlAdapter.class)
    private AlertCourierConfigOptions courierOptions;

    // The field starts as true, so a file that lacks the enabled element is read as enabled.
    @XmlElement(name = "enabled", defaultValue = "true", required = true)
    private boolean enabled = true;

    public AlertCourierXmlElement() {
        // for xml binding
    }

    public AlertCourierXmlElement(AlertCourierConfig config) {
        ValidationUtils.checkNull(config);
        this.courierId = config.getId().toString();
        this.courierType = config.getType();
        this.courierOptions = config.getCourierOptions();
        this.enabled = config.isEnabled();
    }

    public AlertCourierConfig createCourierConfig() {
        // A malformed courierId makes UUID.fromString throw IllegalArgumentException, and a null
        // one throws NullPointerException.
        UUID id = UUID.fromString(courierId);
        return new AlertCourierConfig(id, courierType, courierOptions, enabled);
    }

    public String getCourierId() {
        return courierId;
    }

    public void setCourierId(String courierId) {
        this.courierId = courierId;
    }

    public AlertCourierType getCourierType() {
        return courierType;
    }

    public void setCourierType(AlertCourierType courierType) {
        this.courierType = courierType;
    }

    public AlertCourierConfigOptions getCourierOptions() {
        return courierOptions;
    }

    public void setCourierOptions(AlertCourierConfigOptions courierOptions) {
        this.courierOptions = courierOptions;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlertCourierXmlElement that = (AlertCourierXmlElement) o;
        // enabled is compared through Objects.equals, which boxes the two primitive booleans.
        return Objects.equals(courierId, that.courierId) &&
            Objects.equals(courierType, that.courierType) &&
            Objects.equals(courierOptions, that.courierOptions) &&
            Objects.equals(enabled, that.enabled);
    }

    @Override
    public int hashCode() {
        return Objects.hash(courierId, courierType, courierOptions, enabled);
    }
}
