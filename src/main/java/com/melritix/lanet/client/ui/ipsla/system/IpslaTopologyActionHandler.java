/*
 * Handles the main mouse action on the IP SLA system topology. When the element under the mouse is
 * a test segment, it opens the IP SLA test status frame bound to the topology controller. Every
 * other element falls through to the base topology handler.
 */
package com.melritix.lanet.client.ui.ipsla.system;

import com.melritix.commons.jung.control.JungMouseContext;
import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.graph.link.IpslaSegment;
import com.melritix.lanet.client.ui.ipsla.teststatus.IpslaTestStatusFrame;
import com.melritix.lanet.client.ui.selection.SelectionManager;
import com.melritix.lanet.client.ui.topology.TopologyActionHandler;
import com.melritix.lanet.client.ui.topology.system.IpslaSystemTopologyController;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaTestDto;

import java.util.Set;

public class IpslaTopologyActionHandler extends TopologyActionHandler
{
    private final ClientServices services;
    /**
     * Controller handed to the test status frame; only the constructor sets it.
     */
    private IpslaSystemTopologyController ipSlaTopologyController = null;

    public IpslaTopologyActionHandler(ClientServices services, SelectionManager selectionManager,
                                      BasicSelectionContext<Set> topologySelectionManager,
                                      SdfConfigManager configManager,
                                      IpslaSystemTopologyController ipSlaTopologyController)
    {
        super(services, selectionManager, topologySelectionManager);
        this.services = services;
        this.ipSlaTopologyController = ipSlaTopologyController;
    }

    @Override
    public void performAction(JungMouseContext<Object, Object> context)
    {
        Object element = context.getGraphElementObject();

        if (element instanceof IpslaSegment) {
            IpslaSegment link = (IpslaSegment) element;
            IpslaTestDto dto = link.getIpSlaTestDto();
            @SuppressWarnings("unused")
            final DeviceSerial deviceSerial = dto.getDeviceSerial();
            @SuppressWarnings("unused")
            final String testId = dto.getId();

            // The frame is opened through its static helper with only the services and the
            // topology controller.
            IpslaTestStatusFrame.showIpslaTestStatusFrame(services, ipSlaTopologyController);
        }
        else {

            // Any element that is not a segment, null included, gets the base handler's default
            // action.
            super.performAction(context);
        }
    }

}
