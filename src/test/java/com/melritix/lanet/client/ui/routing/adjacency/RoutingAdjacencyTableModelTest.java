package com.melritix.lanet.client.ui.routing.adjacency;

import static org.junit.jupiter.api.Assertions.assertSame;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.domain.routing.RoutingProtocol;
import com.melritix.lanet.commons.remote.dto.routing.OSPFRoutingNeighborDto;

import java.lang.reflect.Proxy;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class RoutingAdjacencyTableModelTest {

    /** The model reads no service in these calls; any call returns null. */
    private static final ClientServices NO_SERVICES = (ClientServices) Proxy.newProxyInstance(
            ClientServices.class.getClassLoader(), new Class<?>[]{ClientServices.class}, (proxy, method, args) -> null);

    @Test
    void neighborLookupTellsDevicesApartWhenTheyShareANeighborId() {
        // Two routers that see the same OSPF neighbor report the same neighbor id.
        OSPFRoutingNeighborDto first = new OSPFRoutingNeighborDto(new DeviceSerial("FTX1"), "10.0.0.1", "10.0.0.9", 0L);
        OSPFRoutingNeighborDto second = new OSPFRoutingNeighborDto(new DeviceSerial("FTX2"), "10.0.0.2", "10.0.0.9", 0L);
        OSPFRoutingAdjacencyTableModel model =
                new OSPFRoutingAdjacencyTableModel(NO_SERVICES, Arrays.asList(first, second), RoutingProtocol.OSPF);

        // The scroll pane looks a row's dto up by its id and its device's serial string.
        assertSame(first, model.getNeighborWithIdAndDeviceName("10.0.0.9", "FTX1"));
        assertSame(second, model.getNeighborWithIdAndDeviceName("10.0.0.9", "FTX2"));
    }
}
