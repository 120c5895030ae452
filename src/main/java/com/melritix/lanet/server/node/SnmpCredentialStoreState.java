/*
 * Holds a serializable, unmodifiable list of configured SNMP credential profiles as a snapshot of
 * the credential store.
 */
package com.melritix.lanet.server.node;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;

import java.io.Serializable;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class SnmpCredentialStoreState implements Serializable {
    private final ImmutableList<ConfiguredSnmpConnectionSettings> profiles;

    public SnmpCredentialStoreState(List<ConfiguredSnmpConnectionSettings> profiles) {
        // A null list is rejected. The stored field is an ImmutableList, so callers of getProfiles
        // cannot change it through that type.
        ValidationUtils.checkNull(profiles);
        this.profiles = CollectionUtils.toImmutableList(profiles);
    }

    public ImmutableList<ConfiguredSnmpConnectionSettings> getProfiles() {
        return profiles;
    }
}
