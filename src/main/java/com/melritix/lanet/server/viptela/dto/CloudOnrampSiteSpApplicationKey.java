/*
 * Immutable composite key for one application at one site over one service provider. It has value
 * equality over all three strings, so it can index hash maps and sets. The constructor runs each
 * argument through ValidationUtils.checkEmptyString before storing it.
 */
package com.melritix.lanet.server.viptela.dto;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

public final class CloudOnrampSiteSpApplicationKey {
    private final String site;
    private final String serviceProvider;
    private final String applicationName;

    public CloudOnrampSiteSpApplicationKey(String site, String serviceProvider, String applicationName) {
        ValidationUtils.checkEmptyString(site);
        ValidationUtils.checkEmptyString(serviceProvider);
        ValidationUtils.checkEmptyString(applicationName);
        this.site = site;
        this.serviceProvider = serviceProvider;
        this.applicationName = applicationName;
    }

    public String getSite() {
        return site;
    }

    public String getServiceProvider() {
        return serviceProvider;
    }

    public String getApplicationName() {
        return applicationName;
    }

    /**
     * Two keys are equal only when site, service provider and application name all match. hashCode
     * below combines the same three fields, which keeps the equals/hashCode contract for map use.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CloudOnrampSiteSpApplicationKey that = (CloudOnrampSiteSpApplicationKey) o;
        return Objects.equals(site, that.site) &&
                Objects.equals(serviceProvider, that.serviceProvider) &&
                Objects.equals(applicationName, that.applicationName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(site, serviceProvider, applicationName);
    }
}
