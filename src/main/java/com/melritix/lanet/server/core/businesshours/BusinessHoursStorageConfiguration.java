/*
 * JAXB mapping for the stored file's root element "businessHours". It holds a wrapper element
 * "businessHoursResources" with one "businessHoursResource" element per stored entry.
 * BusinessHoursPersistence reads and writes it, and equality and hash code depend only on the
 * resource list.
 */
package com.melritix.lanet.server.core.businesshours;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "businessHours")
public class BusinessHoursStorageConfiguration {

    @XmlAttribute(name = "fileFormatVersion")
    public static final String VERSION = "1";

    /**
     * Stays null until setBusinessHoursResources or the unmarshaller fills it, and the getter then
     * returns null.
     */
    @XmlElementWrapper(name = "businessHoursResources", required = true)
    @XmlElement(name = "businessHoursResource")
    private List<BusinessHoursStorageResource> businessHoursResources;

    /**
     * JAXB needs this no-argument constructor to create instances while unmarshalling.
     */
    public BusinessHoursStorageConfiguration() {
    }

    /**
     * Returns the held list itself, not a copy.
     */
    public List<BusinessHoursStorageResource> getBusinessHoursResourcesList() {
        return businessHoursResources;
    }

    /**
     * Copies the given collection into a new list, so later changes to the argument do not reach
     * this object. A null argument fails in addAll.
     */
    public void setBusinessHoursResources(Collection<BusinessHoursStorageResource> businessHoursResources) {
        this.businessHoursResources = new ArrayList<>();
        this.businessHoursResources.addAll(businessHoursResources);
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((businessHoursResources == null) ? 0 : businessHoursResources.hashCode());
        return result;
    }

    /**
     * Two configurations are equal when both lists are null or both hold equal elements in the
     * same order.
     */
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
        BusinessHoursStorageConfiguration other = (BusinessHoursStorageConfiguration) obj;
        if (businessHoursResources == null) {
            if (other.businessHoursResources != null) {
                return false;
            }
        } else if (!businessHoursResources.equals(other.businessHoursResources)) {
            return false;
        }
        return true;
    }

}
