/*
 * Static conversions in both directions between REST response and request objects and the site
 * domain model: sites, site API state, mailing addresses, geo locations and region chains. The
 * whole-site converters build nested parts through the smaller converters, such as address,
 * position and region, so their null rules carry over. Methods marked by checkNull reject null
 * input, while the part converters return null for null. The device converter uses the config
 * manager and two lookups to build one entity per device serial.
 */
package com.melritix.lanet.server.core.site;

import com.melritix.commons.ex.ConversionException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteApiState;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.regions.ImmutableLinkedRegion;
import com.melritix.lanet.commons.core.site.regions.Region;
import com.melritix.lanet.commons.core.site.regions.RegionUtils;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.omni.OmniHelperUtils;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.server.core.businesshours.BusinessHoursPojo;
import com.melritix.lanet.server.rest.requests.sites.RegionPojo;
import com.melritix.lanet.server.rest.responses.MultipleDeviceEntitiesResponse;
import com.melritix.lanet.server.rest.responses.SiteApiStateResponse;
import com.melritix.lanet.server.rest.responses.SiteResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SiteApiResponsesConverter {

    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Used as the site type when an incoming response has none.
     */
    private static final String UNKNOWN_SITE = "Unknown";

    /**
     * The configured-by-user flag is copied as a Boolean, so a null flag stays null.
     */
    public static SiteApiState convertSiteApiStateResponseToSiteApiStatus(SiteApiStateResponse siteApiStateResponse) {
        ValidationUtils.checkNull(siteApiStateResponse);
        Boolean configuredByUser = siteApiStateResponse.isConfiguredByUser();
        return new SiteApiState(configuredByUser);
    }

    public static SiteApiStateResponse convertSiteApiStateToStateReponse(SiteApiState siteApiState) {
        ValidationUtils.checkNull(siteApiState);
        Boolean configuredByUser = siteApiState.isConfiguredByUser();
        return new SiteApiStateResponse(configuredByUser);
    }

    /**
     * Copies the six address fields one to one; a missing address stays null rather than becoming
     * an empty address.
     */
    public static SiteResponse.MailingAddressResponse convertMailingAddressToResponse(Site.MailingAddress address) {
        if (address == null) {
            return null;
        }

        return new SiteResponse.MailingAddressResponse(
                address.getAddress1(),
                address.getAddress2(),
                address.getCity(),
                address.getState(),
                address.getZip(),
                address.getCountry()
        );
    }

    public static Site.MailingAddress convertResponseToMailingAddress(SiteResponse.MailingAddressResponse addressResponse) {
        if (addressResponse == null) {
            return null;
        }

        return new Site.MailingAddress(
                addressResponse.getAddress1(),
                addressResponse.getAddress2(),
                addressResponse.getCity(),
                addressResponse.getState(),
                addressResponse.getZip(),
                addressResponse.getCountry()
        );
    }

    /**
     * Latitude and longitude are copied as they are, with no range check here.
     */
    public static Site.GeoLocation convertResponseToGeoLocation(SiteResponse.GeoLocationResponse response) {
        if (response == null) {
            return null;
        }

        return new Site.GeoLocation(response.getLatitude(), response.getLongitude());
    }

    public static SiteResponse.GeoLocationResponse convertGeoLocationToResponse(Site.GeoLocation position) {
        if (position == null) {
            return null;
        }

        return new SiteResponse.GeoLocationResponse(position.getLatitude(), position.getLongitude());
    }

    /**
     * Rebuilds a region and its ancestors as a linked chain. The stack comes from
     * RegionUtils.createAncestorStack, walking RegionPojo::getParent. Each popped pojo wraps the
     * chain built so far, so the first popped gets null as its link and the last popped becomes
     * the returned head; popping A, B, then C gives C linked to B linked to A.
     */
    public static ImmutableLinkedRegion convertPojoToLinkedRegion(final RegionPojo pojo)
            throws ConversionException {
        if (pojo == null) {
            return null;
        }

        final Stack<RegionPojo> pojoStack = RegionUtils.createAncestorStack(pojo,
                RegionPojo::getParent);
        ImmutableLinkedRegion previousRegion = null;

        while (!pojoStack.isEmpty()) {
            final RegionPojo poppedRegion = pojoStack.pop();
            previousRegion = new ImmutableLinkedRegion(convertPojoToRegion(poppedRegion),
                    previousRegion);
        }

        return previousRegion;
    }

    /**
     * The type string is turned into a region type by
     * RegionUtils.REGION_TYPE_JSON_STRINGER.fromString; long and short names are copied unchanged.
     */
    public static Region convertPojoToRegion(final RegionPojo pojo) throws ConversionException {
        if (pojo == null) {
            return null;
        }

        // Every converted region gets RegionUtils.STUB_REGION_ID, not an id from the pojo.
        return new Region(RegionUtils.STUB_REGION_ID, pojo.getLongName(), pojo.getShortName(),
                RegionUtils.REGION_TYPE_JSON_STRINGER.fromString(pojo.getType()));
    }

    /**
     * A null response is rejected. The site name is trimmed, with null kept as null, and a missing
     * type becomes "Unknown". The tier category id is passed as site importance. The remaining
     * fields, including the id and the flags, are passed through unchanged.
     */
    public static Site convertSiteResponseToSite(SiteResponse siteResponse) throws ConversionException {
        ValidationUtils.checkNull(siteResponse);
        String id = siteResponse.getId();
        String siteName = siteResponse.getSiteName() != null ? siteResponse.getSiteName().trim() : null;
        String siteDescription = siteResponse.getSiteDescription();
        String type = siteResponse.getType() == null ? UNKNOWN_SITE : siteResponse.getType();
        Boolean isDataCenter = siteResponse.getIsDataCenter();
        Boolean isConfigured = siteResponse.getIsConfigured();
        List<String> siteIpRanges = siteResponse.getSiteIpRanges();
        // A null range list gives an empty, mutable HashSet. Otherwise the strings are converted
        // by SiteHelperUtils.convertIpRangeStringToIpRangesIgnoreException.
        Set<IpAddressRange> ipRanges = siteIpRanges == null ? new HashSet<>()
                : SiteHelperUtils.convertIpRangeStringToIpRangesIgnoreException(siteIpRanges);
        Site.MailingAddress mailingAddress = convertResponseToMailingAddress(siteResponse.getMailingAddress());
        Site.GeoLocation location = convertResponseToGeoLocation(siteResponse.getPosition());
        ImmutableLinkedRegion region;
        // A region failure is logged with the region and site name, then rethrown as a new
        // ConversionException that keeps the original as its cause.
        try {
            region = convertPojoToLinkedRegion(siteResponse.getRegion());
        } catch (final ConversionException e) {
            LOGGER.warn("Unable to convert region {} for site {}", siteResponse.getRegion(),
                    siteName);
            throw new ConversionException(
                    "Unable to convert region " + siteResponse.getRegion() + " for site " + siteName,
                    e);
        }
        String contactName = siteResponse.getContactName();
        String phoneNumber = siteResponse.getPhoneNumber();
        String email = siteResponse.getEmail();
        Integer numberOfEmployees = siteResponse.getNumberOfEmployees();
        String siteImportance = siteResponse.getTierCategoryId();

        return new Site(id, siteName, siteDescription, type, isDataCenter, ipRanges, isConfigured, mailingAddress, location,
                region, contactName, phoneNumber, email, numberOfEmployees, siteImportance);
    }

    /**
     * Fills every field except devices, business hours and tags. A null type becomes an empty
     * string here, not "Unknown" as on the way in. The region is wrapped in a new RegionPojo only
     * when present.
     */
    public static SiteResponse convertSiteToPartialSiteResponse(Site site) {
        ValidationUtils.checkNull(site);
        String id = site.getId();
        String siteName = site.getSiteName();
        String siteDescription = site.getSiteDescription();
        String type = site.getType() == null ? "" : site.getType();
        Boolean isDataCenter = site.getIsDataCenter();
        Set<IpAddressRange> ipRanges = site.getIpRanges();
        Boolean isConfigured = site.getIsConfigured();
        SiteResponse.MailingAddressResponse mailingAddress = convertMailingAddressToResponse(site.getMailingAddress());
        SiteResponse.GeoLocationResponse position = convertGeoLocationToResponse(site.getPosition());
        RegionPojo region = site.getRegion() == null ? null : new RegionPojo(site.getRegion());
        String contactName = site.getContactName();
        String phoneNumber = site.getPhoneNumber();
        String email = site.getEmail();
        Integer numberOfEmployees = site.getNumberOfEmployees();
        String siteImportance = site.getTierCategoryId();

        // The last two constructor arguments are a new empty ArrayList and null;
        // convertSiteToSiteResponse later sets devices, business hours and tags through setters.
        return new SiteResponse(id, siteName, siteDescription, type, isDataCenter, ipRanges, isConfigured, mailingAddress, position,
                region, contactName, phoneNumber, email, numberOfEmployees, siteImportance, new ArrayList<>(), null);
    }

    /**
     * All four arguments are null-checked before the loop. The result holds one entity per serial,
     * in input order. When the config manager has no DeviceInfo for a serial, the entity still
     * carries the serial string, the WAN flag and the omni flag, with a null system name.
     */
    public static List<SiteResponse.DeviceEntityResponse> convertDeviceSerialToResponse(List<DeviceSerial> devices, SdfConfigManager configManager, Extractor<DeviceSerial, Boolean>
            deviceToWanLookup, Extractor<DeviceSerial, Set<String>> deviceToTagsLookup) {
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(devices);
        ValidationUtils.checkNull(deviceToWanLookup);
        ValidationUtils.checkNull(deviceToTagsLookup);
        List<SiteResponse.DeviceEntityResponse> responses = new ArrayList<>();
        for (DeviceSerial deviceSerial : devices) {
            final DeviceInfo info = configManager.getDeviceInfo(deviceSerial);
            // The Boolean from the lookup is assigned to a primitive boolean.
            final boolean isWan = deviceToWanLookup.extract(deviceSerial);
            final boolean taggedOmni = OmniHelperUtils.isTaggedOmni(deviceSerial, deviceToTagsLookup);
            responses.add(info != null ? new SiteResponse.DeviceEntityResponse(deviceSerial.getSerialString(), info.getSystemName(),
                    isWan, taggedOmni) : new SiteResponse.DeviceEntityResponse(deviceSerial.getSerialString(), null, isWan, taggedOmni));
        }

        return responses;
    }

    /**
     * Only siteTags is checked here; a null site is rejected inside
     * convertSiteToPartialSiteResponse, while devices and business hours may be null and are set
     * as given.
     */
    public static SiteResponse convertSiteToSiteResponse(Site site, MultipleDeviceEntitiesResponse devices,
                                                         BusinessHoursPojo businessHours, Set<String> siteTags) {
        ValidationUtils.checkNull(siteTags);
        SiteResponse siteResponse = convertSiteToPartialSiteResponse(site);
        siteResponse.setDevices(devices);
        siteResponse.setBusinessHours(businessHours);
        siteResponse.setTags(siteTags);
        return siteResponse;
    }

    /**
     * Uses the SiteConstants.UNSPECIFIED_SITE constant with no business hours, and an empty tag
     * set so that the siteTags null check passes.
     */
    public static SiteResponse convertUnspecifiedSiteToSiteResponse(MultipleDeviceEntitiesResponse unspecifiedDevices) {
        return convertSiteToSiteResponse(SiteConstants.UNSPECIFIED_SITE, unspecifiedDevices, null, Collections.emptySet());
    }

}
