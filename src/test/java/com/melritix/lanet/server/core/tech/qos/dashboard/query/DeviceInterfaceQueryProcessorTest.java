/*
 * Feeds DeviceInterfaceQueryProcessor one poll record for an explicitly selected interface 1 that
 * has only the inbound 64-bit octet counter and no poll times. It then runs post-processing and
 * checks that bandwidth and drops come out as zero. The history stub answers the empty interface
 * map for getInterfaceInfoMap and an empty immutable set for every other call, so the interface is
 * known only through the explicit selection.
 */
package com.melritix.lanet.server.core.tech.qos.dashboard.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.interfaces.InterfaceInfoMap;
import com.melritix.lanet.commons.core.report.ReportingConstants;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.snmp.InterfaceOptionsManager;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class DeviceInterfaceQueryProcessorTest {

    /** Interface 1 selected explicitly on a device whose stored history has no interfaces. */
    static InterfaceOptionsManager interfaceOneSelected() {
        // Dispatches on method name. A method whose return type is neither an interface map nor
        // compatible with a set would make the proxy throw ClassCastException.
        HistoricalDeviceInfoService history = (HistoricalDeviceInfoService) Proxy.newProxyInstance(
                HistoricalDeviceInfoService.class.getClassLoader(), new Class<?>[]{HistoricalDeviceInfoService.class},
                (proxy, method, args) -> method.getName().equals("getInterfaceInfoMap") ? InterfaceInfoMap.getEmptyInstance() : CollectionUtils.emptyImmutableSet());
        // Null for the second argument, only interface 1 selected, and true for the final flag.
        return InterfaceOptionsManager.createInterfaceOptionsManager(history, null, new DeviceSerial("FTX1234"), Collections.singleton(1), true);
    }

    /** A poll record for interface 1 with only the inbound 64-bit octet counter, no poll times. */
    static DataRecord inOctetsOnlyRecord() throws Exception {
        // The template has the interface index and inbound HC octets fields, each at its maximum
        // length.
        Template template = new Template.Builder(FlowVersion.IPFIX, 0)
                .addFieldWithMaxLength(SnmpInfoElements.INTERFACE_INDEX)
                .addFieldWithMaxLength(SnmpInfoElements.IF_HC_IN_OCTETS).build();
        DataRecordBuilder builder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap(), false);
        // The values are wrapped in UnsignedInteger and UnsignedLong to match the types these SNMP
        // fields take.
        builder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger(1));
        builder.addFieldValue(SnmpInfoElements.IF_HC_IN_OCTETS.getId(), new UnsignedLong(1000L));
        // The record carries no poll-time fields, so its single counter value cannot give a rate
        // between two samples.
        return DataRecord.interpret(template, builder.build(), ReportingConstants.ALL_DEVICES_BAND_PATH, 60_000L);
    }

    /** An interface seen without usable samples gets zero rates instead of failing the dashboard. */
    @Test
    void interfaceWithoutSamplesReportsZero() throws Exception {
        // Properties with null first, then three flags true and the last false.
        DeviceInterfaceQueryProcessor processor = new DeviceInterfaceQueryProcessor(new DeviceSerial("FTX1234"),
                new DeviceInterfaceQueryProperties(null, true, true, true, false), interfaceOneSelected());

        // The order matters: records are processed first, and handlePostProcessing builds the rows
        // that getResult returns.
        processor.processDataRecord(inOctetsOnlyRecord());
        processor.handlePostProcessing();

        // Row 0 is interface 1, the only selected one. Its inbound bandwidth and outbound drops
        // must be 0 rather than missing.
        assertEquals(0f, processor.getResult().getInterfaceBandwidthData().get(0).getDataIn());
        assertEquals(0f, processor.getResult().getInterfaceDropsData().get(0).getDataOut());
    }
}
