/*
 * Groups search results by the base DN they came from. The constructor rejects only a null map. It
 * keeps the caller's map, and the getter returns that same map object.
 */
package com.melritix.lanet.commons.core.security.authc.ldap;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class LdapFoundUsers implements Serializable {

    private Map<LdapBaseDn, List<LdapFoundUser>> foundUsers;

    public LdapFoundUsers(Map<LdapBaseDn, List<LdapFoundUser>> foundUsers) {
        if (foundUsers == null) {
            throw new IllegalArgumentException("foundUsers is null");
        }
        this.foundUsers = foundUsers;
    }

    public Map<LdapBaseDn, List<LdapFoundUser>> getFoundUsers() {
        return foundUsers;
    }
}
