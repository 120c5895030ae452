/*
 * Holds one custom application as a JAXB-bound XML element with mutable fields. One constructor
 * fills the port form (port map, IP ranges, NBAR ids) and the other the URL form; each leaves the
 * other form's fields null. The no-argument constructor and setters let JAXB fill an instance
 * field by field. equals, hashCode and toString cover all seven fields.
 */
package com.melritix.lanet.commons.core.customapp;

import com.melritix.commons.util.ValidationUtils;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the child element order in written XML, independent of field declaration order,
 * and every name listed must match a bound field. With FIELD access, JAXB reads and writes the
 * fields directly rather than through the getters and setters.
 */
@XmlType(
        propOrder = {"id", "name", "portMap", "description", "ipRanges", "nbarIds", "urls"}
)
@XmlAccessorType(XmlAccessType.FIELD)
public class CustomApplicationXmlElement {

    @XmlElement(name = "id")
    private String id;
    @XmlElement(name = "name")
    private String name;
    @XmlElement(name = "portMap")
    private PortMapXmlElement portMap;
    @XmlElement(name = "description")
    private String description;
    // A wrapped collection is written as an ipRanges element holding one ipRange child per entry;
    // nbarIds and urls below follow the same pattern.
    @XmlElementWrapper(name = "ipRanges")
    @XmlElement(name = "ipRange")
    private List<String> ipRanges;
    @XmlElementWrapper(name = "nbarIds")
    @XmlElement(name = "nbarId")
    private Set<Long> nbarIds;
    @XmlElementWrapper(name = "urls")
    @XmlElement(name = "url")
    private Set<String> urls;

    // Needed by JAXB to create instances when unmarshalling.
    public CustomApplicationXmlElement() {
    }

    // The given collections are stored as passed, not copied, and urls stays null.
    public CustomApplicationXmlElement(String id, String name, String description, PortMapXmlElement portMap,
                                       List<String> ipRanges, Set<Long> nbarIds) {
        ValidationUtils.checkAllNull(id, name, description);
        this.id = id;
        this.name = name;
        this.description = description;
        this.portMap = portMap;
        this.ipRanges = ipRanges;
        this.nbarIds = nbarIds;
    }

    public CustomApplicationXmlElement(String id, String name, String description, Set<String> urls) {
        ValidationUtils.checkAllNull(id, name, description);
        // The urls check runs before any field is set, so if it throws, nothing is assigned;
        // portMap, ipRanges and nbarIds stay null.
        ValidationUtils.checkEmptyCollection(urls);
        this.id = id;
        this.name = name;
        this.description = description;
        this.urls = urls;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public PortMapXmlElement getPortMap() {
        return portMap;
    }

    public void setPortMap(PortMapXmlElement portMap) {
        this.portMap = portMap;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<String> getIpRanges() {
        return ipRanges;
    }

    public void setIpRanges(List<String> ipRange) {
        this.ipRanges = ipRange;
    }

    public Set<Long> getNbarIds() {
        return nbarIds;
    }

    public void setNbarIds(Set<Long> nbarIds) {
        this.nbarIds = nbarIds;
    }

    public Set<String> getUrls() {
        return urls;
    }

    public void setUrls(Set<String> urls) {
        this.urls = urls;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The getClass comparison makes subclass instances unequal to this class.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        CustomApplicationXmlElement that = (CustomApplicationXmlElement) o;
        // Null-safe comparison of all fields; urls and nbarIds compare as sets and ignore order,
        // while ipRanges as a list is order-sensitive.
        return Objects.equals(id, that.id) &&
                Objects.equals(name, that.name) &&
                Objects.equals(portMap, that.portMap) &&
                Objects.equals(description, that.description) &&
                Objects.equals(ipRanges, that.ipRanges) &&
                Objects.equals(nbarIds, that.nbarIds) &&
                Objects.equals(urls, that.urls);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, keeping the two consistent.
        return Objects.hash(id, name, portMap, description, ipRanges, nbarIds, urls);
    }

    @Override
    public String toString() {
        return "CustomApplicationXmlElement{" +
                "id='" + id + '\'' +
                ", name='" + name + '\'' +
                ", portMap=" + portMap +
                ", description='" + description + '\'' +
                ", ipRanges=" + ipRanges +
                ", nbarIds=" + nbarIds +
                ", urls=" + urls +
                '}';
    }
}
