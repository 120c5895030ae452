/*
 * Task holding a fixed OID list and a processor for its response. Run alone, it sends one GET for
 * the list and passes the varbinds to the processor. The serial executor does not call run; it
 * reads getRequestList and getProcessor to batch the task with neighbouring list tasks.
 */
package com.melritix.lanet.cbqosviewer.routerimage;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.server.core.snmp.SnmpTarget;
import com.melritix.lanet.server.core.snmp.SnmpVarBind;

import java.util.ArrayList;
import java.util.List;

public class SnmpRetrieveListTask<UserObjectType> extends SnmpRetrieveTask<UserObjectType> {

   private final List<Oid> requestList;
   private final SnmpResponseProcessor processor;

   public SnmpRetrieveListTask(final UserObjectType userObject, List<Oid> requestList, SnmpResponseProcessor processor) {
      super(userObject);
      ValidationUtils.checkNull(requestList);
      ValidationUtils.checkNull(processor);
      // The list is copied, so later changes to the caller's list do not alter the request.
      this.requestList = new ArrayList<>(requestList);
      this.processor = processor;
   }

   @Override
   public void run(SnmpTarget target) throws Exception {
      target.setOids(requestList);

      // Send request
      List<SnmpVarBind> snmpVarBind = target.getVarBinds();

      processor.processResponse(snmpVarBind);
   }

   public List<Oid> getRequestList() {
      return requestList;
   }

   public SnmpResponseProcessor getProcessor() {
      return processor;
   }
}
