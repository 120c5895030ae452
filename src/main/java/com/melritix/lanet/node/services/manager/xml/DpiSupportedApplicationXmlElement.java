/*
 * Holds one supported-application entry as JAXB reads it from XML or writes it back. Field access
 * means JAXB binds the annotated private fields directly rather than going through the setters.
 * The no-argument constructor and the setters accept any values, while the five-argument
 * constructor passes every value through ValidationUtils; DpiApplicationsConverter later filters
 * out incomplete entries. equals and hashCode cover all five fields, so two elements match only
 * when every value matches.
 */
package com.melritix.lanet.node.services.manager.xml;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB representation of a DPI supported application, element of dpisupportedapplications.xml file.
 */
@XmlType(
        // XML order here
        propOrder = {
                "application",
                "family",
                "applicationLongName",
                "familyLongName",
                "appId"
        }
)
@XmlAccessorType(XmlAccessType.FIELD)
public class DpiSupportedApplicationXmlElement {

    // The XML element names are given explicitly because three of them use hyphenated forms that
    // differ from the Java field names.
    @XmlElement(name = "application")
    private String application;

    @XmlElement(name = "family")
    private String family;

    @XmlElement(name = "application-long-name")
    private String applicationLongName;

    @XmlElement(name = "family-long-name")
    private String familyLongName;

    // Boxed, so an absent app-id element leaves the field null instead of defaulting to zero,
    // which lets the converter reject the entry.
    @XmlElement(name = "app-id")
    private Integer appId;

    // Required by JAXB to instantiate the element before filling in its fields.
    public DpiSupportedApplicationXmlElement() {
    }

    public DpiSupportedApplicationXmlElement(final String application, final String family,
                                             final String applicationLongName, final String familyLongName,
                                             final Integer appId) {
        // Unlike the setters, this path runs every value through ValidationUtils: a null check on
        // all five values and an empty-string check on the four strings.
        ValidationUtils.checkAllNull(application, family, applicationLongName, familyLongName, appId);
        ValidationUtils.checkEmptyString(application);
        ValidationUtils.checkEmptyString(family);
        ValidationUtils.checkEmptyString(applicationLongName);
        ValidationUtils.checkEmptyString(familyLongName);
        this.application = application;
        this.family = family;
        this.applicationLongName = applicationLongName;
        this.familyLongName = familyLongName;
        this.appId = appId;
    }

    public String getApplication() {
        return application;
    }

    public String getFamily() {
        return family;
    }

    public String getApplicationLongName() {
        return applicationLongName;
    }

    public String getFamilyLongName() {
        return familyLongName;
    }

    public Integer getAppId() {
        return appId;
    }

    // The setters perform no checks, so callers can store null or empty values.
    public void setApplication(final String application) {
        this.application = application;
    }

    public void setFamily(final String family) {
        this.family = family;
    }

    public void setApplicationLongName(final String applicationLongName) {
        this.applicationLongName = applicationLongName;
    }

    public void setFamilyLongName(final String familyLongName) {
        this.familyLongName = familyLongName;
    }

    public void setAppId(final Integer appId) {
        this.appId = appId;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final DpiSupportedApplicationXmlElement that = (DpiSupportedApplicationXmlElement) o;
        return Objects.equals(appId, that.appId) &&
                Objects.equals(application, that.application) &&
                Objects.equals(family, that.family) &&
                Objects.equals(applicationLongName, that.applicationLongName) &&
                Objects.equals(familyLongName, that.familyLongName);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that equals compares, keeping the two consistent for use in
        // hash-based collections.
        return Objects.hash(application, family, applicationLongName, familyLongName, appId);
    }

    @Override
    public String toString() {
        return "DpiSupportedApplicationXmlElement{" +
                "application='" + application + '\'' +
                ", family='" + family + '\'' +
                ", applicationLongName='" + applicationLongName + '\'' +
                ", familyLongName='" + familyLongName + '\'' +
                ", appId=" + appId +
                '}';
    }
}
