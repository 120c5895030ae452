/*
 * Turns SiteXmlElement lists into Site objects and back, and turns SiteApiStateXmlElement into
 * SiteApiState and back, all through static methods. Reading resolves each site's region id
 * against the given regions, parses the IP range text and rebuilds the address and position.
 * Writing flattens the same fields, formatting ranges as text and storing a region as its id. Both
 * directions render region ids with RegionXmlConverter.REGION_ID_STRINGER, so an id written by
 * convertSitesToXMLElements matches the map key built when the file is read back.
 */
package com.melritix.lanet.commons.core.site;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.site.SiteXmlElement.MailingAddressXmlElement;
import com.melritix.lanet.commons.core.site.regions.ImmutableLinkedRegion;
import com.melritix.lanet.commons.core.site.regions.RegionXmlConverter;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Converts sites and the site API state to and from their XML form in the sites file.
 */
public final class SiteXMLConverter {

    private static final Logger LOGGER = LogManager.getLogger();

    private SiteXMLConverter() {
    }

    /**
     * Sites keep the order of the elements. A site's region is looked up by id among the given
     * regions; an unknown region id leaves the site without a region. An element that cannot be
     * converted (no id or name, or an IP range that does not parse) is skipped with a warning.
     */
    public static List<Site> convertXMLElementsToSites(List<SiteXmlElement> elements, List<ImmutableLinkedRegion> regions) {
        ValidationUtils.checkNull(elements);

        // Keys each region by the same string form that convertSitesToXMLElements writes as
        // regionId; if two regions give the same id, the later one wins. A null region list leaves
        // the map empty, so every site with a region id is read without a region and logged.
        final Map<String, ImmutableLinkedRegion> regionsById = new HashMap<>();
        if (regions != null) {
            for (ImmutableLinkedRegion region : regions) {
                regionsById.put(RegionXmlConverter.REGION_ID_STRINGER.toString(region.getRegion().getId()), region);
            }
        }

        final List<Site> sites = new ArrayList<>();
        for (SiteXmlElement element : elements) {
            // Catching per element means one bad site is dropped and logged while the rest are
            // still read.
            try {
                sites.add(convertXMLElementToSite(element, regionsById));
            } catch (ParseException | IllegalArgumentException e) {
                LOGGER.warn("Unable to read site {} from xml: {}", element.getSiteName(), e.getMessage());
            }
        }
        return sites;
    }

    private static Site convertXMLElementToSite(SiteXmlElement element, Map<String, ImmutableLinkedRegion> regionsById) throws ParseException {
        // A LinkedHashSet keeps the ranges in file order and collapses duplicates, so two equal
        // ipRange entries give one range on the site.
        final Set<IpAddressRange> ipRanges = new LinkedHashSet<>();
        for (String ipRange : element.getIpRanges()) {
            ipRanges.add(IpAddressRange.parse(IpAddressRange.ParseType.IPV4_AND_IPV6, ipRange));
        }

        final MailingAddressXmlElement address = element.getMailingAddress();
        // A missing mailingAddress element gives a site with no address rather than one whose
        // address fields are all null.
        final Site.MailingAddress mailingAddress = (address == null) ? null
                : new Site.MailingAddress(address.getAddress1(), address.getAddress2(), address.getCity(), address.getState(), address.getZip(), address.getCountry());

        // A position needs both coordinates.
        final Site.GeoLocation position = (element.getLatitude() != null && element.getLongitude() != null)
                ? new Site.GeoLocation(element.getLatitude(), element.getLongitude()) : null;

        final ImmutableLinkedRegion region = (element.getRegionId() == null) ? null : regionsById.get(element.getRegionId());
        // Only a region id that is present but unmatched is logged; a missing id is silent.
        if (element.getRegionId() != null && region == null) {
            LOGGER.warn("Site {} refers to unknown region {}", element.getSiteName(), element.getRegionId());
        }

        return new Site(element.getId(), element.getSiteName(), element.getSiteDescription(), element.getType(), element.getIsDataCenter(),
                ipRanges, element.getIsConfigured(), mailingAddress, position, region, element.getContactName(), element.getPhoneNumber(),
                element.getEmail(), element.getNumberOfEmployees(), element.getTierCategoryId());
    }

    public static List<SiteXmlElement> convertSitesToXMLElements(Collection<Site> sites) {
        ValidationUtils.checkNull(sites);

        // Sized to the number of sites, since each site yields exactly one element.
        final List<SiteXmlElement> elements = new ArrayList<>(sites.size());
        for (Site site : sites) {
            final List<String> ipRanges = new ArrayList<>();
            // format writes the text that IpAddressRange.parse reads back when the file is loaded.
            for (IpAddressRange ipRange : site.getIpRanges()) {
                ipRanges.add(ipRange.format());
            }

            final Site.MailingAddress address = site.getMailingAddress();
            final MailingAddressXmlElement mailingAddress = (address == null) ? null
                    : new MailingAddressXmlElement(address.getAddress1(), address.getAddress2(), address.getCity(), address.getState(), address.getZip(), address.getCountry());

            final Site.GeoLocation position = site.getPosition();
            final ImmutableLinkedRegion region = site.getRegion();

            // A site without a position passes null for both coordinates, and one without a region
            // passes a null regionId, so JAXB writes none of these elements.
            elements.add(new SiteXmlElement(site.getId(), site.getSiteName(), site.getSiteDescription(), site.getType(), site.getIsDataCenter(),
                    ipRanges, site.getIsConfigured(), mailingAddress,
                    (position == null) ? null : position.getLatitude(), (position == null) ? null : position.getLongitude(),
                    (region == null) ? null : RegionXmlConverter.REGION_ID_STRINGER.toString(region.getRegion().getId()),
                    site.getContactName(), site.getPhoneNumber(), site.getEmail(), site.getNumberOfEmployees(), site.getTierCategoryId()));
        }
        return elements;
    }

    /**
     * A file without an API state gives the default state.
     */
    public static SiteApiState convertXMLElementToSiteApiState(SiteApiStateXmlElement element) {
        return (element == null) ? new SiteApiState() : new SiteApiState(element.isConfiguredByUser());
    }

    public static SiteApiStateXmlElement convertSiteApiStateToXMLElement(SiteApiState state) {
        ValidationUtils.checkNull(state);
        // Only the configured-by-user flag is stored.
        return new SiteApiStateXmlElement(state.isConfiguredByUser());
    }
}
