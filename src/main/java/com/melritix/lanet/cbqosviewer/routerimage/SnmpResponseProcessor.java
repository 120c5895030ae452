/*
 * Callback given the varbinds that answer one list task's OIDs, in request order.
 */
package com.melritix.lanet.cbqosviewer.routerimage;

import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.List;

public abstract class SnmpResponseProcessor {
   public abstract void processResponse(List<SnmpVarBind> varBinds) throws Exception;
}
