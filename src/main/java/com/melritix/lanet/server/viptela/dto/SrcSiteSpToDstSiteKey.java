/*
 * Directional key that groups per-path data by source site, the source's service provider and
 * destination site. SrcSiteSpToDstSitePerformanceResult and SrcSiteSpToDstSitePerformanceDto use
 * it as their map key.
 */
package com.melritix.lanet.server.viptela.dto;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class SrcSiteSpToDstSiteKey {
    private final String srcSite;
    private final String serviceProvider;
    private final String dstSite;

    /**
     * Argument order is source site, service provider, destination site. This differs from
     * SiteToSiteSpKey (source, destination, provider), and since all three are strings, mixing
     * them up swaps values silently.
     */
    public SrcSiteSpToDstSiteKey(String srcSite, String serviceProvider, String dstSite) {
        ValidationUtils.checkEmptyString(srcSite);
        ValidationUtils.checkEmptyString(serviceProvider);
        ValidationUtils.checkEmptyString(dstSite);
        this.srcSite = srcSite;
        this.serviceProvider = serviceProvider;
        this.dstSite = dstSite;
    }

    public String getSourceSite() {
        return srcSite;
    }

    public String getDestinationSite() {
        return dstSite;
    }

    public String getServiceProvider() {
        return serviceProvider;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SrcSiteSpToDstSiteKey that = (SrcSiteSpToDstSiteKey) o;
        return srcSite.equals(that.srcSite) &&
                serviceProvider.equals(that.serviceProvider) &&
                dstSite.equals(that.dstSite);
    }

    @Override
    public int hashCode() {
        return Objects.hash(srcSite, serviceProvider, dstSite);
    }
}
