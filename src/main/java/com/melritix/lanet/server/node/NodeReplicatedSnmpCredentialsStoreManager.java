/*
 * Applies replicated SNMP credential events to a local NodeSnmpCredentialStoreManager and serves
 * profile reads from that same store. A full-state event replaces every profile at once. An update
 * event is dispatched on its type to add, edit, reorder or delete the profiles it carries. Reads
 * and close pass straight through to the wrapped manager.
 */
package com.melritix.lanet.server.node;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.replication.ReplicableEvent;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStore;
import com.melritix.lanet.server.core.devicediscovery.SnmpCredentialsStoreManagerImpl;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NodeReplicatedSnmpCredentialsStoreManager implements SnmpCredentialsStore, ReplicableListener<SnmpCredentialStoreState, SnmpCredentialStoreUpdate> {
    private static final Logger LOGGER = LogManager.getLogger();
    private final NodeSnmpCredentialStoreManager nodeSnmpCredentialStoreManager;

    public NodeReplicatedSnmpCredentialsStoreManager(NodeSnmpCredentialStoreManager nodeSnmpCredentialStoreManager) {
        ValidationUtils.checkNull(nodeSnmpCredentialStoreManager);
        this.nodeSnmpCredentialStoreManager = nodeSnmpCredentialStoreManager;
    }

    @Override
    public void replicableEvent(ReplicableEvent<SnmpCredentialStoreState, SnmpCredentialStoreUpdate> event) {
        // A state event carries the complete profile list and replaces the local set, while update
        // events change only the profiles they name. An event that is neither kind is ignored.
        if (event.isState()) {
            nodeSnmpCredentialStoreManager.setState(event.getState().getProfiles());
        } else if (event.isUpdate()) {
            SnmpCredentialStoreUpdate.Type type = event.getUpdate().getType();
            List<ConfiguredSnmpConnectionSettings> profiles = event.getUpdate().getProfiles();
            switch (type) {
                case ADD:
                    for (ConfiguredSnmpConnectionSettings profile : profiles) {
                        // Whether an added profile becomes the default is derived from its rank
                        // through the shared helper, not from a separate flag in the event.
                        boolean isDefault = SnmpCredentialsStoreManagerImpl.isDefaultCredentialRank(profile.getRank());
                        nodeSnmpCredentialStoreManager.addProfile(profile, isDefault);
                    }
                    break;
                case EDIT:
                    for (ConfiguredSnmpConnectionSettings profile : profiles) {
                        String id = profile.getId();
                        // Each edited profile is matched to the stored one by its own id.
                        nodeSnmpCredentialStoreManager.updateProfile(id, profile);
                    }
                    break;
                case RANK_ORDER:
                    // Only the order of ids in the event is used; the rest of each profile's
                    // settings is ignored for a reorder.
                    List<String> orderIds = profiles.stream().map(ConfiguredSnmpConnectionSettings::getId).collect(Collectors.toList());
                    nodeSnmpCredentialStoreManager.updateProfileOrder(orderIds);
                    break;
                case DELETE:
                    for (ConfiguredSnmpConnectionSettings profile : profiles) {
                        String id = profile.getId();
                        nodeSnmpCredentialStoreManager.delete(id);
                    }
                    break;
                default:
                    // An update type without a case here fails loudly instead of being silently
                    // dropped.
                    throw new IllegalArgumentException("Unsupported type " + type);
            }
        }
    }

    @Override
    public ConfiguredSnmpConnectionSettings getProfile(String id) {
        return nodeSnmpCredentialStoreManager.getProfile(id);
    }

    @Override
    public List<ConfiguredSnmpConnectionSettings> getAllProfiles() {
        return nodeSnmpCredentialStoreManager.getAllProfiles();
    }

    @Override
    public ConfiguredSnmpConnectionSettings getDefaultProfile() {
        return nodeSnmpCredentialStoreManager.getDefaultProfile();
    }

    public void close() {
        nodeSnmpCredentialStoreManager.close();
    }
}
