/*
 * Holds the settings for one LDAP server as an immutable value: host, port, an encryption flag,
 * the base DNs to search, bind credentials and the attribute names used to find users. The nested
 * LdapAuthenticationFields carries the search filter and the account-name and display-name
 * attributes, and its set methods return a new instance instead of changing the object. Both
 * classes compare every field in equals and hash the same fields with XOR, so equal settings give
 * equal hashes.
 */
package com.melritix.lanet.commons.core.security.authc.ldap;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class LdapAuthenticationProperties implements Serializable {

    private final String serverString;
    private final String port;
    private final boolean useSSLorTSL;
    private final ImmutableList<LdapBaseDn> baseDNList;
    private final String ldapUsername;
    private final String ldapPassword;

    private final LdapAuthenticationFields ldapFields;

    /**
     * The defaults are an unencrypted connection to localhost on port 389, the standard LDAP port,
     * with no base DNs and null bind credentials. The default filter is an AND that matches person
     * and user objects with any CN, and it reads sAMAccountName as the account name and
     * displayName as the display name.
     */
    public LdapAuthenticationProperties() {
        this.serverString = "localhost";
        this.port = "389";
        this.useSSLorTSL = false;
        this.baseDNList = CollectionUtils.emptyImmutableList();
        this.ldapUsername = null;
        this.ldapPassword = null;
        this.ldapFields = new LdapAuthenticationFields("(&(objectCategory=Person)(objectClass=user)(CN=*))", "sAMAccountName", "displayName");
    }

    /**
     * Only baseDNList is converted. The other arguments are stored as given with no null checks,
     * so here ldapFields or the strings may be null, which the default constructor never produces.
     */
    public LdapAuthenticationProperties(String serverString, String port, boolean useSSLorTSL, List<LdapBaseDn> baseDNList, String ldapUsername, String ldapPassword, LdapAuthenticationFields ldapFields) {
        this.serverString = serverString;
        this.port = port;
        this.useSSLorTSL = useSSLorTSL;
        this.baseDNList = CollectionUtils.toImmutableList(baseDNList);
        this.ldapUsername = ldapUsername;
        this.ldapPassword = ldapPassword;
        this.ldapFields = ldapFields;
    }

    public LdapAuthenticationFields getLdapFields() {
        return this.ldapFields;
    }

    public List<LdapBaseDn> getBaseDNList() {
        return this.baseDNList;
    }

    public String getPort() {
        return this.port;
    }

    public String getServerString() {
        return serverString;
    }

    public boolean isUseSSLorTSL() {
        return useSSLorTSL;
    }

    public String getLdapUser() {
        return this.ldapUsername;
    }

    public String getLdapPassword() {
        return this.ldapPassword;
    }

    @Override
    public boolean equals(Object obj) {
        // The instanceof test also makes equals(null) return false. Because the class is final, no
        // subclass can make the comparison asymmetric.
        if (! (obj instanceof LdapAuthenticationProperties)) {
            return false;
        }
        LdapAuthenticationProperties lap = (LdapAuthenticationProperties) obj;
        return Objects.equals(baseDNList, lap.baseDNList) &&
                Objects.equals(ldapPassword, lap.ldapPassword) &&
                Objects.equals(ldapUsername, lap.ldapUsername) &&
                Objects.equals(ldapFields, lap.ldapFields) &&
                Objects.equals(port, lap.port) &&
                Objects.equals(serverString, lap.serverString) &&
                useSSLorTSL == lap.useSSLorTSL;
    }

    @Override
    public int hashCode() {
        // This is consistent with equals because equal fields give equal hashes. The boolean adds
        // 1 or 0, so two instances that differ only in useSSLorTSL get hashes h and h^1.
        return Objects.hashCode(baseDNList) ^
                Objects.hashCode(ldapPassword) ^
                Objects.hashCode(ldapUsername) ^
                Objects.hashCode(ldapFields) ^
                Objects.hashCode(port) ^
                Objects.hashCode(serverString) ^
                (useSSLorTSL ? 1 : 0);
    }

    @Immutable
    public static class LdapAuthenticationFields implements Serializable {
        private final String userSearchString;
        private final String userUsername;
        private final String userDisplayName;

        /**
         * All three values are required. A null argument throws IllegalArgumentException before
         * any field is set, so every instance holds non-null strings.
         */
        public LdapAuthenticationFields(String userSearchString, String userUsername, String userDisplayName) {
            if (userSearchString == null) {
                throw new IllegalArgumentException("userSearchString is null");
            }
            if (userUsername == null) {
                throw new IllegalArgumentException("userUsername is null");
            }
            if (userDisplayName == null) {
                throw new IllegalArgumentException("userDisplayName is null");
            }
            this.userSearchString = userSearchString;
            this.userUsername = userUsername;
            this.userDisplayName = userDisplayName;
        }

        public String getUserSearchString() {
            return this.userSearchString;
        }

        /**
         * This leaves this object unchanged and returns a copy with only the filter replaced, and
         * the constructor checks for null again. The other two set methods work the same way, so
         * callers must keep the returned value.
         */
        public LdapAuthenticationFields setUserSearchString(String userSearchString) {
            if (userSearchString == null) {
                throw new IllegalArgumentException("userSearchString is null");
            }
            return new LdapAuthenticationFields(userSearchString, this.userUsername, this.userDisplayName);
        }

        public String getUserUsername() {
            return this.userUsername;
        }

        public LdapAuthenticationFields setUserUsername(String userUsername) {
            if (userUsername == null) {
                throw new IllegalArgumentException("userUsername is null");
            }
            return new LdapAuthenticationFields(this.userSearchString, userUsername, this.userDisplayName);
        }

        public String getUserDisplayName() {
            return this.userDisplayName;
        }

        public LdapAuthenticationFields setUserDisplayName(String userDisplayName) {
            if (userDisplayName == null) {
                throw new IllegalArgumentException("userDisplayName is null");
            }
            return new LdapAuthenticationFields(this.userSearchString, this.userUsername, userDisplayName);
        }

        @Override
        public boolean equals(Object obj) {
            if (! (obj instanceof LdapAuthenticationFields)) {
                return false;
            }
            LdapAuthenticationFields laf = (LdapAuthenticationFields) obj;
            return Objects.equals(userSearchString, laf.userSearchString) &&
                    Objects.equals(userUsername, laf.userUsername) &&
                    Objects.equals(userDisplayName, laf.userDisplayName);
        }

        @Override
        public int hashCode() {
            // XOR ignores the order of the fields, so swapping the username and display-name
            // values gives the same hash, although equals still tells the two apart.
            return Objects.hashCode(userSearchString) ^
                    Objects.hashCode(userUsername) ^
                    Objects.hashCode(userDisplayName);
        }
    }
}
