/*
 * Contract for ACL entries that render themselves as one CLI command line, given the Acl they
 * belong to and a port-naming flag.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.io.Serializable;

public interface AclCommand extends Serializable {
    String getCliCommandString(Acl acl, boolean usePortNames);
}
