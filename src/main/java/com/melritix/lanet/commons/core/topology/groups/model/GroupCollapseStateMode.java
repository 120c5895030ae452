package com.melritix.lanet.commons.core.topology.groups.model;

/**
 * Enumerated representation of collapsed state persistence mode for groups in the topology.
 */
public enum GroupCollapseStateMode {
    /** Use the default value for this type of group. */
    AUTO,
    /** Disable persisting the collapsed state. */
    NON_PERSISTENT,
    /** Persist the collapsed state. */
    PERSISTENT;
}
