/*
 * Maps one site to and from XML through JAXB, which reads and writes the private fields directly
 * because of FIELD access. SiteXMLConverter fills it from a Site through the full constructor when
 * saving, and reads it back through the getters when loading. JAXB uses the no-argument
 * constructor to create it while unmarshalling. The id is an attribute and all other values are
 * child elements; boxed types let any absent element read as null, and the nested
 * MailingAddressXmlElement does the same for the address.
 */
package com.melritix.lanet.commons.core.site;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;

/**
 * XML form of a site, as written to the sites file by SiteXMLContainer. IP ranges are kept in their
 * text form, the region by its id, and an absent optional value as a missing element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class SiteXmlElement {

    @XmlAttribute(name = "id", required = true)
    private String id;

    @XmlElement(name = "siteName", required = true)
    private String siteName;

    @XmlElement(name = "siteDescription")
    private String siteDescription;

    @XmlElement(name = "type")
    private String type;

    /**
     * Boxed, so a missing element reads as null rather than false.
     */
    @XmlElement(name = "isDataCenter")
    private Boolean isDataCenter;

    /**
     * Written as an ipRanges wrapper around one ipRange element per range text; when the list is
     * null, as after reading a file without the wrapper, the getter still returns an empty list.
     */
    @XmlElementWrapper(name = "ipRanges")
    @XmlElement(name = "ipRange")
    private List<String> ipRanges;

    @XmlElement(name = "isConfigured")
    private Boolean isConfigured;

    @XmlElement(name = "mailingAddress")
    private MailingAddressXmlElement mailingAddress;

    /**
     * Latitude and longitude are stored separately; SiteXMLConverter builds a position only when
     * both are present.
     */
    @XmlElement(name = "latitude")
    private Double latitude;

    @XmlElement(name = "longitude")
    private Double longitude;

    /**
     * Holds the region's id in the string form of RegionXmlConverter.REGION_ID_STRINGER, which the
     * converter uses to look the region up.
     */
    @XmlElement(name = "regionId")
    private String regionId;

    @XmlElement(name = "contactName")
    private String contactName;

    @XmlElement(name = "phoneNumber")
    private String phoneNumber;

    @XmlElement(name = "email")
    private String email;

    @XmlElement(name = "numberOfEmployees")
    private Integer numberOfEmployees;

    @XmlElement(name = "tierCategoryId")
    private String tierCategoryId;

    /**
     * JAXB needs this to create the object before it sets the fields from the XML.
     */
    public SiteXmlElement() {
    }

    public SiteXmlElement(String id, String siteName, String siteDescription, String type, Boolean isDataCenter, Collection<String> ipRanges,
                          Boolean isConfigured, MailingAddressXmlElement mailingAddress, Double latitude, Double longitude, String regionId,
                          String contactName, String phoneNumber, String email, Integer numberOfEmployees, String tierCategoryId) {
        this.id = id;
        this.siteName = siteName;
        this.siteDescription = siteDescription;
        this.type = type;
        this.isDataCenter = isDataCenter;
        // The range texts are copied, so later changes to the caller's collection do not reach the
        // element; a null collection makes this line throw.
        this.ipRanges = new ArrayList<>(ipRanges);
        this.isConfigured = isConfigured;
        this.mailingAddress = mailingAddress;
        this.latitude = latitude;
        this.longitude = longitude;
        this.regionId = regionId;
        this.contactName = contactName;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.numberOfEmployees = numberOfEmployees;
        this.tierCategoryId = tierCategoryId;
    }

    public String getId() {
        return id;
    }

    public String getSiteName() {
        return siteName;
    }

    public String getSiteDescription() {
        return siteDescription;
    }

    public String getType() {
        return type;
    }

    public Boolean getIsDataCenter() {
        return isDataCenter;
    }

    public List<String> getIpRanges() {
        // A new empty list is returned when none was read, so changes made to it are not kept.
        return ipRanges != null ? ipRanges : new ArrayList<>();
    }

    public Boolean getIsConfigured() {
        return isConfigured;
    }

    public MailingAddressXmlElement getMailingAddress() {
        return mailingAddress;
    }

    public Double getLatitude() {
        return latitude;
    }

    public Double getLongitude() {
        return longitude;
    }

    public String getRegionId() {
        return regionId;
    }

    public String getContactName() {
        return contactName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public Integer getNumberOfEmployees() {
        return numberOfEmployees;
    }

    public String getTierCategoryId() {
        return tierCategoryId;
    }

    /**
     * XML form of a site's mailing address.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class MailingAddressXmlElement {

        @XmlElement(name = "address1")
        private String address1;

        @XmlElement(name = "address2")
        private String address2;

        @XmlElement(name = "city")
        private String city;

        @XmlElement(name = "state")
        private String state;

        @XmlElement(name = "zip")
        private String zip;

        @XmlElement(name = "country")
        private String country;

        /**
         * JAXB uses this when reading a mailingAddress element; any address line left out of the
         * file stays null.
         */
        public MailingAddressXmlElement() {
        }

        public MailingAddressXmlElement(String address1, String address2, String city, String state, String zip, String country) {
            this.address1 = address1;
            this.address2 = address2;
            this.city = city;
            this.state = state;
            this.zip = zip;
            this.country = country;
        }

        public String getAddress1() {
            return address1;
        }

        public String getAddress2() {
            return address2;
        }

        public String getCity() {
            return city;
        }

        public String getState() {
            return state;
        }

        public String getZip() {
            return zip;
        }

        public String getCountry() {
            return country;
        }
    }
}
