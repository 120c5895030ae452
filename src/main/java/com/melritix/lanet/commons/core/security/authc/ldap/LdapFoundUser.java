/*
 * Holds one user returned by an LDAP search: the account name, display name and distinguished
 * name, none of which may be null. The class defines no equals or hashCode, so two instances with
 * the same values are still unequal.
 */
package com.melritix.lanet.commons.core.security.authc.ldap;

import java.io.Serializable;

public class LdapFoundUser implements Serializable {

    private final String accountName;
    private final String displayName;
    private final String dn;

    public LdapFoundUser(String accountName, String displayName, String dn) {
        if (accountName == null) {
            throw new IllegalArgumentException("accountName is null");
        }
        if (displayName == null) {
            throw new IllegalArgumentException("displayName is null");
        }
        if (dn == null) {
            throw new IllegalArgumentException("dn is null");
        }
        this.accountName = accountName;
        this.displayName = displayName;
        this.dn = dn;
    }

    public String getAccountName() {
        return this.accountName;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getDn() {
        return this.dn;
    }

    @Override
    public String toString() {
        // All three fields are included, with the DN last.
        return "LdapFoundUser [accountName=" + this.accountName + ", displayName=" + this.displayName + ", dn=" + this.dn + "]";
    }
}
