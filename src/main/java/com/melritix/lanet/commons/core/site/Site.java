/*
 * Holds an immutable description of a site: identity, name, flags, IP ranges, address,
 * coordinates, region, contact details and a tier category id. The main constructor requires a
 * non-empty id and a trimmed non-empty name, and turns the IP ranges into an immutable set.
 * Changes go through toBuilder: the Builder copies a site's fields and lets callers replace some
 * of them, and toSite passes them back through the same constructor, so those checks run again.
 * MailingAddress and GeoLocation are nested value types compared field by field.
 */
package com.melritix.lanet.commons.core.site;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.site.regions.ImmutableLinkedRegion;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public final class Site implements Serializable {

    private final String id;
    private final String siteName;
    private final String siteDescription;
    private final String type;
    /**
     * Boxed Booleans: only the short constructors fix the two flags to false, while the full
     * constructor accepts null for them.
     */
    private final Boolean isDataCenter;
    /**
     * Never null, because the constructor replaces a null argument with an empty immutable set.
     */
    private final ImmutableSet<IpAddressRange> ipRanges;
    private final Boolean isConfigured;
    private final MailingAddress mailingAddress;
    private final GeoLocation position;
    private final ImmutableLinkedRegion region;
    private final String contactName;
    private final String phoneNumber;
    private final String email;
    /**
     * Boxed so it can be null, but the Builder can only set it from a primitive int and never back
     * to null.
     */
    private final Integer numberOfEmployees;
    /**
     * The short constructors store an empty string here rather than null, and no Builder method
     * changes it, so it only carries over from the source site.
     */
    private final String tierCategoryId;

    /**
     * Uses the literal id "default", so new Site("HQ") and new Site(" HQ ") are equal, because
     * both get that id, the same defaults and the trimmed name "HQ".
     */
    public Site(String siteName) {
        this("default", siteName);
    }

    /**
     * Fills in defaults: both flags false, an empty IP range set, an empty tier category id and
     * null for every other field.
     */
    public Site(String id, String siteName) {
        this(id, siteName, null, null, false, CollectionUtils.emptyImmutableSet(), false, null, null, null, null, null, null, null, "");
    }

    public Site(String id, String siteName, String siteDescription, String type, Boolean isDataCenter, Set<IpAddressRange> ipRanges, Boolean isConfigured, MailingAddress mailingAddress, GeoLocation position, ImmutableLinkedRegion region, String contactName, String phoneNumber, String email, Integer numberOfEmployees, String tierCategoryId) {
        // The id is not trimmed, unlike the name, so surrounding spaces in an id are kept.
        ValidationUtils.checkEmptyString(id);
        ValidationUtils.checkNull(siteName);

        // Trimming before the empty check means a name of only spaces reaches checkEmptyString as
        // an empty string, and " HQ " is stored as "HQ".
        siteName = siteName.trim();
        ValidationUtils.checkEmptyString(siteName);

        this.id = id;
        this.siteName = siteName;
        this.siteDescription = siteDescription;
        this.type = type;
        this.isDataCenter = isDataCenter;
        // Null becomes an empty immutable set; any other set is converted through
        // CollectionUtils.toImmutableSet.
        this.ipRanges = (ipRanges == null) ? CollectionUtils.<IpAddressRange> emptyImmutableSet() : CollectionUtils.toImmutableSet(ipRanges);
        this.isConfigured = isConfigured;
        this.mailingAddress = mailingAddress;
        this.position = position;
        this.region = region;
        this.contactName = contactName;
        this.phoneNumber = phoneNumber;
        this.email = email;
        this.numberOfEmployees = numberOfEmployees;
        this.tierCategoryId = tierCategoryId;
    }

    public String getType() {
        return type;
    }

    public Boolean getIsDataCenter() {
        return isDataCenter;
    }

    /**
     * Declared as Set but returns the ImmutableSet field itself.
     */
    public Set<IpAddressRange> getIpRanges() {
        return ipRanges;
    }

    public Boolean getIsConfigured() {
        return isConfigured;
    }

    public String getId() {
        return id;
    }

    public String getSiteName() {
        return siteName;
    }

    public MailingAddress getMailingAddress() {
        return mailingAddress;
    }

    public GeoLocation getPosition() {
        return position;
    }

    public ImmutableLinkedRegion getRegion() {
        return region;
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

    public String getSiteDescription() {
        return siteDescription;
    }

    /**
     * Starts a Builder seeded with every field of this site, and the site itself stays unchanged.
     */
    public Builder toBuilder() {
        return new Builder(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        Site site = (Site) o;
        // Compares all fifteen fields, including ipRanges and the nested address and location,
        // which are compared by their own equals.
        return Objects.equals(id, site.id) && Objects.equals(siteName, site.siteName) && Objects.equals(siteDescription, site.siteDescription) && Objects.equals(type, site.type) && Objects.equals(isDataCenter, site.isDataCenter) && Objects.equals(ipRanges, site.ipRanges) && Objects.equals(isConfigured, site.isConfigured) && Objects.equals(mailingAddress, site.mailingAddress) && Objects.equals(position, site.position) && Objects.equals(region, site.region) && Objects.equals(contactName, site.contactName) && Objects.equals(phoneNumber, site.phoneNumber) && Objects.equals(email, site.email) && Objects.equals(numberOfEmployees, site.numberOfEmployees) && Objects.equals(tierCategoryId, site.tierCategoryId);
    }

    @Override
    public int hashCode() {
        // Hashes the same fifteen fields that equals compares, so equal sites get equal hash
        // codes.
        return Objects.hash(id, siteName, siteDescription, type, isDataCenter, ipRanges, isConfigured, mailingAddress, position, region, contactName, phoneNumber, email, numberOfEmployees, tierCategoryId);
    }

    @Override
    public String toString() {
        // Quotes most string fields but prints type unquoted, and prints nested objects through
        // their own toString.
        return "Site{" + "id='" + id + '\'' + ", siteName='" + siteName + '\'' + ", siteDescription='" + siteDescription + '\'' + ", type=" + type + ", isDataCenter=" + isDataCenter + ", ipRanges=" + ipRanges + ", isConfigured=" + isConfigured + ", mailingAddress=" + mailingAddress + ", position=" + position + ", region=" + region + ", contactName='" + contactName + '\'' + ", phoneNumber='" + phoneNumber + '\'' + ", email='" + email + '\'' + ", numberOfEmployees=" + numberOfEmployees + ", tierCategoryId='" + tierCategoryId + '\'' + '}';
    }

    /**
     * A utility class to help build Site instances. Useful for updating an existent instance.
     */
    public static class Builder {

        /**
         * Mutable working copies of the Site fields; nothing is checked until toSite, except in
         * the with-methods that validate their argument.
         */
        private String id;
        private String siteName;
        private String siteDescription;
        private String type;
        private Boolean isDataCenter;
        private Set<IpAddressRange> ipRanges;
        private Boolean isConfigured;
        private MailingAddress mailingAddress;
        private GeoLocation position;
        private ImmutableLinkedRegion region;
        private String contactName;
        private String phoneNumber;
        private String email;
        private Integer numberOfEmployees;
        private String tierCategoryId;

        /**
         * Private, so a Builder can only come from toBuilder. The address and location are rebuilt
         * through their copy constructors, while the region and the strings are shared as is.
         */
        private Builder(Site site) {
            ValidationUtils.checkNull(site);
            this.id = site.id;
            this.siteName = site.siteName;
            this.siteDescription = site.siteDescription;
            this.type = site.type;
            this.isDataCenter = site.isDataCenter;
            this.ipRanges = CollectionUtils.toImmutableSet(site.ipRanges);
            this.isConfigured = site.isConfigured;
            this.mailingAddress = site.mailingAddress != null ? new MailingAddress(site.mailingAddress) : null;
            this.position = site.position != null ? new GeoLocation(site.position) : null;
            this.region = site.region;
            this.contactName = site.contactName;
            this.phoneNumber = site.phoneNumber;
            this.email = site.email;
            this.numberOfEmployees = site.numberOfEmployees;
            this.tierCategoryId = site.tierCategoryId;
        }

        public Builder withId(String id) {
            ValidationUtils.checkEmptyString(id);
            this.id = id;
            return this;
        }

        /**
         * Applies the same trim-then-check rule as the Site constructor, so a blank name fails
         * here rather than in toSite.
         */
        public Builder withSiteName(String siteName) {
            ValidationUtils.checkNull(siteName);

            siteName = siteName.trim();
            ValidationUtils.checkEmptyString(siteName);
            this.siteName = siteName;
            return this;
        }

        /**
         * Rejects null, so a builder cannot clear a position the source site had; the same holds
         * for every with-method that calls checkNull.
         */
        public Builder withGeoLocation(GeoLocation geoLocation) {
            ValidationUtils.checkNull(geoLocation);
            this.position = geoLocation;
            return this;
        }

        /**
         * The only with-method with no argument check, so passing null removes the region.
         */
        public Builder withRegion(ImmutableLinkedRegion region) {
            this.region = region;
            return this;
        }

        public Builder withIpRanges(Set<IpAddressRange> ipRanges) {
            ValidationUtils.checkNull(ipRanges);
            this.ipRanges = CollectionUtils.toImmutableSet(ipRanges);
            return this;
        }

        public Builder isDataCenter(Boolean isDataCenter) {
            ValidationUtils.checkNull(isDataCenter);
            this.isDataCenter = isDataCenter;
            return this;
        }

        public Builder withSiteDescription(String siteDescription) {
            ValidationUtils.checkNull(siteDescription);
            this.siteDescription = siteDescription;
            return this;
        }

        public Builder withContactName(String contactName) {
            ValidationUtils.checkNull(contactName);
            this.contactName = contactName;
            return this;
        }

        public Builder withEmail(String email) {
            ValidationUtils.checkNull(email);
            this.email = email;
            return this;
        }

        public Builder withPhoneNumber(String phoneNumber) {
            ValidationUtils.checkNull(phoneNumber);
            this.phoneNumber = phoneNumber;
            return this;
        }

        public Builder withMailingAddress(MailingAddress mailingAddress) {
            ValidationUtils.checkNull(mailingAddress);
            this.mailingAddress = mailingAddress;
            return this;
        }

        /**
         * Takes a primitive int, autoboxed on store, so this field cannot be reset to null through
         * the builder.
         */
        public Builder withNumberOfEmployees(int numberOfEmployees) {
            this.numberOfEmployees = numberOfEmployees;
            return this;
        }

        public Builder withType(String type) {
            ValidationUtils.checkNull(type);
            this.type = type;
            return this;
        }

        /**
         * Goes through the full constructor, so the id and name are checked again and ipRanges is
         * converted once more. isConfigured and tierCategoryId have no with-method and keep the
         * source site's values.
         */
        public Site toSite() {
            return new Site(id, siteName, siteDescription, type, isDataCenter, ipRanges, isConfigured, mailingAddress, position, region, contactName, phoneNumber, email, numberOfEmployees, tierCategoryId);
        }
    }

    /**
     * Plain value holder for a postal address; any part may be null, and equality and hashing use
     * all six parts.
     */
    @Immutable
    public static final class MailingAddress implements Serializable {

        private final String address1;
        private final String address2;
        private final String city;
        private final String state;
        private final String zip;
        private final String country;

        /**
         * Copy constructor used by Site.Builder; it reads through the getters and rejects a null
         * source.
         */
        public MailingAddress(MailingAddress address) {
            ValidationUtils.checkNull(address);
            this.address1 = address.getAddress1();
            this.address2 = address.getAddress2();
            this.city = address.getCity();
            this.state = address.getState();
            this.zip = address.getZip();
            this.country = address.getCountry();
        }

        public MailingAddress(String address1, String address2, String city, String state, String zip, String country) {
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

        @Override
        public String toString() {
            return "MailingAddress [address1=" + address1 + ", address2=" + address2 + ", city=" + city + ", state=" + state + ", zip=" + zip + ", country=" + country + "]";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            MailingAddress that = (MailingAddress) o;
            return Objects.equals(address1, that.address1) && Objects.equals(address2, that.address2) && Objects.equals(city, that.city) && Objects.equals(state, that.state) && Objects.equals(zip, that.zip) && Objects.equals(country, that.country);
        }

        @Override
        public int hashCode() {
            return Objects.hash(address1, address2, city, state, zip, country);
        }
    }

    /**
     * A latitude and longitude pair held as boxed Doubles and compared by value in equals and
     * hashCode.
     */
    @Immutable
    public static final class GeoLocation implements Serializable {

        private final Double latitude;
        private final Double longitude;

        /**
         * Reads the fields directly and rejects a null source; Site.Builder uses it to copy a
         * site's position.
         */
        public GeoLocation(GeoLocation geoLocation) {
            ValidationUtils.checkNull(geoLocation);

            this.latitude = geoLocation.latitude;
            this.longitude = geoLocation.longitude;
        }

        public GeoLocation(Double latitude, Double longitude) {
            // Both values are handed to checkAllNull as one array before being stored.
            ValidationUtils.checkAllNull(new Object[] { latitude, longitude });
            this.latitude = latitude;
            this.longitude = longitude;
        }

        public Double getLatitude() {
            return latitude;
        }

        public Double getLongitude() {
            return longitude;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o)
                return true;
            if (o == null || getClass() != o.getClass())
                return false;
            GeoLocation that = (GeoLocation) o;
            // Objects.equals on Double uses Double.equals, so 0.0 and -0.0 differ and NaN equals
            // NaN.
            return Objects.equals(latitude, that.latitude) && Objects.equals(longitude, that.longitude);
        }

        @Override
        public int hashCode() {
            return Objects.hash(latitude, longitude);
        }

        @Override
        public String toString() {
            return "GeoLocation{" + "latitude=" + latitude + ", longitude=" + longitude + '}';
        }
    }
}
