/*
 * Serializable member identity exposing a key whose type each caller chooses.
 */
package com.melritix.lanet.commons.core.topology.groups;

import java.io.Serializable;

public interface GroupMemberIdentifier extends Serializable {
    public <E> E getKey();
}
