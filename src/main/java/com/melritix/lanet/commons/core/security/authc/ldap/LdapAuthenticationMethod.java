package com.melritix.lanet.commons.core.security.authc.ldap;

import com.melritix.commons.util.Labeled;

/**
 * Each constant carries its display label, whether the user must supply an extra value, and the
 * label for that value's input field. Only ACCOUNT_NAME needs no extra value; its field label is
 * still set.
 */
public enum LdapAuthenticationMethod implements Labeled {
    /**
     * Map to an LDAP user by the local username.
     */
    ACCOUNT_NAME("Acme Username", false, "Value"),
    /**
     * Map to an LDAP user by a custom account name.
     */
    CUSTOM_ACCOUNT_NAME("Map to Another LDAP Username", true, "LDAP Username"),
    /**
     * Map to an LDAP user by Full DN.
     */
    FULL_DN("Distinguished Name or User Principal Name", true, "Full DN");

    private final String displayName;
    private final boolean additionalValueRequired;
    private final String valueFieldLabel;

    LdapAuthenticationMethod(String displayName, boolean additionalValueRequired, String valueFieldLabel) {
        this.displayName = displayName;
        this.additionalValueRequired = additionalValueRequired;
        this.valueFieldLabel = valueFieldLabel;
    }

    @Override
    public String getDisplayName() {
        return this.displayName;
    }

    public boolean isAdditionalValueRequired() {
        return this.additionalValueRequired;
    }

    public String getValueFieldLabel() {
        return this.valueFieldLabel;
    }
}
