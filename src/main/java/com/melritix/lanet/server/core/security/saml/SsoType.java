/*
 * Names the two supported SSO kinds and their display labels; the settings loader falls back to
 * ADFS.
 */
package com.melritix.lanet.server.core.security.saml;

import com.melritix.commons.util.Labeled;

public enum SsoType implements Labeled {
    ADFS("Adfs"),
    SSO("Sso");

    private final String displayName;

    SsoType(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
