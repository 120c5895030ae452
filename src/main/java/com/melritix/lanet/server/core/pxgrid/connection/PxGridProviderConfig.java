/*
 * Immutable holder of pxGrid credentials and hosts. The constructor requires a non-empty username
 * and password and a non-null host set. It copies the hosts into an ImmutableSet, so later changes
 * to the caller's set have no effect and getHosts() returns a set that cannot be modified.
 */
package com.melritix.lanet.server.core.pxgrid.connection;

import com.google.common.collect.ImmutableSet;
import com.melritix.commons.util.ValidationUtils;

import java.util.Set;

import net.jcip.annotations.Immutable;

@Immutable
public final class PxGridProviderConfig {
    private final Set<String> hosts;

    private final String userName;
    private final String password;

    public PxGridProviderConfig(final String userName, final String password, final Set<String> hosts) {
        ValidationUtils.checkEmptyString(userName);
        ValidationUtils.checkEmptyString(password);
        ValidationUtils.checkNull(hosts);

        this.userName = userName;
        this.password = password;
        this.hosts = ImmutableSet.copyOf(hosts);
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public Set<String> getHosts() {
        return hosts;
    }
}
