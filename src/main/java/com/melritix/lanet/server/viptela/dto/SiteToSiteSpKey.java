/*
 * Key for traffic from a source site to a destination site over the source's service provider,
 * with all three fields final. Direction matters: swapping source and destination gives a key that
 * is not equal. Equality and hashing cover all three fields.
 */
package com.melritix.lanet.server.viptela.dto;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

/**
 * The class is not final, and equals compares getClass(), so an instance of any subclass never
 * equals an instance of this class.
 */
public class SiteToSiteSpKey {

    private final String sourceSite;
    private final String destinationSite;
    private final String srcServiceProvider;

    public SiteToSiteSpKey(String sourceSite, String destinationSite, String srcServiceProvider) {
        ValidationUtils.checkEmptyString(sourceSite);
        ValidationUtils.checkEmptyString(destinationSite);
        ValidationUtils.checkEmptyString(srcServiceProvider);
        this.sourceSite = sourceSite;
        this.destinationSite = destinationSite;
        this.srcServiceProvider = srcServiceProvider;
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

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        SiteToSiteSpKey that = (SiteToSiteSpKey) o;
        return Objects.equals(sourceSite, that.sourceSite) &&
                Objects.equals(destinationSite, that.destinationSite) &&
                Objects.equals(srcServiceProvider, that.srcServiceProvider);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceSite, destinationSite, srcServiceProvider);
    }
}
