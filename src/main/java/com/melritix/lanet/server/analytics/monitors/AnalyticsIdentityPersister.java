package com.melritix.lanet.server.analytics.monitors;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStore;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class is responsible for persisting Analytics identities to and from the property store.
 *
 * @param <K> an identities type
 * @see AnalyticsIdentityConverter
 * @see AbstractAnalyticsMonitoringManager
 */
public class AnalyticsIdentityPersister<K> {
  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * Layout: root / analyticsSettingsIdentities / nodeName / one child per identity string.
   */
  private static final String ROOT_NODE_NAME = "analyticsSettingsIdentities";

  private final PropNodeStore propNodeStore;
  private final String nodeName;
  private final AnalyticsIdentityConverter<K> converter;

  /** @param nodeName a non-empty subnode name under the root node */
  public AnalyticsIdentityPersister(
      PropNodeStore propNodeStore, String nodeName, AnalyticsIdentityConverter<K> converter) {
    ValidationUtils.checkNull(propNodeStore);
    ValidationUtils.checkEmptyString(nodeName);
    ValidationUtils.checkNull(converter);

    this.propNodeStore = propNodeStore;
    this.nodeName = nodeName;
    this.converter = converter;
  }

  /**
   * Reads a list of K objects from the property store.
   *
   * @return a list of K objects
   * @throws PropNodeStoreException if any error occurs during the load operation
   */
  public List<K> readIdentities() throws PropNodeStoreException {
    // Missing nodes yield an empty list; reading never creates nodes.
    return propNodeStore.perform(
        root -> {
          List<K> identities = new ArrayList<>();
          if (root.hasChild(ROOT_NODE_NAME)) {
            PropNode propertyNode = root.getChild(ROOT_NODE_NAME);
            if (propertyNode.hasChild(nodeName)) {
              PropNode identityNode = propertyNode.getChild(nodeName);
              for (String identityString : identityNode.getChildNames()) {
                // A null conversion is logged and skipped, so one unreadable entry does not drop
                // the rest.
                K identity = converter.toIdentity(identityString);
                if (identity != null) {
                  identities.add(identity);
                } else {
                  LOGGER.warn(
                      "Failed to convert "
                          + identityString
                          + " to the Analytics identity object representation");
                }
              }
            }
          }
          return identities;
        });
  }

  /**
   * Writes a list of identities to the property store.
   *
   * @param identities a list of Analytic identities
   * @throws PropNodeStoreException if any error occurs during the save operation
   */
  public void writeIdentities(Collection<K> identities) throws PropNodeStoreException {
    ValidationUtils.checkNull(identities);
    // Creates the nodes when missing. addOrReplaceChild makes writing an identity already present
    // harmless, and identities not passed in are kept.
    propNodeStore.perform(
        root -> {
          PropNode propertyNode = root.getOrAddChild(ROOT_NODE_NAME);
          PropNode identityNode = propertyNode.getOrAddChild(nodeName);
          for (K identity : identities) {
            String identityString = converter.toString(identity);
            if (identityString != null) {
              identityNode.addOrReplaceChild(identityString);
            } else {
              LOGGER.warn("Failed to convert " + identity.toString() + " to its string representation");
            }
          }
          return true;
        });
  }

  /**
   * Removes a list of identities from the property store.
   *
   * @param identities a list of Analytic identities
   * @throws PropNodeStoreException if any error occurs during the save operation
   */
  public void removeIdentities(Collection<K> identities) throws PropNodeStoreException {
    ValidationUtils.checkNull(identities);
    propNodeStore.perform(
        root -> {
          // Nothing to remove when the nodes are missing. Identities whose string conversion is
          // null are skipped without a log entry.
          if (root.hasChild(ROOT_NODE_NAME)) {
            PropNode propertyNode = root.getChild(ROOT_NODE_NAME);
            if (propertyNode.hasChild(nodeName)) {
              PropNode identityNode = propertyNode.getChild(nodeName);
              for (K identity : identities) {
                String identityString = converter.toString(identity);
                if (identityString != null) {
                  identityNode.removeChild(identityString);
                }
              }
            }
          }
          return true;
        });
  }
}
