/*
 * JAXB mapping for the custom-applications root element, holding a wrapped customApplicationsList
 * of custom-application entries and a fileFormatVersion attribute. When a document has no such
 * list, unmarshalling leaves the field null, which the loader takes as a sign of the older layout.
 */
package com.melritix.lanet.commons.core.customapp;

import com.melritix.commons.util.ValidationUtils;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * JAXB container for custom_applications.xml config file.
 */
@XmlRootElement(name = "custom-applications")
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomApplicationsXmlContainer {

    @XmlAttribute(name = "fileFormatVersion")
    public static final String VERSION = "1";

    @XmlElementWrapper(name = "customApplicationsList")
    @XmlElement(name = "custom-application")
    private List<CustomApplicationXmlElement> customApplicationsList;

    /**
     * JAXB uses this constructor and then fills the field; the list stays null if the document has
     * none.
     */
    public CustomApplicationsXmlContainer() {
    }
    
    public CustomApplicationsXmlContainer(List<CustomApplicationXmlElement> customApplicationsList) {
		// The constructor rejects a null list, but the setter does not, so a null list remains
		// possible.
		ValidationUtils.checkNull(customApplicationsList);
		this.customApplicationsList = customApplicationsList;
    }

    public List<CustomApplicationXmlElement> getCustomApplicationsList() {
        return customApplicationsList;
    }

    public void setCustomApplicationsList(List<CustomApplicationXmlElement> customApplicationsList) {
        this.customApplicationsList = customApplicationsList;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CustomApplicationsXmlContainer that = (CustomApplicationsXmlContainer) o;

        // Null-safe comparison: two containers that both have a null list are equal.
        return customApplicationsList != null ? customApplicationsList.equals(that.customApplicationsList) : that.customApplicationsList == null;
    }

    @Override
    public int hashCode() {
        // Uses the same field as equals, with 0 for a null list, so equal containers hash alike.
        return customApplicationsList != null ? customApplicationsList.hashCode() : 0;
    }
}
