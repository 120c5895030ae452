/*
 * Feeds DeviceInterfaceQueryProcessor2 one poll record for explicitly selected interface 1 that
 * carries only the interface index. It then runs post-processing and checks that the bandwidth and
 * drops rows report zero. HISTORY is a shared proxy that answers the empty interface map to
 * getInterfaceInfoMap and an empty immutable set to everything else. It is given both to the
 * options manager and to the processor.
 */
package com.melritix.lanet.server.core.tech.qos.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.qos.dashboard.query.DeviceInterfaceQueryProperties;
import com.melritix.lanet.server.core.tech.snmp.InterfaceOptionsManager;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class DeviceInterfaceQueryProcessor2Test {

    /** A device history without stored interfaces or selected names. */
    static final HistoricalDeviceInfoService HISTORY = (HistoricalDeviceInfoService) Proxy.newProxyInstance(
            HistoricalDeviceInfoService.class.getClassLoader(), new Class<?>[]{HistoricalDeviceInfoService.class},
            (proxy, method, args) -> method.getName().equals("getInterfaceInfoMap") ? InterfaceInfoMap.getEmptyInstance() : CollectionUtils.emptyImmutableSet());

    /** Interface 1 selected explicitly. */
    static InterfaceOptionsManager interfaceOneSelected() {
        // Selects interface 1 explicitly on HISTORY, with null second and true for the final flag.
        return InterfaceOptionsManager.createInterfaceOptionsManager(HISTORY, null, new DeviceSerial("FTX1234"), Collections.singleton(1), true);
    }

    /** A poll record for interface 1 that carries no octet, discard or error counters. */
    static DataRecord interfaceOnlyRecord() throws Exception {
        // With only the index field, the processor sees the interface but gets no counter to turn
        // into a rate.
        Template template = new Template.Builder(FlowVersion.IPFIX, 0)
                .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX).build();
        DataRecordBuilder builder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap(), false);
        builder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger(1));
        // Interpreted against the same template on the all-devices band path, with 60,000 as the
        // final argument.
        return DataRecord.interpret(template, builder.build(), ReportingConstants.ALL_DEVICES_BAND_PATH, 60_000L);
    }

    /** A selected interface seen without counters is reported with zero rates. */
    @Test
    void interfaceWithoutCountersReportsZero() throws Exception {
        // Besides the options manager, this processor also takes HISTORY directly and two null
        // arguments. All four flags in the properties are true.
        DeviceInterfaceQueryProcessor2 processor = new DeviceInterfaceQueryProcessor2(new DeviceSerial("FTX1234"),
                new DeviceInterfaceQueryProperties(null, true, true, true, true), interfaceOneSelected(), null,
                HISTORY, null);

        // The record is processed before post-processing, which builds the result rows that
        // getResult returns.
        processor.processDataRecord(interfaceOnlyRecord());
        processor.handlePostProcessing();

        // Row 0 is interface 1. Its inbound bandwidth and outbound drops must both be 0.
        assertEquals(0f, processor.getResult().getInterfaceBandwidthData().get(0).getDataIn());
        assertEquals(0f, processor.getResult().getInterfaceDropsData().get(0).getDataOut());
    }
}
