/*
 * Stores SNMP connection profiles as child nodes, keyed by profile id, under one container node
 * named PARENT_NODE_NAME beneath a caller-supplied parent node. Each profile's fields are read and
 * written by ConfigPropNodeUtils; this class only finds or creates the container and loops over
 * profiles. Reading every profile requires the container to exist already. The single-profile
 * write and delete methods create an empty container when it is missing. None of these methods
 * opens a store operation, so callers pass in nodes they already hold.
 */
package com.melritix.lanet.server.core.configmanager;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConfigPropNodeMultipleSnmpCredentialsUtils {

  private static final Logger LOGGER = LogManager.getLogger();

  /**
   * The parent node name
   */
  public static final String PARENT_NODE_NAME = "defaultMultipleSnmpConnectionSettings";

  /**
   * Reads each child of the container by its name, dropping entries that come back null. A missing
   * container throws PropNodeStoreException instead of returning an empty list, so an empty list
   * means the container exists but holds no readable profiles.
   */
  public static List<ConfiguredSnmpConnectionSettings> getAllMultipleDefaultSnmpCredentials(PropNode parent) throws PropNodeStoreException {
    if (parent == null) {
      throw new IllegalArgumentException("parent is null");
    }

    if (parent.hasChild(PARENT_NODE_NAME)) {
      final PropNode allProfilesNode = parent.getChild(PARENT_NODE_NAME);

      List<ConfiguredSnmpConnectionSettings> allProfiles = new ArrayList<>();

      Collection<PropNode> settingNodes = allProfilesNode.getChildren();
      for (PropNode settingNode : settingNodes) {
        // The container, not the outer parent, is passed as the lookup parent, so the id is
        // resolved among the profile nodes.
        ConfiguredSnmpConnectionSettings readProfile = readSnmpConnectionSettingsProfileNode(allProfilesNode, settingNode.getName());
        if (readProfile != null) {
          allProfiles.add(readProfile);
        }
      }
      return allProfiles;
    } else {
      throw new PropNodeStoreException("Default Multiple snmp settings node is null");
    }
  }

  /**
   * Returns null when the given node has no child named id, so callers can skip absent profiles
   * without catching an exception.
   */
  public static ConfiguredSnmpConnectionSettings readSnmpConnectionSettingsProfileNode(PropNode parent, String id) throws PropNodeStoreException {
    if (parent == null) {
      throw new IllegalArgumentException("parent is null");
    }

    if (id == null) {
      throw new IllegalArgumentException("id is null");
    }
    if (parent != null && !parent.hasChild(id)) {
      return null;
    }
    return ConfigPropNodeUtils.readSnmpConnectionSettingsProfileNode(parent, id);
  }

  public static void writeSnmpConnectionSettingsProfileNode(PropNode parent, ConfiguredSnmpConnectionSettings settingsProfile) throws PropNodeStoreException {
    ValidationUtils.checkNull(parent);
    ValidationUtils
        .checkNull(settingsProfile);
    // The profile's id becomes the child node name, so writing a second profile with the same id
    // targets the same node.
    String id = settingsProfile.getId();
    PropNode allProfilesNode;
    if (parent.hasChild(PARENT_NODE_NAME)) {
      allProfilesNode = parent.getChild(PARENT_NODE_NAME);
    } else {
      allProfilesNode = parent.addOrReplaceChild(PARENT_NODE_NAME);
    }
    ConfigPropNodeUtils.writeSnmpConnectionSettingsProfileNode(allProfilesNode, id, settingsProfile);
  }

  public static void deleteSnmpConnectionSettingsProfileNode(PropNode parent, String id) throws PropNodeStoreException {
    if (parent == null) {
      throw new IllegalArgumentException("parent is null");
    }

    if (id == null) {
      throw new IllegalArgumentException("id is null");
    }

    PropNode allProfilesNode;
    if (parent.hasChild(PARENT_NODE_NAME)) {
      allProfilesNode = parent.getChild(PARENT_NODE_NAME);
    } else {
      allProfilesNode = parent.addOrReplaceChild(PARENT_NODE_NAME);
    }
    // Deletion is expressed as writing a null profile for the id inside the container.
    ConfigPropNodeUtils.writeSnmpConnectionSettingsProfileNode(allProfilesNode, id, null);
  }

  public static void deleteMultipleSnmpCredentials(PropNode parent, List<ConfiguredSnmpConnectionSettings> profilesToDelete) throws PropNodeStoreException {
    ValidationUtils.checkNull(parent);
    ValidationUtils.checkNull(profilesToDelete);
    LOGGER.warn("Deleting SnmpCredentials : ");
    for (ConfiguredSnmpConnectionSettings settingsProfile : profilesToDelete) {
      String idToDelete = settingsProfile.getId();
      String profileNameToDelete = settingsProfile.getName();
      LOGGER.warn("ID : " + idToDelete + ", Profile Name : " + profileNameToDelete + "\n");
      // Each call looks up the container again.
      deleteSnmpConnectionSettingsProfileNode(parent, idToDelete);
    }
  }

  public static List<ConfiguredSnmpConnectionSettings> writeMultipleDefaultSnmpCredentials(PropNode root, List<ConfiguredSnmpConnectionSettings> newProfiles)
      throws PropNodeStoreException {
    ValidationUtils.checkNull(root);
    ValidationUtils.checkNull(newProfiles);
    for (ConfiguredSnmpConnectionSettings settingsProfile : newProfiles) {
      writeSnmpConnectionSettingsProfileNode(root, settingsProfile);
    }
    // Returns the same list it was given, after merging each profile into the existing container
    // one at a time.
    return newProfiles;
  }

  /*
   * This method writes all the SnmpCredentials
   */
  public static void writeAllMultipleDefaultSnmpCredentials(PropNode root, List<ConfiguredSnmpConnectionSettings> allProfiles) throws PropNodeStoreException {

    ValidationUtils.checkNull(root);
    ValidationUtils.checkNull(allProfiles);
    // Unlike the single-profile writer, this calls addOrReplaceChild without first reusing an
    // existing container. Profiles are then written into whatever node it returns.
    PropNode snmpCredentialsStoreRoot = root.addOrReplaceChild(PARENT_NODE_NAME);
    for (ConfiguredSnmpConnectionSettings profile : allProfiles) {
      ConfigPropNodeUtils.writeSnmpConnectionSettingsProfileNode(snmpCredentialsStoreRoot, profile.getId(), profile);
    }
  }

}
