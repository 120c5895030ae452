/*
 * Loads the IANA port assignment table at start and registers a PortAssignmentsManagerImpl built
 * from it. Stop does nothing.
 */
package com.melritix.lanet.analyticsnode.services.activator;

import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.analyticsnode.services.AnalyticsNodeServicesSids;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManagerImpl;
import com.melritix.lanet.commons.core.ip.util.IanaPortAssignmentReader;

public class AnalyticsNodePortAssignmentsManagerActivator extends AutoBundleActivator {

   public AnalyticsNodePortAssignmentsManagerActivator() {
      super(sids(), sids(AnalyticsNodeServicesSids.PORT_ASSIGNMENTS_MANAGER_SID));
   }

   /* (non-Javadoc)
   * @see com.melritix.lanet.common.service.AutoBundleActivator#doStart(com.melritix.commons.service.registry.BundleContext)
   */
   @Override
   public void doStart(BundleContext context) throws Exception {

      // The table is loaded inside doStart, so an exception from loadIanaPortAssignments leaves
      // doStart before register is reached.
      final PortAssignmentsManagerImpl portAssignmentsManager = new PortAssignmentsManagerImpl(IanaPortAssignmentReader.loadIanaPortAssignments());

      register(portAssignmentsManager, AnalyticsNodeServicesSids.PORT_ASSIGNMENTS_MANAGER_SID);
   }

   /* (non-Javadoc)
   * @see com.melritix.lanet.common.service.AutoBundleActivator#doStop(com.melritix.commons.service.registry.BundleContext)
   */
   @Override
   public void doStop(BundleContext context) throws Exception {

   }

}
