/*
 * Enumerates the two AAA server kinds, each with a display label, which the authentication
 * managers pass to their base class.
 */
package com.melritix.lanet.server.core.security.aaa;

import com.melritix.commons.util.Labeled;

public enum AAAServerType implements Labeled {
    RADIUS("RADIUS"),
    TACACS("TACACS");

    private final String displayName;

    AAAServerType(final String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
