/*
 * Resolves a flow to the first custom application, in list order, whose definition matches it, so
 * earlier entries take priority. The constructor copies the list into an immutable list and scans
 * it once to set four flags telling which kinds of criteria appear. Each resolve call builds one
 * SimpleCustomApplicationMatcher from the flow's attributes and offers it to each application in
 * turn.
 */
package com.melritix.lanet.commons.core.customapp;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.common.domain.ip.Ipv4Address;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class SimpleCustomApplicationResolver implements CustomApplicationResolver, Serializable {

    private final ImmutableList<CustomApplication> applications;
    private final boolean hasUrls;
    private final boolean hasIpAddressRanges;
    private final boolean hasPorts;
    private final boolean hasNbarIds;

    public SimpleCustomApplicationResolver(CustomApplication... applications) {
        this(Arrays.asList(applications));
    }

    public SimpleCustomApplicationResolver(List<CustomApplication> applications) {
        // A null list is rejected up front. Its elements are used as given by the scan below.
        if (applications == null) {
            throw new IllegalArgumentException("applications is null");
        }
        this.applications = CollectionUtils.toImmutableList(applications);
        boolean hasUrls = false;
        boolean hasIpAddressRanges = false;
        boolean hasPorts = false;
        boolean hasNbarIds = false;
        // The scan stops early once all four flags are true, so each branch checks the other three
        // after setting its own. URL definitions skip the classic checks via continue. For
        // example, the list [URL app, classic app with ranges, a port map and NBAR ids] sets all
        // four flags on the second entry and breaks.
        for (final CustomApplication application : applications) {
            if (application.isUrlDefinition()) {
                hasUrls = true;
                if (hasIpAddressRanges && hasPorts && hasNbarIds) {
                    break;
                } else {
                    continue;
                }
            }
            final CustomApplicationClassicDefinition classicDefinition = application.getClassicDefinition();
            if (classicDefinition.getIpAddressRanges() != null && !classicDefinition.getIpAddressRanges().isEmpty()) {
                hasIpAddressRanges = true;
                if (hasUrls && hasPorts && hasNbarIds) {
                    break;
                }
            }
            // Any non-null port map counts as having ports, even one that holds no ranges.
            if (classicDefinition.getPortMap() != null) {
                hasPorts = true;
                if (hasUrls && hasIpAddressRanges && hasNbarIds) {
                    break;
                }
            }
            if (classicDefinition.getNbarIds() != null && !classicDefinition.getNbarIds().isEmpty()) {
                hasNbarIds = true;
                if (hasUrls && hasIpAddressRanges && hasPorts) {
                    break;
                }
            }
        }
        this.hasUrls = hasUrls;
        this.hasIpAddressRanges = hasIpAddressRanges;
        this.hasPorts = hasPorts;
        this.hasNbarIds = hasNbarIds;
    }


    @Override
    public List<CustomApplication> getCustomApplications() {
        return applications;
    }

    @Override
    public boolean hasUrls() {
        return hasUrls;
    }

    @Override
    public boolean hasIpAddressRanges() {
        return hasIpAddressRanges;
    }

    @Override
    public boolean hasPorts() {
        return hasPorts;
    }

    @Override
    public boolean hasNbarIds() {
        return hasNbarIds;
    }


    @Override
    public CustomApplication resolveCustomApplication(
            Ipv4Address sourceAddress,
            Ipv4Address destAddress,
            Integer sourcePortNumber,
            Integer destPortNumber,
            Integer protocol,
            Long nbarId,
            String httpHost
    ) {
        // Returns null without scanning when source, destination, protocol, nbarId and host are
        // all null. Ports alone never start a scan, while an empty host string does.
        if (sourceAddress == null && destAddress == null && protocol == null && httpHost == null && nbarId == null && (httpHost == null || httpHost.isEmpty())) {
            return null;
        }
        final SimpleCustomApplicationMatcher customApplicationMatcher = new SimpleCustomApplicationMatcher(
                sourceAddress,
                destAddress,
                sourcePortNumber,
                destPortNumber,
                protocol,
                nbarId,
                httpHost
        );
        // The first match in list order is returned; null means no application matched.
        for (final CustomApplication application : applications) {
            if (application.match(customApplicationMatcher)) {
                return application;
            }
        }
        return null;
    }
}
