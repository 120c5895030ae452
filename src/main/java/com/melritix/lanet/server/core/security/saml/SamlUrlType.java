/*
 * Lists the four kinds of SAML endpoint URL; each constant carries a display label, checked for
 * null when it is built and exposed through the Labeled interface.
 */
package com.melritix.lanet.server.core.security.saml;

import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

/**
 * Saml url types
 */
public enum SamlUrlType implements Labeled {
    /**
     * The declaration order sets the ordinal values, so reordering the constants changes ordinal()
     * and compareTo results.
     */
    SERVICE_PROVIDER_CONSUMER_URL("Service Provider Consumer"),
    SERVICE_PROVIDER_LOGOUT_URL("Service Provider Logout"),
    IDENTITY_PROVIDER_SSO_URL("Identity Provider SSO"),
    IDENTITY_PROVIDER_TRUST_URL("Identity Provider Trust");

    SamlUrlType(String displayName) {
        ValidationUtils.checkNull(displayName);
        this.displayName = displayName;
    }

    private final String displayName;

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
