/*
 * Node-side type that adds nothing to ViptelaDpiApplicationResolver's contract.
 */
package com.melritix.lanet.node.services.manager;

import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

public interface NodeViptelaDpiManager extends ViptelaDpiApplicationResolver {
}
