/*
 * Maps the APIC-EM configuration to and from one child node, apicEmConfig, under the store's root,
 * keeping hostname and username as plain strings and the password encrypted. Each method does its
 * work inside a single configStore.perform call.
 */
package com.melritix.lanet.server.apicem;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.ConfigPropNodeEncryptionUtils;

public class ApicEmConfigPersistence {

    private static final String APIC_EM_NODE_KEY = "apicEmConfig";
    private static final String APIC_EM_HOSTNAME_KEY = "apicEmHostname";
    private static final String APIC_EM_USERNAME_KEY = "apicEmUsername";
    private static final String APIC_EM_PASSWORD_KEY = "apicEmHashedPassword";

    private final PropNodeStore configStore;

    public ApicEmConfigPersistence(PropNodeStore configStore) {
        ValidationUtils.checkNull(configStore);
        this.configStore = configStore;
    }

    public ApicEmConfiguration readConfigs() throws PropNodeStoreException {
        ApicEmConfiguration apicEmConfigs = null;
        apicEmConfigs = configStore.perform(root -> {
            // When the node is absent the result is null; when present, all three values are read
            // and the stored password text is decrypted into a char array.
            if (root.hasChild(APIC_EM_NODE_KEY)) {
                PropNode apicEmNode = root.getChild(APIC_EM_NODE_KEY);

                String apicHostname = apicEmNode.getString(APIC_EM_HOSTNAME_KEY);
                String apicUsername = apicEmNode.getString(APIC_EM_USERNAME_KEY);
                String apicHashedPassword = apicEmNode.getString(APIC_EM_PASSWORD_KEY);
                char[]apicPassword = ConfigPropNodeEncryptionUtils.decryptString(apicHashedPassword).toCharArray();

                ApicEmConfiguration newApicEmConfigs = new ApicEmConfiguration(apicHostname, apicUsername, apicPassword);
                return newApicEmConfigs;
            } else {
                return null;
            }
        });
        return apicEmConfigs;
    }

    public void writeConfigs(ApicEmConfiguration apicEmConfigs) throws PropNodeStoreException {
        // A null configuration skips the store entirely and raises no error.
        if (apicEmConfigs != null) {
            configStore.perform(root -> {
                // The node comes from addOrReplaceChild and then receives the three values below.
                PropNode apicEmNode = root.addOrReplaceChild(APIC_EM_NODE_KEY);

                apicEmNode.putString(APIC_EM_HOSTNAME_KEY, apicEmConfigs.getHostname());
                apicEmNode.putString(APIC_EM_USERNAME_KEY, apicEmConfigs.getUsername());
                // The char array password becomes a String through String.valueOf before
                // encryption, matching the decrypt-to-char-array step in readConfigs.
                String encryptedPassword = ConfigPropNodeEncryptionUtils.encryptString(String.valueOf(apicEmConfigs.getPassword()));
                apicEmNode.putString(APIC_EM_PASSWORD_KEY, encryptedPassword);
                return null;
            });
        }
    }
    public void deleteConfig() throws PropNodeStoreException {
        configStore.perform(root -> {
            // Removing only when present makes deleting an absent configuration a no-op.
            if (root.hasChild(APIC_EM_NODE_KEY)) {
                root.removeChild(APIC_EM_NODE_KEY);
            }
           return null;
        });
    }
}
