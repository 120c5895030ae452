/*
 * Routing event node request that only passes its date range and serials to the base; its class is
 * its one difference.
 */
package com.melritix.lanet.server.core.tech.nodedistro.routing;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Date;
import java.util.List;

public class NodeRoutingEventRequest extends NodeRoutingDistributionRequest {

    public NodeRoutingEventRequest(final Date startDate, final Date endDate, final List<DeviceSerial> deviceSerials) {

        super(startDate, endDate, deviceSerials);

    }

}
