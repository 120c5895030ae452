/*
 * Holds a saved filter in the shape JAXB binds to XML. Field access maps each field straight to an
 * attribute or element, and the parts of the composed filter sit inside a composedFilter wrapper
 * as repeated element entries. The nested type carries one part each: a key and an operator as
 * attributes, plus repeated value elements. Both classes have a no-argument constructor for the
 * binder and a constructor that copies the given collection for code building them. The list
 * getters return an empty list when nothing was read.
 */
package com.melritix.lanet.commons.core.filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * XML form of a saved filter, as written to the filters file by FilterXmlContainer.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class FilterXmlElement {

    @XmlAttribute(name = "key", required = true)
    private String key;

    @XmlElement(name = "name")
    private String name;

    @XmlElement(name = "description")
    private String description;

    @XmlElement(name = "createdByUser")
    private String createdByUser;

    /**
     * A primitive, so when the isPublic element is absent the field reads as false.
     */
    @XmlElement(name = "isPublic")
    private boolean isPublic;

    /**
     * When the XML has no composedFilter element, the field stays null after unmarshalling;
     * getComposedFilter covers that case.
     */
    @XmlElementWrapper(name = "composedFilter")
    @XmlElement(name = "element")
    private List<SingleFilterXmlElement> composedFilter;

    public FilterXmlElement() {
    }

    public FilterXmlElement(String key, String name, String description, String createdByUser, boolean isPublic,
                            Collection<SingleFilterXmlElement> composedFilter) {
        this.key = key;
        this.name = name;
        this.description = description;
        this.createdByUser = createdByUser;
        this.isPublic = isPublic;
        // Copied into a new list, so later changes to the caller's collection do not reach this
        // element; a null collection throws NullPointerException.
        this.composedFilter = new ArrayList<>(composedFilter);
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getCreatedByUser() {
        return createdByUser;
    }

    public boolean isIsPublic() {
        return isPublic;
    }

    public Collection<SingleFilterXmlElement> getComposedFilter() {
        // Returns a fresh empty list rather than a stored one when nothing was read, so additions
        // to that list are not kept.
        return composedFilter != null ? composedFilter : new ArrayList<>();
    }

    /**
     * One element of the composed filter: a key, an operator string and the values.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class SingleFilterXmlElement {

        @XmlAttribute(name = "key", required = true)
        private String key;

        @XmlAttribute(name = "operator", required = true)
        private String operator;

        @XmlElement(name = "value")
        private List<String> values;

        public SingleFilterXmlElement() {
        }

        public SingleFilterXmlElement(String key, String operator, Collection<String> values) {
            this.key = key;
            this.operator = operator;
            // As above, the values are copied, and a null collection throws NullPointerException.
            this.values = new ArrayList<>(values);
        }

        public String getKey() {
            return key;
        }

        public String getOperator() {
            return operator;
        }

        public List<String> getValues() {
            return values != null ? values : new ArrayList<>();
        }
    }
}
