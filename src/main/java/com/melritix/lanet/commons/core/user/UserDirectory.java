package com.melritix.lanet.commons.core.user;

import com.melritix.commons.util.Labeled;

/**
 * This class represents an "user directory" where the user account is defined and managed.
 */
public enum UserDirectory implements Labeled {
    /**
     * Display names are the user-facing labels and differ from the constant names, e.g. TACACS
     * shows as "TACACS+" and INTERNAL as "Local".
     */
    INTERNAL("Local"),
    LDAP("LDAP"),
    TACACS("TACACS+"),
    RADIUS("RADIUS"),
    SSO("SSO");

    private final String displayName;

    UserDirectory(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }
}
