/*
 * Maps a ViptelaConfiguration to and from a "viptelaConfig" child of the store root, with each
 * method doing its work in one configStore.perform call. The node holds hostname and username as
 * plain strings and the password encrypted with ConfigPropNodeEncryptionUtils. Optional
 * authentication headers go under a "header" child, with one node per header name holding an
 * encrypted value and a base64 flag. Reading reverses this, decrypting the password and header
 * values back into char arrays.
 */
package com.melritix.lanet.server.viptela;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.configmanager.ConfigPropNodeEncryptionUtils;

import java.util.ArrayList;
import java.util.List;

public class ViptelaConfigPersistence {
  private static final String VIPTELA_NODE_KEY = "viptelaConfig";
  private static final String VIPTELA_HOSTNAME_KEY = "viptelaHostname";
  private static final String VIPTELA_USERNAME_KEY = "viptelaUsername";
  private static final String VIPTELA_PASSWORD_KEY = "viptelaPassword";
  private static final String HEADER_NODE_KEY = "header";
  private static final String HEADER_VALUE_KEY = "value";
  private static final String HEADER_ENCODE_KEY = "base64";

  private final PropNodeStore configStore;

  public ViptelaConfigPersistence(PropNodeStore configStore) {
    ValidationUtils.checkNull(configStore);
    this.configStore = configStore;
  }

  public ViptelaConfiguration readConfigs() throws PropNodeStoreException {
    ViptelaConfiguration viptelaConfigs = null;
    // Returns null when the root has no "viptelaConfig" child, which ViptelaConfigManager treats
    // as having no configuration.
    viptelaConfigs =
            configStore.perform(
                    (root) -> {
                      if (root.hasChild(VIPTELA_NODE_KEY)) {
                        PropNode viptelaNode = root.getChild(VIPTELA_NODE_KEY);
                        String viptelaHostname = viptelaNode.getString(VIPTELA_HOSTNAME_KEY);
                        String viptelaUsername = viptelaNode.getString(VIPTELA_USERNAME_KEY);
                        String viptelaHashedPassword = viptelaNode.getString(VIPTELA_PASSWORD_KEY);
                        char[] viptelaPassword =
                                ConfigPropNodeEncryptionUtils.decryptString(viptelaHashedPassword)
                                        .toCharArray();

                        List<AdditionalAuthenticationHeader> authHeaders = new ArrayList<>();
                        // A missing "header" node yields an empty list, so a configuration saved
                        // without headers reads back with none.
                        if (viptelaNode.hasChild(HEADER_NODE_KEY)) {
                          PropNode headerNode = viptelaNode.getChild(HEADER_NODE_KEY);
                          for (PropNode header : headerNode) {
                            // The header name is taken from the child node's own name, matching
                            // writeConfigs, which names each node after its header.
                            String name = header.getName();
                            String value = header.getString(HEADER_VALUE_KEY);
                            boolean base64 = header.getBoolean(HEADER_ENCODE_KEY);
                            char[] headerValue =
                                    ConfigPropNodeEncryptionUtils.decryptString(value).toCharArray();
                            AdditionalAuthenticationHeader authHeader =
                                    new AdditionalAuthenticationHeader(name, headerValue, base64);
                            authHeaders.add(authHeader);
                          }
                        }

                        ViptelaConfiguration newViptelaConfigs =
                                new ViptelaConfiguration(
                                        viptelaHostname, viptelaUsername, viptelaPassword, authHeaders);
                        return newViptelaConfigs;
                      }
                      return null;
                    });
    return viptelaConfigs;
  }

  public void writeConfigs(ViptelaConfiguration viptelaConfigs) throws PropNodeStoreException {
    // A null configuration writes nothing and leaves any stored node as it was.
    if (viptelaConfigs != null) {
      configStore.perform(
              (root) -> {
                // Replacing the whole node drops header nodes from an earlier save, so saving a
                // configuration with no headers also removes stored ones.
                PropNode viptelaNode = root.addOrReplaceChild(VIPTELA_NODE_KEY);
                viptelaNode.putString(VIPTELA_HOSTNAME_KEY, viptelaConfigs.getHostname());
                viptelaNode.putString(VIPTELA_USERNAME_KEY, viptelaConfigs.getUsername());
                viptelaNode.putString(
                        VIPTELA_PASSWORD_KEY,
                        ConfigPropNodeEncryptionUtils.encryptString(
                                String.valueOf((viptelaConfigs.getPassword()))));

                List<AdditionalAuthenticationHeader> authHeaders =
                        viptelaConfigs.getAdditionalAuthenticationHeaders();
                if (!authHeaders.isEmpty()) {
                  PropNode headerNode = viptelaNode.addOrReplaceChild(HEADER_NODE_KEY);
                  for (AdditionalAuthenticationHeader authHeader : authHeaders) {
                    // Each header becomes a child node named after the header, holding the
                    // encrypted value and the base64 flag read back by readConfigs.
                    PropNode header = headerNode.addChild(authHeader.getName());
                    header.putString(HEADER_VALUE_KEY, ConfigPropNodeEncryptionUtils.encryptString(
                            String.valueOf(authHeader.getValue())));
                    header.putBoolean(HEADER_ENCODE_KEY, authHeader.isBase64());
                  }
                }

                return null;
              });
    }
  }

  public void deleteConfigs() throws PropNodeStoreException {
    configStore.perform(
            (root) -> {
              // Removing only when present makes deleting an absent node do nothing.
              if (root.hasChild(VIPTELA_NODE_KEY)) {
                root.removeChild(VIPTELA_NODE_KEY);
              }
              return null;
            });
  }
}
