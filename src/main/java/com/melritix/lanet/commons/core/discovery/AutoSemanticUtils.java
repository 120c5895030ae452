/*
 * Static helpers that map IP addresses to site names and convert between sets of IP ranges and
 * text. Lookups either scan pre-tagged site range resources or walk every site from a
 * SitesManager. The single-name lookups take the first entry of getMatchingSiteNameListFromIp and
 * fall back to null or to the unspecified site's name. getIpRangesString renders a set as sorted,
 * comma-separated text. parseIpRangeFromString reads comma- or space-separated entries into a set
 * and drops any entry written with a hyphen.
 */
package com.melritix.lanet.commons.core.discovery;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.IpAddressStringParser;
import com.melritix.lanet.commons.core.site.Site;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.site.SiteIpRangesResource;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.IpAddressSet;
import com.melritix.lanet.commons.domain.ip.IpUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoSemanticUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Returns the trimmed name of the first resource whose ranges contain the address. The scan
     * stops at that first hit, so a null or blank name there yields null even if a later resource
     * also matches. A null address, or a null or empty list, returns null without scanning.
     */
    public static String getPreTaggedSiteNameForIpOrNull(IpAddress ipAddress, List<SiteIpRangesResource> preTaggedSiteIpRanges) {
        if (ipAddress == null || preTaggedSiteIpRanges == null || preTaggedSiteIpRanges.isEmpty()) {
            return null;
        }
        for (SiteIpRangesResource siteIpRanges : preTaggedSiteIpRanges) {
            IpAddressSet set = new IpAddressSet(siteIpRanges.getIpRanges());
            if (set.contains(ipAddress)) {
                String name = siteIpRanges.getName();
                if (name == null) {
                    return null;
                } else {
                    name = name.trim();
                    return name.isEmpty() ? null : name;
                }
            }
        }
        return null;
    }

    /**
     * Parses the text and delegates to getMatchingSiteNameFromIpOrNull. A parse failure, or any
     * exception thrown by the lookup inside the try, yields null. The null checks run before the
     * try, so whatever they raise is not caught here.
     */
    public static String getMatchingSiteNameFromIpStringOrNull(String ipAddressString, SitesManager sitesManager) {
        ValidationUtils.checkNull(ipAddressString);
        ValidationUtils.checkNull(sitesManager);

        IpAddressStringParser parser = new IpAddressStringParser();
        IpAddress ipAddress;
        try {
            ipAddress = parser.parse(ipAddressString);
            return getMatchingSiteNameFromIpOrNull(ipAddress, sitesManager);
        } catch (Exception e) {
            return null;
        }
    }

    public static String getMatchingSiteNameFromIpOrNull(IpAddress ipAddress, SitesManager sitesManager) {
        ValidationUtils.checkNull(ipAddress);
        ValidationUtils.checkNull(sitesManager);

        List<String> matchingSiteNames = getMatchingSiteNameListFromIp(ipAddress, sitesManager);
        return matchingSiteNames.isEmpty() ? null : matchingSiteNames.get(0);
    }

    /**
     * Same as the string OrNull variant, except a caught exception yields the unspecified site's
     * name rather than null.
     */
    public static String getMatchingSiteNameFromIpStringOrUnspecified(String ipAddressString, SitesManager sitesManager) {
        ValidationUtils.checkNull(ipAddressString);
        ValidationUtils.checkNull(sitesManager);

        IpAddressStringParser parser = new IpAddressStringParser();
        IpAddress ipAddress;
        try {
            ipAddress = parser.parse(ipAddressString);
            return getMatchingSiteNameFromIpOrUnspecified(ipAddress, sitesManager);
        } catch (Exception e) {
            return SiteConstants.UNSPECIFIED_SITE.getSiteName();
        }
    }

    public static String getMatchingSiteNameFromIpOrUnspecified(IpAddress ipAddress, SitesManager sitesManager) {
        ValidationUtils.checkNull(ipAddress);
        ValidationUtils.checkNull(sitesManager);

        List<String> matchingSiteNames = getMatchingSiteNameListFromIp(ipAddress, sitesManager);
        return matchingSiteNames.isEmpty() ? SiteConstants.UNSPECIFIED_SITE.getSiteName() : matchingSiteNames.get(0);
    }

    public static List<String> getMatchingSiteNameListFromIp(IpAddress ipAddress, SitesManager sitesManager) {
        ValidationUtils.checkNull(ipAddress);
        ValidationUtils.checkNull(sitesManager);

        List<String> exactMatchList = new ArrayList<>();
        List<String> rangeMatchList = new ArrayList<>();

        List<Site> sites = sitesManager.getSites();
        for (Site site : sites) {
            Set<IpAddressRange> ipRanges = site.getIpRanges();
            for (IpAddressRange ipAddressRange : ipRanges) {
                // The address is turned into a single-address range so it can be compared with
                // equals; a match here means the site names this exact address.
                if (ipAddressRange.equals(IpAddressRange.newIpAddressInstance(ipAddress))) {
                    exactMatchList.add(site.getSiteName());
                    break;
                } else if (ipAddressRange.contains(ipAddress)) {
                    rangeMatchList.add(site.getSiteName());
                    break;
                }
            }
        }
        // Appending range matches after exact ones is what gives exact matches priority at get(0).
        exactMatchList.addAll(rangeMatchList);
        return exactMatchList;
    }

    /**
     * Sorts a copy by IpAddressRange's natural order, so the text does not depend on set iteration
     * order. Null or empty input gives an empty string. The ", " separator is one that
     * parseIpRangeFromString splits on.
     */
    public static String getIpRangesString(Set<IpAddressRange> ipRanges) {
        String listString = "";
        if (ipRanges != null && !ipRanges.isEmpty()) {
            List<IpAddressRange> orderedList = new ArrayList<>();
            orderedList.addAll(ipRanges);
            Collections.sort(orderedList);
            listString = orderedList.stream().map(IpAddressRange::toString).collect(Collectors.joining(", "));
        }
        return listString;
    }

	/**
	 * The input must be non-null because it is trimmed directly; blank input returns an empty set.
	 * Entries that fail both parsers are logged and skipped rather than failing the whole call.
	 */
	public static Set<IpAddressRange> parseIpRangeFromString(String ipRangesString) {
		Set<IpAddressRange> ipAddressRanges = new HashSet<>();
		ipRangesString = ipRangesString.trim();
		if (!ipRangesString.isEmpty()) {
			ipRangesString = ipRangesString.replaceAll(",", "\n");
			ipRangesString = ipRangesString.replaceAll(" ", "\n");
			String[] valueStrings = ipRangesString.split("\n");
			for (String valueString : valueStrings) {
				valueString = valueString.trim();
				if (!valueString.isEmpty()) {
					try {
						// IPv4 parsing is tried first; a ParseException falls through to the IPv6
						// parser.
						IpAddressRange range = IpUtils.parseIpv4AddressRangeStringToValue(valueString);
						// A hyphenated entry may parse successfully as a range, but it is logged
						// and dropped, so only hyphen-free entries reach the set.
						if (valueString.contains("-")) {
							LOGGER.warn(valueString + " contains IP address range. Ranges are not valid IP mapping for site. Skipping.");
						} else {
							ipAddressRanges.add(range);
						}
					} catch (ParseException e) {
						try {
							// The same hyphen rule applies to entries that parse only as IPv6.
							IpAddressRange range = IpUtils.parseIpv6AddressRangeStringToValue(valueString);
							if (valueString.contains("-")) {
								LOGGER.warn(valueString + " contains IP address range. Ranges are not valid IP mapping for site. Skipping.");
							} else {
								ipAddressRanges.add(range);
							}
						} catch (ParseException e1) {
							LOGGER.warn(valueString + " is not a valid IP mapping for site. Skipping.");
						}
					}
				}
			}
		}

		return ipAddressRanges;
	}
}
