/*
 * Holds one alert identifier in the shape JAXB reads from and writes to the alert configuration
 * XML, with one such element per identifier. Field access is used, so JAXB binds the private
 * fields directly and the getters and setters serve Java callers. Per-type converters build these
 * objects from identifier configs when saving and turn them back into configs when loading, as
 * AlertingConfigurationPersistenceUtils shows. equals, hashCode and toString each cover all
 * fifteen fields, so an element loaded from XML can be compared with one built in code.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierFilterConfig;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;

import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * propOrder fixes the order of child elements in the written XML, and JAXB requires it to name
 * every bound field, so a new field must be added here too or the context cannot be built. Entries
 * are field names, which is why alertIdentifierFilterConfig is listed here even though its element
 * is called alertFilterConfig.
 */
@XmlType(propOrder = {
    "identifierId",
    "name",
    "alertIdentifierType",
    "defaultThresholdValue",
    "coolDownMinutes",
    "thresholdElementList",
    "couriers",
    "enabled",
    "useDefaultSharingConfig",
    "rank",
    "instanceName",
    "filter",
    "customOidId",
    "sdwanAlarmType",
    "alertIdentifierFilterConfig"
})
@XmlAccessorType(XmlAccessType.FIELD)
public class AlertIdentifierXmlElement {

    @XmlElement(name = "identifierId")
    private String identifierId;

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "alertIdentifierType")
    private AlertIdentifierType alertIdentifierType;

    // Number is abstract, so NumberXmlAdapter stands between this field and its XML text in both
    // directions.
    @XmlJavaTypeAdapter(NumberXmlAdapter.class)
    @XmlElement(name = "defaultThresholdValue")
    private Number defaultThresholdValue;

    // Written as a thresholdElements wrapper holding one thresholdElement per entry; required only
    // marks the wrapper as mandatory in a generated schema.
    @XmlElementWrapper(name = "thresholdElements", required = true)
    @XmlElement(name = "thresholdElement")
    private List<ThresholdXmlElement<?>> thresholdElementList;

    // Bound to the element name alertFilterConfig rather than the field name, so XML files must
    // use that name.
    @XmlElement(name = "alertFilterConfig")
    private AlertIdentifierFilterConfig alertIdentifierFilterConfig;

    // Courier references are written as courierId strings inside a couriers wrapper; on load, ids
    // in the resulting config that match no loaded courier are removed by
    // AlertingConfigurationPersistence.
    @XmlElementWrapper(name = "couriers")
    @XmlElement(name = "courierId")
    private List<String> couriers;

    // Primitive, so a file without this element reads back as false.
    @XmlElement(name = "enabled")
    private boolean enabled;

    // Boxed, so it stays null when the element is absent from the file.
    @XmlElement(name = "useDefaultSharingConfig")
    private Boolean useDefaultSharingConfig;

    // Kept non-null by the constructor and setter checks, but a file read without a rank element
    // still leaves it null because JAXB sets fields directly.
    @XmlElement(name = "rank")
    private Integer rank;

    @XmlElement(name = "instanceName")
    private String instanceName;

    // Has no fixed element name: @XmlAnyElement lets the filter fill its place in propOrder as an
    // arbitrary element.
    @XmlAnyElement
    private ResolvedNFDisplayFilter filter;

    @XmlElement(name = "customOidId")
    private String customOidId;

    @XmlElement(name = "coolDownMinutes")
    private Integer coolDownMinutes;

    @XmlElement(name = "sdwanAlarmType")
    private String sdwanAlarmType;

    // JAXB creates instances through this constructor when reading and then fills the fields
    // directly; every field starts null, or false for enabled.
    public AlertIdentifierXmlElement() {

    }

    // identifierId, rank, alertIdentifierType and thresholdElementList go through checkNull; no
    // other argument is checked. The argument order does not follow propOrder, for instance
    // defaultThresholdValue and coolDownMinutes come after sdwanAlarmType, so callers must match
    // this signature rather than the XML order.
    public AlertIdentifierXmlElement(String identifierId, String name, AlertIdentifierType alertIdentifierType,
                                     List<ThresholdXmlElement<?>> thresholdElementList, List<String> couriers,
                                     boolean enabled, Boolean useDefaultSharingConfig, Integer rank, String instanceName,
                                     ResolvedNFDisplayFilter filter, String customOidId, String sdwanAlarmType,
                                     Number defaultThresholdValue, Integer coolDownMinutes,
                                     AlertIdentifierFilterConfig alertIdentifierFilterConfig) {
        ValidationUtils.checkNull(identifierId);
        ValidationUtils.checkNull(rank);
        ValidationUtils.checkNull(alertIdentifierType);
        ValidationUtils.checkNull(thresholdElementList);
        this.identifierId = identifierId;
        this.name = name;
        this.alertIdentifierType = alertIdentifierType;
        this.thresholdElementList = thresholdElementList;
        this.couriers = couriers;
        this.enabled = enabled;
        this.useDefaultSharingConfig = useDefaultSharingConfig;
        this.rank = rank;
        this.instanceName = instanceName;
        this.filter = filter;
        this.customOidId = customOidId;
        this.sdwanAlarmType = sdwanAlarmType;
        this.defaultThresholdValue = defaultThresholdValue;
        this.coolDownMinutes = coolDownMinutes;
        this.alertIdentifierFilterConfig = alertIdentifierFilterConfig;
    }

    public String getIdentifierId() {
        return this.identifierId;
    }

    public void setIdentifierId(String identifierId) {
        this.identifierId = identifierId;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AlertIdentifierType getAlertIdentifierType() {
        return alertIdentifierType;
    }

    public void setAlertIdentifierType(AlertIdentifierType alertIdentifierType) {
        this.alertIdentifierType = alertIdentifierType;
    }

    public List<ThresholdXmlElement<?>> getThresholdElementList() {
        return this.thresholdElementList;
    }

    public void setThresholdElementList(List<ThresholdXmlElement<?>> thresholdElementList) {
        this.thresholdElementList = thresholdElementList;
    }

    public List<String> getCouriers() {
        return this.couriers;
    }

    public void setCouriers(List<String> couriers) {
        this.couriers = couriers;
    }

    public boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public Integer getRank() {
        return this.rank;
    }

    public void setRank(Integer rank) {
        // Applies the same check on rank as the constructor.
        ValidationUtils.checkNull(rank);
        this.rank = rank;
    }

    public String getInstanceName() {
        return this.instanceName;
    }

    public void setInstanceName(String instanceName) {
        this.instanceName = instanceName;
    }

    public ResolvedNFDisplayFilter getFilter() {
        return this.filter;
    }

    public void setFilter(ResolvedNFDisplayFilter filter) {
        this.filter = filter;
    }

    public String getCustomOidId() {
        return this.customOidId;
    }

    public void setCustomOidId(String customOidId) {
        this.customOidId = customOidId;
    }

    public String getSdwanAlarmType() {
        return this.sdwanAlarmType;
    }

    public void setSdwanAlarmType(String sdwanAlarmType) {
        this.sdwanAlarmType = sdwanAlarmType;
    }

    public Number getDefaultThresholdValue() {
        return this.defaultThresholdValue;
    }

    // Takes an int, which is boxed to Integer and stored as the Number; other Number kinds can
    // only come from the constructor or from reading XML.
    public void setDefaultThresholdValue(int defaultThresholdValue) {
        this.defaultThresholdValue = defaultThresholdValue;
    }

    public Integer getCoolDownMinutes() {
        return coolDownMinutes;
    }

    public void setCoolDownMinutes(Integer coolDownMinutes) {
        this.coolDownMinutes = coolDownMinutes;
    }

    public AlertIdentifierFilterConfig getAlertIdentifierFilterConfig() {
        return alertIdentifierFilterConfig;
    }

    public Boolean getUseDefaultSharingConfig() {
        return useDefaultSharingConfig;
    }

    public void setAlertIdentifierFilterConfig(AlertIdentifierFilterConfig alertIdentifierFilterConfig) {
        this.alertIdentifierFilterConfig = alertIdentifierFilterConfig;
    }

    // Elements are equal only if they have the same runtime class and all fifteen fields match, so
    // a subclass instance never equals a plain one.
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlertIdentifierXmlElement that = (AlertIdentifierXmlElement) o;
        return enabled == that.enabled &&
            Objects.equals(identifierId, that.identifierId) &&
            Objects.equals(name, that.name) &&
            alertIdentifierType == that.alertIdentifierType &&
            Objects.equals(defaultThresholdValue, that.defaultThresholdValue) &&
            Objects.equals(thresholdElementList, that.thresholdElementList) &&
            Objects.equals(couriers, that.couriers) &&
            Objects.equals(filter, that.filter) &&
            Objects.equals(customOidId, that.customOidId) &&
            Objects.equals(sdwanAlarmType, that.sdwanAlarmType) &&
            Objects.equals(coolDownMinutes, that.coolDownMinutes) &&
            Objects.equals(rank, that.rank) &&
            Objects.equals(instanceName, that.instanceName) &&
            Objects.equals(alertIdentifierFilterConfig, that.alertIdentifierFilterConfig) &&
            useDefaultSharingConfig == that.useDefaultSharingConfig;
    }

    // Hashes the same fifteen fields that equals compares, so elements that compare equal hash
    // alike.
    @Override
    public int hashCode() {
        return Objects.hash(
            identifierId,
            name,
            alertIdentifierType,
            defaultThresholdValue,
            thresholdElementList,
            couriers,
            enabled,
            useDefaultSharingConfig,
            filter,
            customOidId,
            sdwanAlarmType,
            coolDownMinutes,
            rank,
            instanceName,
            alertIdentifierFilterConfig
        );
    }

    @Override
    public String toString() {
        // Renders every field for logs; the threshold list, couriers and filter appear through
        // their own toString.
        return "AlertIdentifierXmlElement{" +
                "identifierId='" + identifierId + '\'' +
                ", name='" + name + '\'' +
                ", alertIdentifierType=" + alertIdentifierType +
                ", defaultThresholdValue=" + defaultThresholdValue +
                ", thresholdElementList=" + thresholdElementList +
                ", couriers=" + couriers +
                ", enabled=" + enabled +
                ", useDefaultSharingConfig=" + useDefaultSharingConfig +
                ", rank=" + rank +
                ", instanceName=" + instanceName +
                ", filter=" + filter +
                ", customOidId='" + customOidId +
                ", sdwanAlarmType=" + sdwanAlarmType +
                "', coolDownMinutes=" + coolDownMinutes +
                ", alertFilterConfig=" + alertIdentifierFilterConfig + "}";
    }
}
