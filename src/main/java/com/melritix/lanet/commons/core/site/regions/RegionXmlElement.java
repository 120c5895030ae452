/*
 * Maps one region of the sites file to and from XML through JAXB. Because access is by field, JAXB
 * reads and writes the fields directly, and no setters are needed. The id is written as an
 * attribute, and the other four values as child elements. Equality and hash code cover all five
 * values.
 */
package com.melritix.lanet.commons.core.site.regions;

import java.util.Objects;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * XML form of one region of the sites file. The parent is named by its id and is absent for a
 * top-level region.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class RegionXmlElement {

    @XmlAttribute(name = "id", required = true)
    private String id;

    @XmlElement(name = "longName")
    private String longName;

    @XmlElement(name = "shortName")
    private String shortName;

    @XmlElement(name = "type")
    private String type;

    /**
     * Null for a top-level region; JAXB then writes no parentId element.
     */
    @XmlElement(name = "parentId")
    private String parentId;

    /**
     * JAXB needs this constructor to create the object before it fills the fields while
     * unmarshalling.
     */
    public RegionXmlElement() {
    }

    public RegionXmlElement(String id, String longName, String shortName, String type, String parentId) {
        this.id = id;
        this.longName = longName;
        this.shortName = shortName;
        this.type = type;
        this.parentId = parentId;
    }

    public String getId() {
        return id;
    }

    public String getLongName() {
        return longName;
    }

    public String getShortName() {
        return shortName;
    }

    public String getType() {
        return type;
    }

    public String getParentId() {
        return parentId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RegionXmlElement that = (RegionXmlElement) o;
        // Objects.equals lets null fields match each other, such as the missing parentId of two
        // top-level regions.
        return Objects.equals(id, that.id) && Objects.equals(longName, that.longName) && Objects.equals(shortName, that.shortName)
                && Objects.equals(type, that.type) && Objects.equals(parentId, that.parentId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, longName, shortName, type, parentId);
    }

    @Override
    public String toString() {
        return "RegionXmlElement{id='" + id + "', longName='" + longName + "', shortName='" + shortName + "', type='" + type + "', parentId='" + parentId + "'}";
    }
}
