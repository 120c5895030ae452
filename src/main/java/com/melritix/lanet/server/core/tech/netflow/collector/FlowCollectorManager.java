/*
 * Holds one shared constant, a template identifier, and declares no methods to implement.
 */
package com.melritix.lanet.server.core.tech.netflow.collector;

public interface FlowCollectorManager {

  int STANDARD_TEMPLATE_ID = -0x56;
}
