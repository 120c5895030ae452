/*
 * Concrete interfaces report that adds no behaviour of its own, so it yields exactly the table and
 * parsing defined by InterfacesBaseReport.
 */
package com.melritix.lanet.server.rest.qos;

import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexSearchStringDeviceResolver;
import com.melritix.lanet.commons.core.interfaces.CapacityService;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.topology.groups.GroupService;
import com.melritix.lanet.server.core.service.RemoteServerServices;

public class InterfacesReport extends InterfacesBaseReport {

    /**
     * All dependencies go to the base constructor unchanged and in the same order; the base keeps
     * them and uses them when execute runs.
     */
    public InterfacesReport(final RemoteServerServices remoteServerServices,
                                final SdfConfigManager configManager,
                                final UserDefinedEntityProperties userDefinedEntityProperties,
                                final HierarchyMonitorModel hierarchyModel,
                                final CapacityService capacityService,
                                final GroupService groupService,
                                final FlexSearchStringDeviceResolver deviceResolver) {
        super(remoteServerServices,
                configManager,
                userDefinedEntityProperties,
                hierarchyModel,
                capacityService,
                groupService,
                deviceResolver);
    }
}
