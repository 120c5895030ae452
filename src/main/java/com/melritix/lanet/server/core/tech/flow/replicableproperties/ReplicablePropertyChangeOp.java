package com.melritix.lanet.server.core.tech.flow.replicableproperties;

import java.io.Serializable;

/**
 * Interface for marking change operation.
 *
 */
public interface ReplicablePropertyChangeOp extends Serializable {

}
