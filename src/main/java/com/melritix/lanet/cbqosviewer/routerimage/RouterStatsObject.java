/*
 * Base for statistics objects that carry a required instance identifier and supply a task that
 * refreshes their values over SNMP; the constructor rejects a null identifier.
 */
package com.melritix.lanet.cbqosviewer.routerimage;

import java.io.Serializable;

public abstract class RouterStatsObject implements Serializable {
   protected final InstanceIdentifier instanceIdentifier;

   public RouterStatsObject(InstanceIdentifier instanceIdentifier) {

      if (instanceIdentifier == null) {
         throw new IllegalArgumentException("instanceIdentifier is null");
      }

      this.instanceIdentifier = instanceIdentifier;
   }

   public InstanceIdentifier getInstanceIdentifier() {
      return instanceIdentifier;
   }

   public abstract SnmpRetrieveTask<RouterStatsObject> getRefreshStatsTask();
}
