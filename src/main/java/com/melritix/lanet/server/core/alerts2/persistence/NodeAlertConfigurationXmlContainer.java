/*
 * Root XML element that holds a node's alert identifier elements, read and written by JAXB through
 * its fields, plus an optional file format version attribute. Equality and hashing cover both the
 * identifier collection and the raw version. As a result, an absent version and a version of zero
 * make containers unequal, even though getVersion reports both as 0.
 */
package com.melritix.lanet.server.core.alerts2.persistence;

import com.melritix.commons.util.ValidationUtils;

import java.util.Collection;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "alertConfigurations")
@XmlAccessorType(XmlAccessType.FIELD)
public class NodeAlertConfigurationXmlContainer implements AlertConfigurationXmlContainer {
    /** Deprecated file format version attribute. */
    @XmlAttribute(name = "fileFormatVersion")
    @Deprecated()
    private Integer version;

    @XmlElementWrapper(name = "alertIdentifierElementList")
    @XmlElement(name = "alertIdentifier")
    private Collection<AlertIdentifierXmlElement> alertIdentifierElementList;

    /**
     * Needed by JAXB; leaves the collection null until unmarshalling fills it.
     */
    public NodeAlertConfigurationXmlContainer() {}

    public NodeAlertConfigurationXmlContainer(
            Collection<AlertIdentifierXmlElement> alertIdentifierElementList) {
        ValidationUtils.checkNull(alertIdentifierElementList);
        // Stores the caller's collection itself, so later changes to it show through this
        // container.
        this.alertIdentifierElementList = alertIdentifierElementList;
    }

    /**
     * Deprecated file format version property.
     *
     * @return the file format version
     */
    @Deprecated
    public int getVersion() {
        // Files without the attribute report version 0.
        return version == null ? 0 : version;
    }

    @Override
    public Collection<AlertIdentifierXmlElement> getAlertIdentifierElementList() {
        return alertIdentifierElementList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        NodeAlertConfigurationXmlContainer that = (NodeAlertConfigurationXmlContainer) o;
        return Objects.equals(alertIdentifierElementList, that.alertIdentifierElementList)
                && Objects.equals(version, that.version);
    }

    @Override
    public int hashCode() {
        return Objects.hash(alertIdentifierElementList, version);
    }
}
