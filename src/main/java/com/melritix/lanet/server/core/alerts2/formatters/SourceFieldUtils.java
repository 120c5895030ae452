/*
 * Static helpers build the source-field list for flow-based alerts and resolve a site's region
 * path for display. The list is assembled in a fixed order: an optional region, the alert's site,
 * the device and the five-tuple, then the source site and destination site of the tuple's
 * endpoints. The region text comes from walking a site's region up through its parents.
 */
package com.melritix.lanet.server.core.alerts2.formatters;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.site.SiteConstants;
import com.melritix.lanet.commons.core.site.SiteHelperUtils;
import com.melritix.lanet.commons.core.site.SitesManager;
import com.melritix.lanet.commons.core.site.regions.ImmutableLinkedRegion;
import com.melritix.lanet.commons.core.site.resolver.SiteResolver;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.AlertDisplaySourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.DeviceSourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.FiveTupleSourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.SiteSourceField;
import com.melritix.lanet.server.core.alerts2.formatters.sourcefields.TextSourceField;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGeneratedFiveTuple;

import java.time.Instant;
import java.util.List;
import java.util.StringJoiner;

public class SourceFieldUtils {
    public static List<AlertDisplaySourceField> getFiveTupleSourceFields(DeviceSerial deviceSerial,
                                                                         String deviceName,
                                                                         String siteName,
                                                                         EventGeneratedFiveTuple fiveTuple,
                                                                         Instant instant,
                                                                         SiteResolver siteResolver,
                                                                         SitesManager sitesManager) {
        // deviceName must pass checkEmptyString, but siteName is not validated and is passed as is
        // to the region lookup and the site field helper.
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkEmptyString(deviceName);
        ValidationUtils.checkNull(fiveTuple);
        ValidationUtils.checkNull(instant);
        ValidationUtils.checkNull(siteResolver);
        ValidationUtils.checkNull(sitesManager);

        ImmutableListBuilder<AlertDisplaySourceField> sourceFields = new ImmutableListBuilder<>();

        // The region field goes first and is added only when the site exists and has a region.
        String regionName = getRegionNameFromSiteName(siteName, sitesManager);
        if (regionName != null) {
            sourceFields.add(new TextSourceField(regionName, "Region"));
        }

        sourceFields.add(AlertDisplayUtils.getSiteSourceFieldFromSiteName(siteName));
        sourceFields.add(new DeviceSourceField(deviceSerial, deviceName));
        sourceFields.add(new FiveTupleSourceField(instant, fiveTuple));

        // A null source address adds no Source Site field. Otherwise the resolver, which also gets
        // the device serial, is tried first, then "Internet" for addresses SiteHelperUtils classes
        // as internet, and finally the unspecified site's name.
        Ipv4Address sourceAddress = fiveTuple.getSourceAddress();
        if (sourceAddress != null) {
            String sourceSite = AlertDisplayUtils.getSourceSite(sourceAddress, deviceSerial, siteResolver);
            if (sourceSite != null) {
                sourceFields.add(SiteSourceField.newSourceSiteSourceField(sourceSite));
            }
            else {
                if (SiteHelperUtils.isInternetSite(sourceAddress)) {
                    sourceFields.add(new TextSourceField("Internet", "Source Site"));
                }
                else {
                    sourceFields.add(new TextSourceField(SiteConstants.UNSPECIFIED_SITE.getSiteName(), "Source Site"));
                }
            }
        }

        // The destination follows the same three-step fallback as the source, but the resolver is
        // called without the device serial.
        Ipv4Address destinationAddress = fiveTuple.getDestinationAddress();
        if (destinationAddress != null) {
            String destinationSite = AlertDisplayUtils.getDestinationSite(destinationAddress, siteResolver);
            if (destinationSite != null) {
                sourceFields.add(SiteSourceField.newDestinationSiteSourceField(destinationSite));
            }
            else {
                if (SiteHelperUtils.isInternetSite(destinationAddress)) {
                    sourceFields.add(new TextSourceField("Internet", "Destination Site"));
                }
                else {
                    sourceFields.add(new TextSourceField(SiteConstants.UNSPECIFIED_SITE.getSiteName(), "Destination Site"));
                }
            }
        }

        // freeze hands back the built list, so the caller receives the fields in exactly the order
        // they were added above.
        return sourceFields.freeze();
    }

    /**
     * The result joins region long names from the innermost outward with ", ". A site in region
     * "Dallas" under "Texas" under "North America" gives "Dallas, Texas, North America". Null is
     * returned when the site is unknown or has no region.
     */
    public static String getRegionNameFromSiteName(String siteName, SitesManager sitesManager) {
        ValidationUtils.checkNull(sitesManager);

        // hasSiteByName guards the following getSiteByName, so an unknown site name ends in the
        // null return rather than in a lookup of a missing site.
        if (sitesManager.hasSiteByName(siteName)) {
            ImmutableLinkedRegion region = sitesManager.getSiteByName(siteName).getRegion();
            if (region != null) {
                StringJoiner joiner = new StringJoiner(", ");
                joiner.add(region.getRegion().getLongName());
                region = region.getParent();
                while (region != null) {
                    joiner.add(region.getRegion().getLongName());
                    region = region.getParent();
                }
                return joiner.toString();
            }
        }

        return null;
    }

}
