/*
 * Builds string ids for topology nodes by putting a two-letter kind code in front of a name, so
 * nodes of different kinds cannot share an id even when the name is the same. The overloads that
 * take a Site read its site name and delegate to the String overloads, which do the validation.
 */
package com.melritix.lanet.server.core.topology.webui;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Subnet;
import com.melritix.lanet.commons.core.site.Site;

public final class TopologyNodeIdGenerator {

    /**
     * Each kind has its own two-letter prefix; keep them distinct, since an id is only the prefix
     * followed by the name.
     */
    public static final String UNKNOWN_CHILD_SITE_NODE_ID_PREFIX = "US";
    public static final String INTERNET_CHILD_SITE_NODE_ID_PREFIX = "IN";
    public static final String DEVICE_NODE_ID_PREFIX = "DV";
    public static final String SUBNET_NODE_ID_PREFIX = "SN";
    public static final String L2_CLOUD_NODE_ID_PREFIX = "LC";
    public static final String SERVICE_PROVIDER_NODE_ID_PREFIX = "SP";
    public static final String SITE_NODE_ID_PREFIX = "ST";
    public static final String SITE_PERF_NODE_ID_PREFIX = "PF";
    public static final String OTHER_SITES_NODE_ID_PREFIX = "OS";

    private static final String DELIMITER = "->";
    /**
     * Child-site ids add a fixed word and the arrow delimiter before the parent site's name; for
     * parent Boston the unknown child id is USUnknown->Boston.
     */
    private static final String UNKNOWN_CHILD_SITE_PREFIX = UNKNOWN_CHILD_SITE_NODE_ID_PREFIX + "Unknown" + DELIMITER;
    private static final String INTERNET_CHILD_SITE_PREFIX = INTERNET_CHILD_SITE_NODE_ID_PREFIX + "Internet" + DELIMITER;

    public static String getNodeIdForSite(Site site) {
        ValidationUtils.checkNull(site);

        String siteName = site.getSiteName();
        return getNodeIdForSite(siteName);
    }

    public static String getNodeIdForSitePerformance(Site site) {
        ValidationUtils.checkNull(site);

        String siteName = site.getSiteName();
        return getNodeIdForSitePerformance(siteName);
    }

    /**
     * Takes no name, so there is only one other-sites node id, the bare prefix.
     */
    public static String getNodeIdForOtherSites() {
        return OTHER_SITES_NODE_ID_PREFIX;
    }

    /**
     * The parent is only checked with checkNull here, unlike site names, which go through
     * checkEmptyString.
     */
    public static String getUnknownChildeSiteNodeIdForSite(String parentSite) {
        ValidationUtils.checkNull(parentSite);

        return UNKNOWN_CHILD_SITE_PREFIX + parentSite;
    }

    public static String getInternetChildSiteNodeIdForSite(String parentSite) {
        ValidationUtils.checkNull(parentSite);

        return INTERNET_CHILD_SITE_PREFIX + parentSite;
    }

    /**
     * Example: site Boston gives STBoston and its performance node gives PFBoston, so the two
     * nodes of one site have different ids.
     */
    public static String getNodeIdForSite(String siteName) {
        ValidationUtils.checkEmptyString(siteName);

        return SITE_NODE_ID_PREFIX + siteName;
    }

    public static String getNodeIdForSitePerformance(String siteName) {
        ValidationUtils.checkEmptyString(siteName);

        return SITE_PERF_NODE_ID_PREFIX + siteName;
    }

    public static String getNodeIdForDevice(String deviceSystemName) {
        ValidationUtils.checkEmptyString(deviceSystemName);

        return DEVICE_NODE_ID_PREFIX + deviceSystemName;
    }

    public static String getNodeIdForSubnet(Ipv4Subnet subnet) {
        ValidationUtils.checkNull(subnet);

        return SUBNET_NODE_ID_PREFIX + subnet.format();
    }

    public static String getNodeIdForL2Cloud(String deviceName1, String interfaceName1, String deviceName2, String interfaceName2) {
        ValidationUtils.checkEmptyString(deviceName1);
        ValidationUtils.checkEmptyString(interfaceName1);
        ValidationUtils.checkEmptyString(deviceName2);
        ValidationUtils.checkEmptyString(interfaceName2);

        // Devices and interfaces are joined with arrows in argument order, so r1 Gi0/1 and r2
        // Gi0/2 give LCr1->Gi0/1->r2->Gi0/2, and swapping the two ends gives a different id.
        return L2_CLOUD_NODE_ID_PREFIX + deviceName1 + DELIMITER + interfaceName1 + DELIMITER + deviceName2 + DELIMITER + interfaceName2;
    }

    public static String getNodeIdForServiceProvider(String serviceProvider) {
        ValidationUtils.checkEmptyString(serviceProvider);

        return SERVICE_PROVIDER_NODE_ID_PREFIX + serviceProvider;
    }

}
