/*
 * Checks that a device parsed by a plain Jackson mapper from an entry with a longitude but no
 * latitude maps to a null geo location. Only one coordinate is missing, so the case is a half-set
 * pair rather than none.
 */
package com.melritix.lanet.server.viptela;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiDeviceModel;

import org.junit.jupiter.api.Test;

/**
 * Devices as vManage lists them; an unreachable device may come without coordinates.
 */
class ViptelaDeviceModelMapperTest {

    @Test
    void deviceWithoutLatitudeHasNoGeoLocation() throws Exception {
        ViptelaApiDeviceModel device = new ObjectMapper().readValue(
                "{\"deviceId\":\"1.1.1.1\",\"host-name\":\"vedge-1\",\"longitude\":\"-122.4\"}", ViptelaApiDeviceModel.class);

        assertNull(ViptelaDeviceModelMapper.toGeoLocation(device));
    }
}
