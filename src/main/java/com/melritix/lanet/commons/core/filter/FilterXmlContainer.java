/*
 * JAXB root for filters.xml: a "filters" element holding a "filterResources" wrapper with one
 * "filter" child per saved filter.
 */
package com.melritix.lanet.commons.core.filter;

import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "filters")
public class FilterXmlContainer {

    @XmlAttribute(name = "fileFormatVersion")
    public static final String VERSION = "1";

    @XmlElementWrapper(name = "filterResources", required = true)
    @XmlElement(name = "filter")
    private List<FilterXmlElement> filterXmlElements;

    /**
     * No-argument constructor required for JAXB unmarshalling; the list starts out null here.
     */
    public FilterXmlContainer() {}

    /**
     * Copies the given elements into a new ArrayList, so later changes to the caller's list do not
     * reach the container.
     */
    public FilterXmlContainer(List<FilterXmlElement> filterXmlElements) {
        ValidationUtils.checkNull(filterXmlElements);
        this.filterXmlElements = new ArrayList<>();
        this.filterXmlElements.addAll(filterXmlElements);
    }

    /**
     * Returns the stored list itself rather than a copy; FilterManager iterates it right after
     * reading.
     */
    public List<FilterXmlElement> getSiteXmlElementsList() {
        return filterXmlElements;
    }

    public void setFilterXmlElements(List<FilterXmlElement> filterXmlElements) {
        this.filterXmlElements = filterXmlElements;
    }
}
