/*
 * Site holder filled in three ways: Jackson uses the no-argument constructor and setters and
 * ignores unknown keys; server code passes a Site, which SiteApiResponsesConverter turns into a
 * partial response; or callers use the all-field constructor. The Site constructor copies the
 * converter's result through the private copy constructor, since a constructor can only delegate
 * to another constructor. businessHours and tags have no constructor parameter and are filled only
 * by their setters. All fields are mutable, and lists are held by reference.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.server.core.businesshours.BusinessHoursPojo;
import com.melritix.lanet.server.core.site.SiteApiResponsesConverter;
import com.melritix.lanet.server.rest.requests.sites.RegionPojo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * REST form of a site, used both as the response and as the body of site create and update
 * requests. IP ranges are written as range strings. devices, businessHours and tags are filled
 * only for full site responses; clientMessages carries non-fatal problems found while saving and is
 * left out while empty.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SiteResponse extends MetadataWrappedResponse {

    private String id;
    private String siteName;
    private String siteDescription;
    private String type;
    /**
     * Defaults to false only on the no-argument path; the all-field constructor assigns whatever
     * is passed, null included.
     */
    private Boolean isDataCenter = false;
    /**
     * Range strings; null when the all-field constructor gets null ranges.
     */
    private List<String> siteIpRanges;
    private Boolean isConfigured;
    private MailingAddressResponse mailingAddress;
    private GeoLocationResponse position;
    private RegionPojo region;
    private String contactName;
    private String phoneNumber;
    private String email;
    /**
     * Boxed so that null means not given. No range check is made, so a negative count is kept as
     * sent.
     */
    private Integer numberOfEmployees;
    private String tierCategoryId;
    /**
     * NON_EMPTY drops the key when the list is null or has no entries, so the all-field
     * constructor's default empty list is never written.
     */
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    private List<String> clientMessages;
    private MultipleDeviceEntitiesResponse devices;
    private BusinessHoursPojo businessHours;
    /**
     * Jackson reads it as a Set, so a JSON array that repeats a tag gives one entry.
     */
    private Set<String> tags;

    /**
     * Leaves every field null except isDataCenter, which is false. This includes clientMessages,
     * siteIpRanges, devices, businessHours and tags.
     */
    public SiteResponse() {
    }

    /**
     * The partial response of a site: its own properties, without devices, business hours or tags.
     */
    public SiteResponse(Site site) {
        // The converter's result must not be null, because the copy constructor reads its fields
        // directly.
        this(SiteApiResponsesConverter.convertSiteToPartialSiteResponse(site));
    }

    /**
     * businessHours and tags are not copied and stay null on this instance.
     */
    private SiteResponse(SiteResponse other) {
        // Passes null for ipRanges so the stream conversion is skipped; the ranges are already
        // strings and are copied on the next line instead.
        this(other.id, other.siteName, other.siteDescription, other.type, other.isDataCenter, null, other.isConfigured, other.mailingAddress,
                other.position, other.region, other.contactName, other.phoneNumber, other.email, other.numberOfEmployees, other.tierCategoryId,
                other.clientMessages, other.devices);
        // Copied by reference, keeping the converter's list and order as they are, without
        // formatting or sorting them again.
        this.siteIpRanges = other.siteIpRanges;
    }

    public SiteResponse(String id, String siteName, String siteDescription, String type, Boolean isDataCenter, Collection<IpAddressRange> ipRanges,
                        Boolean isConfigured, MailingAddressResponse mailingAddress, GeoLocationResponse position, RegionPojo region,
                        String contactName, String phoneNumber, String email, Integer numberOfEmployees, String tierCategoryId,
                        List<String> clientMessages, MultipleDeviceEntitiesResponse devices) {
        this.id = id;
        this.siteName = siteName;
        this.siteDescription = siteDescription;
        this.type = type;
        this.isDataCenter = isDataCenter;
        // Each range is formatted to a string, and the strings are sorted in natural String order,
        // which is by character, not by number. If two formatted ranges begin "10." and "9.", the
        // "10." one sorts first, because '1' precedes '9'. A null collection gives null, and an
        // empty one gives an empty list.
        this.siteIpRanges = ipRanges == null ? null : ipRanges.stream().map(IpAddressRange::format).sorted().collect(Collectors.toList());
        this.isConfigured = isConfigured;
        this.mailingAddress = mailingAddress;
        this.position = position;
        this.region = region;
        this.contactName = contactName;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.numberOfEmployees = numberOfEmployees;
        this.tierCategoryId = tierCategoryId;
        // Null becomes a new empty list, so getClientMessages is non-null after this constructor;
        // a non-null list is kept by reference.
        this.clientMessages = clientMessages == null ? new ArrayList<>() : clientMessages;
        this.devices = devices;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getSiteDescription() {
        return siteDescription;
    }

    public void setSiteDescription(String siteDescription) {
        this.siteDescription = siteDescription;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Kept as getIsDataCenter because the is-prefix convention applies only to primitive boolean;
     * Jackson derives the property name isDataCenter from this Boolean getter.
     */
    public Boolean getIsDataCenter() {
        return isDataCenter;
    }

    public void setIsDataCenter(Boolean isDataCenter) {
        this.isDataCenter = isDataCenter;
    }

    public List<String> getSiteIpRanges() {
        return siteIpRanges;
    }

    /**
     * Stores the list as given, with no formatting or sorting, unlike the all-field constructor.
     */
    public void setSiteIpRanges(List<String> siteIpRanges) {
        this.siteIpRanges = siteIpRanges;
    }

    public Boolean getIsConfigured() {
        return isConfigured;
    }

    public void setIsConfigured(Boolean isConfigured) {
        this.isConfigured = isConfigured;
    }

    public MailingAddressResponse getMailingAddress() {
        return mailingAddress;
    }

    public void setMailingAddress(MailingAddressResponse mailingAddress) {
        this.mailingAddress = mailingAddress;
    }

    public GeoLocationResponse getPosition() {
        return position;
    }

    public void setPosition(GeoLocationResponse position) {
        this.position = position;
    }

    public RegionPojo getRegion() {
        return region;
    }

    public void setRegion(RegionPojo region) {
        this.region = region;
    }

    public String getContactName() {
        return contactName;
    }

    public void setContactName(String contactName) {
        this.contactName = contactName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Integer getNumberOfEmployees() {
        return numberOfEmployees;
    }

    public void setNumberOfEmployees(Integer numberOfEmployees) {
        this.numberOfEmployees = numberOfEmployees;
    }

    public String getTierCategoryId() {
        return tierCategoryId;
    }

    public void setTierCategoryId(String tierCategoryId) {
        this.tierCategoryId = tierCategoryId;
    }

    /**
     * Null on instances made by the no-argument constructor until it is set or deserialized, so
     * callers that add messages must check for null there.
     */
    public List<String> getClientMessages() {
        return clientMessages;
    }

    public void setClientMessages(List<String> clientMessages) {
        this.clientMessages = clientMessages;
    }

    public MultipleDeviceEntitiesResponse getDevices() {
        return devices;
    }

    public void setDevices(MultipleDeviceEntitiesResponse devices) {
        this.devices = devices;
    }

    public BusinessHoursPojo getBusinessHours() {
        return businessHours;
    }

    public void setBusinessHours(BusinessHoursPojo businessHours) {
        this.businessHours = businessHours;
    }

    public Set<String> getTags() {
        return tags;
    }

    public void setTags(Set<String> tags) {
        this.tags = tags;
    }

    /**
     * Postal address of a site.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class MailingAddressResponse {
        /**
         * All six fields are optional strings with no validation; JSON keys the class does not
         * know are ignored because of the annotation above.
         */
        private String address1;
        private String address2;
        private String city;
        private String state;
        private String zip;
        private String country;

        public MailingAddressResponse() {
        }

        public MailingAddressResponse(String address1, String address2, String city, String state, String zip, String country) {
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

        public void setAddress1(String address1) {
            this.address1 = address1;
        }

        public String getAddress2() {
            return address2;
        }

        public void setAddress2(String address2) {
            this.address2 = address2;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getZip() {
            return zip;
        }

        public void setZip(String zip) {
            this.zip = zip;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }
    }

    /**
     * Map position of a site.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class GeoLocationResponse {
        /**
         * Boxed Doubles so a missing coordinate stays null instead of reading as 0.0, which is a
         * real position on the equator.
         */
        private Double latitude;
        private Double longitude;

        public GeoLocationResponse() {
        }

        public GeoLocationResponse(Double latitude, Double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public Double getLatitude() {
            return latitude;
        }

        public void setLatitude(Double latitude) {
            this.latitude = latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

        public void setLongitude(Double longitude) {
            this.longitude = longitude;
        }
    }

    /**
     * A device of a site: its serial, system name, whether it is a WAN device and whether it is
     * tagged as an Omni device.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DeviceEntityResponse {
        private String deviceSerial;
        private String systemName;
        /**
         * Primitive booleans default to false, so JSON without a wan or taggedOmni key gives a
         * non-WAN, untagged device.
         */
        private boolean wan;
        private boolean taggedOmni;

        public DeviceEntityResponse() {
        }

        public DeviceEntityResponse(String deviceSerial, String systemName, boolean wan, boolean taggedOmni) {
            this.deviceSerial = deviceSerial;
            this.systemName = systemName;
            this.wan = wan;
            this.taggedOmni = taggedOmni;
        }

        public String getDeviceSerial() {
            return deviceSerial;
        }

        public void setDeviceSerial(String deviceSerial) {
            this.deviceSerial = deviceSerial;
        }

        public String getSystemName() {
            return systemName;
        }

        public void setSystemName(String systemName) {
            this.systemName = systemName;
        }

        public boolean isWan() {
            return wan;
        }

        public void setWan(boolean wan) {
            this.wan = wan;
        }

        /**
         * Jackson names this property taggedOmni, taken from the is-prefixed getter on a primitive
         * boolean.
         */
        public boolean isTaggedOmni() {
            return taggedOmni;
        }

        public void setTaggedOmni(boolean taggedOmni) {
            this.taggedOmni = taggedOmni;
        }
    }
}
