/*
 * Tests two private methods of the STP converter through reflection. The first converts one VLAN
 * with one port into flow structs using templates 450 to 452. It then passes those structs to
 * validateStructList twice: with the same data, which must pass, and with data differing in a
 * single port mapping, which must throw IllegalStateException. The second test gives
 * removeDataOutsideOfPollingPeriods a device polled since time 0 and three poll times inside the
 * query range, and checks that all three are kept.
 */
package com.melritix.lanet.server.poller.data;

import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates.STP_PORT_MAPPING_TEMPLATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates.STP_PORT_TEMPLATE;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpStoreTemplates.STP_VLAN_TEMPLATE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritix.commons.lang.LongRange;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.lan.StpPortState;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.server.core.snmp.queries.DeviceStpSnmpQueries.Dot1dStpPortTableRow;
import com.melritix.lanet.server.core.snmp.queries.DeviceStpSnmpQueries.StpVlanData;
import com.melritix.lanet.server.poller.data.StpDataObjectConverter.StpTemplateType;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * STP data converted to IPFIX structs decodes, through the converter's template cache, back to the
 * same VLAN data (the round trip its main runs).
 */
class StpDataObjectConverterTest {

    @Test
    void structsDecodeBackToTheSameVlanData() throws Exception {
        // The same root bridge id is used in the port row and in the VLAN data, so the two agree
        // after decoding.
        BridgeId rootBridgeId = BridgeId.parse("FF-00-11-22-33-44-55-66");
        List<Dot1dStpPortTableRow> ports = Collections.singletonList(new Dot1dStpPortTableRow(
                1L, (short) 128, StpPortState.FORWARDING, rootBridgeId, BridgeId.parse("00-11-22-33-44-55-66-77"), 1025L));
        BridgeId bridgeId = BridgeId.parse("80-00-00-11-22-33-44-55");
        // VLAN 12 maps base port 1 to interface 7; the second case below changes only this value.
        StpVlanData vlanData = new StpVlanData((short) 12, bridgeId, rootBridgeId, 1L, Collections.singletonMap(1L, 7L), ports);

        // Each template type gets its own id, and the same map is passed to both the conversion
        // and the validation.
        Map<StpTemplateType, Template> templates = new EnumMap<>(StpTemplateType.class);
        templates.put(StpTemplateType.VLAN, STP_VLAN_TEMPLATE.createTemplate(450));
        templates.put(StpTemplateType.PORT_MAPPING, STP_PORT_MAPPING_TEMPLATE.createTemplate(451));
        templates.put(StpTemplateType.PORT, STP_PORT_TEMPLATE.createTemplate(452));

        StpDataObjectConverter converter = new StpDataObjectConverter();
        DeviceSerial deviceSerial = new DeviceSerial("Device");
        // Start time 0L matches the LongRange(0L) used when validating.
        List<FlowStruct> structs = converter.convertStpVlanDataObjectToStructs(deviceSerial, 0L, vlanData, templates);

        // The parameter types must match the declared signature exactly, including the raw List
        // and Map, or getDeclaredMethod throws NoSuchMethodException.
        Method validate = StpDataObjectConverter.class.getDeclaredMethod("validateStructList",
                DeviceSerial.class, LongRange.class, StpVlanData.class, List.class, Map.class);
        validate.setAccessible(true);
        // Returning normally means the structs decoded back equal to vlanData; an exception thrown
        // inside would fail the test.
        validate.invoke(converter, deviceSerial, new LongRange(0L), vlanData, structs, templates);

        // The decoded data is really compared: other expected data (base port 1 on interface 8) is refused.
        StpVlanData otherVlanData = new StpVlanData((short) 12, bridgeId, rootBridgeId, 1L, Collections.singletonMap(1L, 8L), ports);
        // Method.invoke wraps whatever the target throws, so the real exception is read from
        // getCause below.
        InvocationTargetException e = assertThrows(InvocationTargetException.class,
                () -> validate.invoke(converter, deviceSerial, new LongRange(0L), otherVlanData, structs, templates));
        assertInstanceOf(IllegalStateException.class, e.getCause());
    }

    @Test
    void rangeQueryKeepsEveryPollTimeInsideAnEnabledPeriod() throws Exception {
        DeviceSerial deviceSerial = new DeviceSerial("Device");
        // Polling enabled since time 0; three poll times fall inside the query range 1000..5000.
        Map<DeviceSerial, Map<Long, Boolean>> pollStates = new HashMap<>();
        // A single state change at time 0 to enabled with none after it means every later time
        // falls inside an enabled period.
        pollStates.put(deviceSerial, Collections.singletonMap(0L, true));
        // Insertion order is kept so the ordered list comparison at the end is stable.
        Map<Long, List<DataRecord>> pollTimes = new LinkedHashMap<>();
        for (long pollTime : new long[] {1000L, 2000L, 3000L}) {
            pollTimes.put(pollTime, new ArrayList<>());
        }
        Map<DeviceSerial, Map<Long, List<DataRecord>>> classified = new HashMap<>();
        classified.put(deviceSerial, pollTimes);

        Method remove = StpDataObjectConverter.class.getDeclaredMethod("removeDataOutsideOfPollingPeriods",
                LongRange.class, Map.class, Map.class);
        remove.setAccessible(true);
        // pollTimes is the same map object stored in classified, so any removal by the method
        // would show in it.
        remove.invoke(new StpDataObjectConverter(), new LongRange(1000L, 5000L), pollStates, classified);

        // All three poll times remain, in their original order.
        assertEquals(Arrays.asList(1000L, 2000L, 3000L), new ArrayList<>(pollTimes.keySet()));
    }
}
