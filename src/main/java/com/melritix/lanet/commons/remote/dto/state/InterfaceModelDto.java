/*
 * Bundles one interface's monitor model with its inbound and outbound service policies and its
 * route map. The constructor passes only the interface model to ValidationUtils.checkNull. The
 * other three values are stored as given, so their getters may return null. MonitorModelDto groups
 * collections of this class per router.
 */
package com.melritix.lanet.commons.remote.dto.state;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.monitormodel.InterfaceMonitorModel;
import com.melritix.lanet.commons.monitormodel.RouteMapMonitorModel;
import com.melritix.lanet.commons.monitormodel.ServicePolicyMonitorModel;

import java.io.Serializable;

public class InterfaceModelDto implements Serializable {

    private final InterfaceMonitorModel interfaceModel;
    private final ServicePolicyMonitorModel inServicePolicy;
    private final ServicePolicyMonitorModel outServicePolicy;
    private final RouteMapMonitorModel routeMapModel;

    /**
     * @param interfaceModel Interface model.
     * @param inServicePolicy In service policy.
     * @param outServicePolicy Out service policy.
     * @param routeMapModel Route map.
     */
    public InterfaceModelDto(final InterfaceMonitorModel interfaceModel,
            final ServicePolicyMonitorModel inServicePolicy,
            final ServicePolicyMonitorModel outServicePolicy,
            final RouteMapMonitorModel routeMapModel
    ) {
        // Only interfaceModel is checked, so a missing service policy or route map is accepted and
        // kept as null.
        ValidationUtils.checkNull(interfaceModel);

        this.interfaceModel = interfaceModel;
        this.inServicePolicy = inServicePolicy;
        this.outServicePolicy = outServicePolicy;
        this.routeMapModel = routeMapModel;
    }

    public InterfaceMonitorModel getInterfaceModel() {
        return this.interfaceModel;
    }

    public ServicePolicyMonitorModel getInServicePolicy() {
        return inServicePolicy;
    }

    public ServicePolicyMonitorModel getOutServicePolicy() {
        return outServicePolicy;
    }

    public RouteMapMonitorModel getRouteMapModel() {
        return routeMapModel;
    }

}
