package com.melritix.lanet.server.core.alerts2.servicenow;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Storage form of one global ServiceNow field option, serialized via JAXB as a fieldOption element
 * of {@link ServiceNowGlobalCourierStorageConfiguration}. Either value may be missing in a stored
 * file; the converter drops such entries.
 */
@XmlType(propOrder = { "fieldName", "value" })
@XmlAccessorType(XmlAccessType.FIELD)
public class ServiceNowGlobalStorageFieldOption {

    @XmlElement(name = "fieldName")
    private String fieldName;

    @XmlElement(name = "value")
    private String value;

    /**
     * JAXB needs this no-argument constructor to unmarshal.
     */
    public ServiceNowGlobalStorageFieldOption() {}

    public ServiceNowGlobalStorageFieldOption(String fieldName, String value) {
        this.fieldName = fieldName;
        this.value = value;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return Objects.hash(fieldName, value);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        ServiceNowGlobalStorageFieldOption other = (ServiceNowGlobalStorageFieldOption) obj;
        return Objects.equals(fieldName, other.fieldName) && Objects.equals(value, other.value);
    }

    @Override
    public String toString() {
        return "ServiceNowGlobalStorageFieldOption [fieldName=" + fieldName + ", value=" + value + "]";
    }
}
