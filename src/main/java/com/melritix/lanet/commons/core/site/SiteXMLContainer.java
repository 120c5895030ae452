package com.melritix.lanet.commons.core.site;

import com.melritix.lanet.commons.core.site.regions.RegionXmlElement;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Binds the root element "sites" of the sites file: the sites, the regions they refer to, and the
 * site API state.
 */
@XmlRootElement(name = "sites")
public class SiteXMLContainer {

    @XmlAttribute(name = "fileFormatVersion")
    public static final String VERSION = "1";

    @XmlElementWrapper(name = "siteResources", required = true)
    @XmlElement(name = "site")
    private List<SiteXmlElement> siteXmlElements;

    @XmlElementWrapper(name = "regions")
    @XmlElement(name = "region")
    private List<RegionXmlElement> regionXmlElements;

    @XmlElement(name = "siteApiState")
    private SiteApiStateXmlElement siteApiState;

    public SiteXMLContainer() {}

    /**
     * The lists are copied, so later changes by the caller do not reach the container.
     */
    public SiteXMLContainer(List<SiteXmlElement> siteXmlElements, List<RegionXmlElement> regionXmlElements, SiteApiStateXmlElement siteApiState) {
        this.siteXmlElements = new ArrayList<>(siteXmlElements);
        this.regionXmlElements = new ArrayList<>(regionXmlElements);
        this.siteApiState = siteApiState;
    }

    /**
     * Never null: an absent list reads as empty.
     */
    public List<SiteXmlElement> getSiteXmlElementsList() {
        return siteXmlElements != null ? siteXmlElements : new ArrayList<>();
    }

    /**
     * Never null: an absent list, as in files written before regions existed, reads as empty.
     */
    public List<RegionXmlElement> getRegionXmlElementsList() {
        return regionXmlElements != null ? regionXmlElements : new ArrayList<>();
    }

    /**
     * May be null when the file holds no API state.
     */
    public SiteApiStateXmlElement getSiteApiState() {
        return siteApiState;
    }
}
