/*
 * Records how one local user maps to an LDAP account: the mapping method, the value that method
 * uses, a cached distinguished name and the id of an LDAP server. Instances never change. Each set
 * method builds a new instance through the constructor, so the non-null rule for the method is
 * checked again there.
 */
package com.melritix.lanet.commons.core.security.authc.ldap;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * User properties of an LDAP authentication.
 */
@Immutable
public class LdapAuthenticationUserProperties implements Serializable {

    private final LdapAuthenticationMethod authMethod;
    /**
     * This value is not checked for null, and no set method exists for it. Changing it requires
     * calling the constructor directly.
     */
    private final String authMethodValue;
    private final String cachedDn;
    private final String ldapServerId;

    public LdapAuthenticationUserProperties(LdapAuthenticationMethod authMethod, String authMethodValue, String cachedDn, String ldapServerId) {
        if (authMethod == null) {
            throw new IllegalArgumentException("authMethod is null");
        }
        this.authMethod = authMethod;
        this.authMethodValue = authMethodValue;
        this.cachedDn = cachedDn;
        this.ldapServerId = ldapServerId;
    }

    public LdapAuthenticationMethod getAuthenticationMethod() {
        return this.authMethod;
    }

    public LdapAuthenticationUserProperties setAuthenticationMethod(LdapAuthenticationMethod authMethod) {
        if (authMethod == null) {
            throw new IllegalArgumentException("authMethod is null");
        }
        return new LdapAuthenticationUserProperties(authMethod, this.authMethodValue, this.cachedDn, this.ldapServerId);
    }

    public String getAuthenticationMethodValue() {
        return this.authMethodValue;
    }

    public String getCachedDn() {
        return this.cachedDn;
    }

    /**
     * A null value is accepted here, so a caller can clear the cached DN this way.
     */
    public LdapAuthenticationUserProperties setCachedDn(String cachedDn) {
        return new LdapAuthenticationUserProperties(this.authMethod, this.authMethodValue, cachedDn, this.ldapServerId);
    }

    public String getLdapServerId() {
        return ldapServerId;
    }

    public LdapAuthenticationUserProperties setLdapServerId(String ldapServerId) {
        return new LdapAuthenticationUserProperties(this.authMethod, this.authMethodValue, this.cachedDn, ldapServerId);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof LdapAuthenticationUserProperties)) {
            return false;
        }

        LdapAuthenticationUserProperties p = (LdapAuthenticationUserProperties) obj;
        return Objects.equals(this.authMethod, p.authMethod) &&
                Objects.equals(this.authMethodValue, p.authMethodValue) &&
                Objects.equals(this.cachedDn, p.cachedDn) &&
                Objects.equals(this.ldapServerId, p.ldapServerId);
    }

    @Override
    public int hashCode() {
        // Objects.hash combines the same four fields that equals compares, so equal instances
        // always hash alike.
        return Objects.hash(this.authMethod, this.authMethodValue, this.cachedDn, this.ldapServerId);
    }
}
