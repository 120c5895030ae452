/*
 * Names two flow stores: the raw one and the long-term one.
 */
package com.melritix.lanet.server.core.tech.flow.store;

public enum FlowStoreName {
    RAW_FLOW_STORE,
    LONGTERM_FLOW_STORE
}
