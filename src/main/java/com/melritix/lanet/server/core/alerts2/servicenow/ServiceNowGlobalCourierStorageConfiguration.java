/*
 * JAXB root for the stored global courier configuration: a file format version attribute and a
 * list of field options written as fieldOptions wrapping repeated fieldOption elements. With field
 * access, JAXB reads and writes the fields directly rather than going through the getters and
 * setters. Equality and hashing depend only on the list.
 */
package com.melritix.lanet.server.core.alerts2.servicenow;

import java.util.List;
import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Storage form of the global ServiceNow courier configuration that can be serialized via JAXB.
 * Instances of this class hold a list of {@link ServiceNowGlobalStorageFieldOption}.
 */
@XmlRootElement(name = "serviceNowGlobalCourierConfigurations")
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceNowGlobalCourierStorageConfiguration {

    /**
     * A static constant shared by all instances, not state held by each object.
     */
    @XmlAttribute(name = "fileFormatVersion")
    public static final String VERSION = "1";

    @XmlElementWrapper(name = "fieldOptions", required = true)
    @XmlElement(name = "fieldOption")
    private List<ServiceNowGlobalStorageFieldOption> fieldOptions;

    /**
     * Needed by JAXB to create an instance before filling the list on unmarshalling.
     */
    public ServiceNowGlobalCourierStorageConfiguration() {}

    /**
     * Keeps the caller's list reference without copying it, so later changes to that list show up
     * here.
     */
    public ServiceNowGlobalCourierStorageConfiguration(List<ServiceNowGlobalStorageFieldOption> fieldOptions) {
        this.fieldOptions = fieldOptions;
    }

    public List<ServiceNowGlobalStorageFieldOption> getFieldOptions() {
        return fieldOptions;
    }

    public void setFieldOptions(List<ServiceNowGlobalStorageFieldOption> fieldOptions) {
        this.fieldOptions = fieldOptions;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldOptions);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        ServiceNowGlobalCourierStorageConfiguration other = (ServiceNowGlobalCourierStorageConfiguration) obj;
        // Two instances with null lists are equal; otherwise List.equals compares the elements in
        // order, so the same options in another order are not equal.
        if (fieldOptions == null) {
            return other.fieldOptions == null;
        } else return fieldOptions.equals(other.fieldOptions);
    }
}
