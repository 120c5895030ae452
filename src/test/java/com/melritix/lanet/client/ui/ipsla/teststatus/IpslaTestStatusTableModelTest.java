/*
 * Checks how a per-device status update changes the table rows. Three echo tests are loaded,
 * HUB/1, BRANCH/2 and BRANCH/1, and they show as BRANCH/1, HUB/1, BRANCH/2. A BRANCH update
 * holding 1 and 3 must replace BRANCH/1 with the new object, drop BRANCH/2, add BRANCH/3 and leave
 * HUB/1 alone. An empty BRANCH update must then leave only HUB/1.
 */
package com.melritix.lanet.client.ui.ipsla.teststatus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaBasicTestDto;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Status updates arrive per device; rows stay sorted by test id (IpslaTestId's order), so tests of
 * different devices that share an id must stay distinct rows.
 */
class IpslaTestStatusTableModelTest {

    /**
     * Every call on this ClientServices proxy returns null; the model is built with it in place of
     * working client services.
     */
    private static final ClientServices NO_SERVICES = (ClientServices) Proxy.newProxyInstance(
            ClientServices.class.getClassLoader(), new Class<?>[]{ClientServices.class}, (proxy, method, args) -> null);

    private static final DeviceSerial BRANCH = new DeviceSerial("BRANCH");
    private static final DeviceSerial HUB = new DeviceSerial("HUB");

    private static IpslaBasicTestDto test(DeviceSerial device, String id) {
        return new IpslaBasicTestDto(device, id, IpSla.Type.ECHO);
    }

    /**
     * Lists each row as device serial and test id joined by a slash, in row order, so one assert
     * compares the whole table.
     */
    private static List<String> rows(IpslaTestStatusTableModel<IpslaBasicTestDto> model) {
        List<String> rows = new ArrayList<>();
        for (int r = 0; r < model.getRowCount(); r++) {
            rows.add(model.getTestAtRow(r).getDeviceSerial().getSerialString() + "/" + model.getTestAtRow(r).getId());
        }
        return rows;
    }

    @Test
    void aDevicesUpdateReplacesAddsAndDropsOnlyThatDevicesRows() {
        BasicIpslaTestStatusTableModel model = new BasicIpslaTestStatusTableModel(NO_SERVICES,
                List.of(test(HUB, "1"), test(BRANCH, "2"), test(BRANCH, "1")), IpslaStatType.Current, IpSla.Type.ECHO);
        assertEquals(List.of("BRANCH/1", "HUB/1", "BRANCH/2"), rows(model));

        IpslaBasicTestDto updated = test(BRANCH, "1");
        // The update names only BRANCH, so HUB/1 must keep its row while BRANCH/2, which is
        // missing from the update, goes.
        model.updateTestDtos(BRANCH, List.of(updated, test(BRANCH, "3")));

        assertEquals(List.of("BRANCH/1", "HUB/1", "BRANCH/3"), rows(model));
        // assertSame shows that the row now holds the new object, not the old one with the same
        // device and id.
        assertSame(updated, model.getTestAtRow(0));

        model.updateTestDtos(BRANCH, Collections.emptyList());
        assertEquals(List.of("HUB/1"), rows(model));
    }
}
