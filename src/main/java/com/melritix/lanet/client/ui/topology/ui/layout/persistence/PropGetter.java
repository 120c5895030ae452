package com.melritix.lanet.client.ui.topology.ui.layout.persistence;

import com.melritix.commons.propnode.PropNode;

import net.jcip.annotations.ThreadSafe;

/**
 * Responsible for assembling and returning state property nodes.
 */
@ThreadSafe
public interface PropGetter {

    /**
     * Implementations return the current state as a node tree and must tolerate calls from any
     * thread.
     */
    PropNode getNode();

}
