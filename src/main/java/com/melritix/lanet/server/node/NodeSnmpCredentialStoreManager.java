/*
 * Replaces the whole set of SNMP credential profiles held by the inherited store manager with a
 * given list, then persists that set to the config store. setState holds the inherited configLock
 * for the whole job: it rebuilds the profiles map, takes a snapshot of its values and writes the
 * snapshot through configStore.perform.
 */
package com.melritix.lanet.server.node;

import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;
import com.melritix.lanet.server.core.configmanager.ConfigPropNodeMultipleSnmpCredentialsUtils;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreManagerImpl;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeSnmpCredentialStoreManager extends SnmpCredentialsStoreManagerImpl {

    private static final Logger LOGGER = LogManager.getLogger();

    public NodeSnmpCredentialStoreManager(PropNodeStore configStore) {
        super(configStore, false);
    }

    public void setState(List<ConfiguredSnmpConnectionSettings> allProfiles) {
        // A null list is rejected, but null elements inside it are skipped. Profiles are keyed by
        // id, so a later entry replaces an earlier one with the same id: for [A(id 1), B(id 1)],
        // only B is kept.
        ValidationUtils.checkNull(allProfiles);
        synchronized (configLock) {
            // Rebuild the profiles map from the given state
            profiles.clear();
            for (ConfiguredSnmpConnectionSettings profile : allProfiles) {
                if (profile != null) {
                    profiles.put(profile.getId(), profile);
                }
            }
            // Write the settings in the config node
            // make a copy of the profiles to persist
            final List<ConfiguredSnmpConnectionSettings> profilesToSave = new ArrayList<>(profiles.values());
            try {
                configStore.perform((root) -> {
                    ConfigPropNodeMultipleSnmpCredentialsUtils.writeAllMultipleDefaultSnmpCredentials(root, profilesToSave);
                    return null;
                });
            } catch (PropNodeStoreException e) {
                LOGGER.warn("Unable to persist all default SNMP profiles", e);
            }
        }
    }

}
