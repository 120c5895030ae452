/*
 * Holds the LDAP poller's general settings together with its provider configurations keyed by
 * string id; both can be replaced through setters. The provider map is copied into a Guava
 * ImmutableMap on construction and on every set. Later changes to the caller's map therefore have
 * no effect, and the returned map cannot be modified.
 */
package com.melritix.lanet.server.core.userid;

import com.google.common.collect.ImmutableMap;
import com.melritix.commons.util.ValidationUtils;

import java.util.Map;

/**
 * Represent the ldap polling configuration.
 *
 * It includes the 1) ldap polling global parameters and the 2) ldap search base configurations.
 */
class LdapPollerConfig {

    private LdapPollerGeneralConfig ldapPollerGeneralConfig;
    private Map<String, LdapProviderConfig> ldapProviderConfigMap;


    LdapPollerConfig(final LdapPollerGeneralConfig ldapPollerGeneralConfig,
                     final Map<String, LdapProviderConfig> ldapProviderConfigMap) {
        ValidationUtils.checkNull(ldapPollerGeneralConfig);
        ValidationUtils.checkNull(ldapProviderConfigMap);
        this.ldapPollerGeneralConfig = ldapPollerGeneralConfig;
        // Guava's copyOf rejects null keys and values, so a map containing them fails here, and
        // the same applies in the setter.
        this.ldapProviderConfigMap = ImmutableMap.copyOf(ldapProviderConfigMap);
    }

    LdapPollerGeneralConfig getLdapPollerGeneralConfig() {
        return this.ldapPollerGeneralConfig;
    }

    void setLdapPollerGeneralConfig(final LdapPollerGeneralConfig ldapPollerGeneralConfig) {
        ValidationUtils.checkNull(ldapPollerGeneralConfig);
        this.ldapPollerGeneralConfig = ldapPollerGeneralConfig;
    }

    Map<String, LdapProviderConfig> getLdapProviderConfigMap() {
        return this.ldapProviderConfigMap;
    }

    void setLdapProviderConfigMap(final Map<String, LdapProviderConfig> ldapProviderConfigMap) {
        ValidationUtils.checkNull(ldapProviderConfigMap);
        this.ldapProviderConfigMap = ImmutableMap.copyOf(ldapProviderConfigMap);
    }
}
