/*
 * Holds the LDAP connection settings for authentication (server, port, TLS flag, base DNs, bind
 * account and attribute mapping) as a JSON-bound response, with validation and defaults applied in
 * the Jackson creator constructor. The nested LdapAuthenticationFields names which LDAP attributes
 * are used for user search, account name and display name. It is immutable, and its set methods
 * return new copies, so the outer object's ldapFields can only be replaced by building a new outer
 * instance. The equals and hashCode methods on both types compare every field of their own class
 * and nothing from the superclass.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapBaseDn;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

import org.apache.commons.lang.StringUtils;

public class LdapAuthenticationPropertiesResponse extends MetadataWrappedResponse {
    private String serverString;
    /**
     * Kept as a String rather than an int, so the constructor can tell an empty value apart and
     * replace it with a default port.
     */
    private String port;
    private boolean useSSLorTSL;
    /**
     * Held as a Guava ImmutableSet copy made in the constructor, so getBaseDNList returns a set
     * that neither the caller nor later code can modify.
     */
    private Set<LdapBaseDn> baseDNList;
    private String ldapUsername;
    private String ldapPassword;
    private LdapAuthenticationFields ldapFields;

    @JsonCreator
    public LdapAuthenticationPropertiesResponse(@JsonProperty("serverString") final String serverString,
                                                @JsonProperty("port") final String port,
                                                @JsonProperty("useSSLorTSL") final boolean useSSLorTSL,
                                                @JsonProperty("baseDNList") final Set<LdapBaseDn> baseDNList,
                                                @JsonProperty("ldapUsername") final String ldapUsername,
                                                @JsonProperty("ldapPassword") final String ldapPassword,
                                                @JsonProperty("ldapFields") final LdapAuthenticationFields ldapFields
    ) {
        // All checks run before any field is assigned, so input that fails a check leaves no
        // partly built object behind; a null port is not checked here because the default below
        // covers it.
        ValidationUtils.checkEmptyString(serverString);
        ValidationUtils.checkEmptyString(ldapUsername);
        ValidationUtils.checkEmptyString(ldapPassword);
        ValidationUtils.checkNull(ldapFields);
        ValidationUtils.checkNull(baseDNList);
        ValidationUtils.checkEmptyCollection(baseDNList);

        this.serverString = serverString;
        // StringUtils.isEmpty is true for null or "", so for example port "" with useSSLorTSL true
        // gives "636", port null with false gives "389", and port "1389" is kept as is whatever
        // the flag.
        this.port = StringUtils.isEmpty(port) ? useSSLorTSL ? "636" : "389" : port;
        this.useSSLorTSL = useSSLorTSL;
        // Copying into an ImmutableSet detaches the field from the caller's set, and Guava's
        // copyOf throws NullPointerException if any element is null.
        this.baseDNList = ImmutableSet.copyOf(baseDNList);
        this.ldapUsername = ldapUsername;
        this.ldapPassword = ldapPassword;
        this.ldapFields = ldapFields;
    }

    public LdapAuthenticationFields getLdapFields() {
        return ldapFields;
    }

    public Set<LdapBaseDn> getBaseDNList() {
        return baseDNList;
    }

    public String getPort() {
        return port;
    }

    /**
     * Unlike the constructor, this and the other setters apply no check and no default port, so
     * setPort(null) stores null; the values they change are used by equals and hashCode.
     */
    public void setPort(String port) {
        this.port = port;
    }

    public String getServerString() {
        return serverString;
    }

    public void setServerString(String serverString) {
        this.serverString = serverString;
    }

    public boolean getUseSSLorTSL() {
        return useSSLorTSL;
    }

    public void setUseSSLorTSL(boolean useSSLorTSL) {
        this.useSSLorTSL = useSSLorTSL;
    }

    public String getLdapUsername() {
        return ldapUsername;
    }

    public void setLdapUsername(String ldapUsername) {
        this.ldapUsername = ldapUsername;
    }

    public String getLdapPassword() {
        return ldapPassword;
    }

    public void setLdapPassword(String ldapPassword) {
        this.ldapPassword = ldapPassword;
    }

    @Override
    public boolean equals(final Object obj) {
        // An instanceof test, so null yields false and a subclass instance can compare equal on
        // these fields alone.
        if (!(obj instanceof LdapAuthenticationPropertiesResponse)) {
            return false;
        }

        LdapAuthenticationPropertiesResponse lap = (LdapAuthenticationPropertiesResponse) obj;

        return Objects.equals(baseDNList, lap.baseDNList)
                && Objects.equals(ldapPassword, lap.ldapPassword)
                && Objects.equals(ldapUsername, lap.ldapUsername)
                && Objects.equals(ldapFields, lap.ldapFields)
                && Objects.equals(port, lap.port)
                && Objects.equals(serverString, lap.serverString)
                && useSSLorTSL == lap.useSSLorTSL;
    }

    @Override
    public int hashCode() {
        // XORs the field hashes, with the boolean counting as 1 or 0, so two objects that are
        // equal under equals produce the same value.
        return  Objects.hashCode(baseDNList)
                ^ Objects.hashCode(ldapPassword)
                ^ Objects.hashCode(ldapUsername)
                ^ Objects.hashCode(ldapFields)
                ^ Objects.hashCode(port)
                ^ Objects.hashCode(serverString)
                ^ (useSSLorTSL ? 1 : 0);
    }

    /**
     * Immutable value object: all fields are final, and each set method builds a new instance
     * through the constructor, so the validation and defaults are applied again on every change.
     */
    @Immutable
    public static class LdapAuthenticationFields implements Serializable {
        private final String userSearchString;
        private final String userUsername;
        private final String userDisplayName;

        @JsonCreator
        public LdapAuthenticationFields(@JsonProperty("userSearchString") final String userSearchString,
                                        @JsonProperty("userUsername") final String userUsername,
                                        @JsonProperty("userDisplayName") final String userDisplayName) {
            ValidationUtils.checkEmptyString(userSearchString);
            ValidationUtils.checkNull(userUsername);
            ValidationUtils.checkNull(userDisplayName);

            this.userSearchString = userSearchString;
            // An empty userUsername becomes "sAMAccountName" and an empty userDisplayName becomes
            // "displayName"; null is screened by the checks above, so only "" reaches these
            // defaults from a caller that passes them.
            this.userUsername = StringUtils.isEmpty(userUsername) ? "sAMAccountName":userUsername;
            this.userDisplayName = StringUtils.isEmpty(userDisplayName) ? "displayName":userDisplayName;
        }

        public String getUserSearchString() {
            return userSearchString;
        }

        /**
         * Rejects null with IllegalArgumentException before reaching the constructor; an empty
         * string goes on to the constructor's own checkEmptyString.
         */
        public LdapAuthenticationFields setUserSearchString(final String userSearchString) {
            if (userSearchString == null) {
                throw new IllegalArgumentException("userSearchString is null");
            }
            return new LdapAuthenticationFields(userSearchString, userUsername,userDisplayName);
        }

        public String getUserUsername() {
            return userUsername;
        }

        public LdapAuthenticationFields setUserUsername(final String userUsername) {
            if (userUsername == null) {
                throw new IllegalArgumentException("userUsername is null");
            }
            // Returns a copy and leaves this instance untouched; for example, setUserUsername("")
            // gives a copy whose userUsername is "sAMAccountName", because the constructor
            // substitutes the default.
            return new LdapAuthenticationFields(userSearchString, userUsername,userDisplayName);
        }

        public String getUserDisplayName() {
            return userDisplayName;
        }

        public LdapAuthenticationFields setUserDisplayName(final String userDisplayName) {
            if (userDisplayName == null) {
                throw new IllegalArgumentException("userDisplayName is null");
            }
            return new LdapAuthenticationFields(userSearchString, userUsername,userDisplayName);
        }

        @Override
        public boolean equals(final Object obj) {
            if (!(obj instanceof LdapAuthenticationFields)) {
                return false;
            }

            LdapAuthenticationFields laf = (LdapAuthenticationFields) obj;
            return Objects.equals(userSearchString, laf.userSearchString)
                    && Objects.equals(userUsername, laf.userUsername)
                    && Objects.equals(userDisplayName, laf.userDisplayName)
                    ;
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(userSearchString)
                    ^ Objects.hashCode(userUsername)
                    ^ Objects.hashCode(userDisplayName)
                    ;
        }
    }
}
