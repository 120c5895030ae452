/*
 * Callback interface that receives each NodeManagerEvent through its single method.
 */
package com.melritix.lanet.commons.node;

public interface NodeManagerListener {

    void nodeManagerEvent(NodeManagerEvent nodeManagerEvent);
}
