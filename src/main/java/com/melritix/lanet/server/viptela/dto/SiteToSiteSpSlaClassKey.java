/*
 * Directional key like SiteToSiteSpKey, extended with an SLA class name: source site, destination
 * site, the source's service provider and the SLA class. Each of the four strings passes through
 * ValidationUtils.checkEmptyString before it is stored. Equality covers all four, so the same site
 * pair and provider under two SLA classes are two distinct keys.
 */
package com.melritix.lanet.server.viptela.dto;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class SiteToSiteSpSlaClassKey {
    private final String sourceSite;
    private final String destinationSite;
    private final String srcServiceProvider;
    private final String slaClassName;

    public SiteToSiteSpSlaClassKey(String sourceSite, String destinationSite, String srcServiceProvider, String slaClassName) {
        ValidationUtils.checkEmptyString(sourceSite);
        ValidationUtils.checkEmptyString(destinationSite);
        ValidationUtils.checkEmptyString(srcServiceProvider);
        ValidationUtils.checkEmptyString(slaClassName);
        this.sourceSite = sourceSite;
        this.destinationSite = destinationSite;
        this.srcServiceProvider = srcServiceProvider;
        this.slaClassName = slaClassName;
    }

    public String getSourceSite() {
        return sourceSite;
    }

    public String getDestinationSite() {
        return destinationSite;
    }

    public String getSrcServiceProvider() {
        return srcServiceProvider;
    }

    public String getSlaClassName() {
        return slaClassName;
    }

    /**
     * Field order in equals and hashCode matches the constructor. Adding a field means updating
     * both methods, or equal keys could hash to different buckets.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SiteToSiteSpSlaClassKey that = (SiteToSiteSpSlaClassKey) o;
        return Objects.equals(sourceSite, that.sourceSite) &&
                Objects.equals(destinationSite, that.destinationSite) &&
                Objects.equals(srcServiceProvider, that.srcServiceProvider) &&
                Objects.equals(slaClassName, that.slaClassName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceSite, destinationSite, srcServiceProvider, slaClassName);
    }
}
