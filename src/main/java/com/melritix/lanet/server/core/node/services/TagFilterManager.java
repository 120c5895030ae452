package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.commons.util.ValidationUtils;

/**
 * TagFilterManager is a utility class for managing the property node storing the tag filter values used
 * by Netflow reports
 */
public final class TagFilterManager {
  /**
   * OLD_TAG_FILTERS_NODE_NAME is the name of the old node for storing the tag filters
   */
  private static final String OLD_TAG_FILTERS_NODE_NAME = "tagFilters";
  /**
   * OLD_TAG_FILTERS_VALUES_ATTR is the name of the old node's attribute which holds the tag filter values.
   */
  private static final String OLD_TAG_FILTERS_VALUES_ATTR = "values";
  /**
   * netFlowTagFilters property node
   */
  private static final String NETFLOW_TAG_FILTERS = "netFlowTagFilters";
  /**
   * netFlowTagFilters property node attr
   */
  private static final String FILTER_NAMES_ATTR = "filterNames";
  /**
   * Flex search property node
   */
  private static final String NETFLOW_FLEX_SEARCH = "netFlowFlexSearch";
  /**
   * Attribute of the netFlowFlexSearch node that holds the saved flex search string.
   */
  private static final String FLEX_NAMES_ATTR = "flexSearchNames";

  /**
   * This class is not meant to be instantiated.
   */
  private TagFilterManager() {
  }

  /**
   * Returns the value of the tag filter indicated to by {@code NETFLOW_TAG_FILTERS} in the given
   * {@code root} property node.
   *
   * @param root the tag filters property node
   * @return the tag filter values
   */
  public static String getTagFilters(PropNode root) {
    // Check if the given {@code root} exists
    if (root == null) {
      // A null root gives the same empty string as a root where no filter was ever saved.
      return "";
    }
    // Check if the old tag filter node exists
    if (root.hasChild("users")) {
      // The legacy value is looked for only under users/admin/tagFilters. The move happens on
      // read, so the first call that finds it does the migration.
      PropNode usersNode = root.getChild("users");
      if (usersNode.hasChild("admin")) {
        PropNode adminNode = usersNode.getChild("admin");
        if (adminNode.hasChild(OLD_TAG_FILTERS_NODE_NAME)) {
          // move value to netflow tag filters
          PropNode tagFiltersNode = adminNode.getChild(OLD_TAG_FILTERS_NODE_NAME);
          // A legacy node without a values attribute migrates as an empty string.
          String filterNames = tagFiltersNode.getString(OLD_TAG_FILTERS_VALUES_ATTR, "");
          // Delete the old tag filter
          adminNode.removeChild(OLD_TAG_FILTERS_NODE_NAME);
          // migrate to new node
          PropNode tagFilters = root.getOrAddChild(NETFLOW_TAG_FILTERS);
          // The old node is removed before this write, so the migration branch runs at most once
          // and later calls take the path below.
          tagFilters.putString(FILTER_NAMES_ATTR, filterNames);
          return filterNames;
        }
      }
    }

    // Retrieve the value indicated
    PropNode tagFilters = root.getOrAddChild(NETFLOW_TAG_FILTERS);
    // Reading creates an empty netFlowTagFilters node if none exists, so even a read changes the
    // tree.
    String filterNames = tagFilters.getString(FILTER_NAMES_ATTR, "");
    return filterNames;
  }

  /**
   * Saves the {@code tagFilters} to the property node under the attribute indicated to by
   * {@code FILTER_NAMES_ATTR}.
   *
   * @param root the root node
   * @param tagFilters the tag filter values
   * @throws PropNodeStoreException
   */
  public static void saveTagFilters(PropNode root, String tagFilters) throws PropNodeStoreException {
    // Check if the given {@code root} exists
    if (root == null) {
      return;
    }
    // Check {@code tagFilters}
    ValidationUtils.checkNull(tagFilters);

    // This overwrites any previous value. An empty string is accepted; only null is checked.
    PropNode tagFiltersNode = root.getOrAddChild(NETFLOW_TAG_FILTERS);
    tagFiltersNode.putString(FILTER_NAMES_ATTR, tagFilters);
  }

  /**
   * Deletes the node containing the netflow tag filters
   * @param root the root node
   * @throws PropNodeStoreException
   */
  public static void removeOldTagFiltersNode(PropNode root) throws PropNodeStoreException {
    // Check if the given {@code root} exists
    if (root == null) {
      return;
    }
    // This removes the current netFlowTagFilters node, not users/admin/tagFilters, so the next
    // getTagFilters returns an empty string.
    root.removeChild(NETFLOW_TAG_FILTERS);
  }

  /**
   * Returns the value of the combined flex search string to query to filter all netflow reports by default
   * @param root tree root
   * @return the search string
   */
  public static String getFlexSearchString(PropNode root) {
    if (root == null) {
      // A null root and a missing attribute both fall back to "wan".
      return "wan";
    }
    // As with tag filters, reading adds the node when it is absent.
    PropNode flexSearchNode = root.getOrAddChild(NETFLOW_FLEX_SEARCH);
    String search = flexSearchNode.getString(FLEX_NAMES_ATTR, "wan");
    return search;
  }

  /**
   * Saves the flex search string
   * @param root the root node
   * @param flexSearch the flex search string
   * @throws PropNodeStoreException
   */
  public static void saveFlexSearchString(PropNode root, String flexSearch) throws PropNodeStoreException {
    // Check if the given {@code root} exists
    if (root == null) {
      return;
    }
    // Check {@code flexSearch}
    ValidationUtils.checkNull(flexSearch);

    PropNode flexSearchNode  = root.getOrAddChild(NETFLOW_FLEX_SEARCH);
    flexSearchNode.putString(FLEX_NAMES_ATTR, flexSearch);
  }
}
