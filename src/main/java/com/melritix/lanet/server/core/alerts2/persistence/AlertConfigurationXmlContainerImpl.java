/*
 * JAXB root element "alertConfigurations" that holds the alert identifier and courier elements,
 * plus the release version that last wrote the file. Fields are bound directly. The no-argument
 * constructor serves unmarshalling, and the other constructor builds a container for writing.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.main.ReleaseVersion;

import java.util.Collection;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement(name = "alertConfigurations")
@XmlAccessorType(XmlAccessType.FIELD)
public class AlertConfigurationXmlContainerImpl implements AlertConfigurationXmlContainer {

    /**
     * Converted through ReleaseVersionXmlAdapter and written as a required child element.
     */
    @XmlJavaTypeAdapter(ReleaseVersionXmlAdapter.class)
    @XmlElement(name = "lastUpdatedVersion", required = true)
    private ReleaseVersion lastUpdatedVersion;

    /**
     * Read from the fileFormatVersion attribute. The writing constructor never sets it, so it
     * holds a value only after reading a file that has that attribute.
     */
    @Deprecated
    @XmlAttribute(name = "fileFormatVersion")
    private Integer version;

    /**
     * Each collection sits inside its own wrapper element, for example alertIdentifierElementList
     * containing repeated alertIdentifier elements.
     */
    @XmlElementWrapper(name = "alertIdentifierElementList")
    @XmlElement(name = "alertIdentifier")
    private Collection<AlertIdentifierXmlElement> alertIdentifierElementList;

    @XmlElementWrapper(name = "alertCouriers")
    @XmlElement(name = "alertCourier")
    private Collection<AlertCourierXmlElement> alertCouriers;

    /** For JAXB */
    public AlertConfigurationXmlContainerImpl() {
    }

    public AlertConfigurationXmlContainerImpl(
        Collection<AlertIdentifierXmlElement> alertIdentifierElementList,
        Collection<AlertCourierXmlElement> alertCouriers,
        ReleaseVersion lastUpdatedVersion) {

        // Only the two collections go through checkAllNull; lastUpdatedVersion is stored without
        // any check.
        ValidationUtils.checkAllNull(alertIdentifierElementList, alertCouriers);
        this.alertIdentifierElementList = alertIdentifierElementList;
        this.alertCouriers = alertCouriers;
        this.lastUpdatedVersion = lastUpdatedVersion;
    }

    public ReleaseVersion getLastUpdatedVersion() {
        return lastUpdatedVersion;
    }

    @Deprecated
    public Integer getVersion() {
        return version;
    }

    @Override
    public Collection<AlertIdentifierXmlElement> getAlertIdentifierElementList() {
        return alertIdentifierElementList;
    }

    public Collection<AlertCourierXmlElement> getAlertCouriers() {
        return alertCouriers;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AlertConfigurationXmlContainerImpl that = (AlertConfigurationXmlContainerImpl) o;
        // Equality and hashCode cover the identifiers, the couriers and the version attribute, but
        // not lastUpdatedVersion. Two containers that differ only in lastUpdatedVersion therefore
        // compare equal.
        return Objects.equals(alertIdentifierElementList, that.alertIdentifierElementList) &&
            Objects.equals(alertCouriers, that.alertCouriers) &&
            Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(alertCouriers, alertIdentifierElementList, version);
    }
}
