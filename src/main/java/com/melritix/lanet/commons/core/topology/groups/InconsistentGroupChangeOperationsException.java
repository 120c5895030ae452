package com.melritix.lanet.commons.core.topology.groups;

/**
 * Thrown when a group change operation in an update cannot be applied to the current groups (e.g.
 * a group that does not exist, or a name already in use); no operation of the update is applied.
 */
public class InconsistentGroupChangeOperationsException extends Exception {

    public InconsistentGroupChangeOperationsException(GroupChangeOp.Type failedType, String failureCause) {
        super("Group change operation " + failedType + " failed: " + failureCause);
    }
}
