/*
 * Checks the field extractors against one hand-built flow record, decoded as NetFlow V9 and as
 * IPFIX. parseTemplate writes a template record from the FIELDS table and hands it to the parser
 * for the chosen version. record writes matching data values in the same order, and
 * DataRecord.interpret joins the two with the exporter path and export timing. Each test then
 * reads values through resolved extractor definitions or checks how interpretation fails on bad
 * input.
 */
package com.melritix.lanet.commons.core.tech.flow.extractor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.ipfix.IpfixUtils;
import com.melritix.lanet.commons.core.tech.flow.data.netflow9.NF9Utils;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import org.junit.jupiter.api.Test;

/**
 * Decodes NetFlow V9 and IPFIX records the way the collector does (template record parsed by
 * NF9Utils/IpfixUtils, data record interpreted against it) and reads their fields through
 * DataRecordFieldExtractorDefinitions.
 */
class DataRecordFieldExtractorDefinitionsTest {

    /**
     * Every record is attributed to the same exporter at the root path.
     */
    private static final BandPath<String, ExporterId> BAND_PATH = new BandPath<>(Path.root(), new ExporterId(new byte[]{127, 0, 0, 1}));
    /**
     * Export time from the packet header, in epoch milliseconds; the switched-time checks are
     * offsets from it.
     */
    private static final long EXPORT_TIME_MILLIS = 1_700_000_000_000L;
    /**
     * Exporter uptime at export, 600 s. The switched uptimes 590 000 and 599 000 in the record
     * therefore lie 10 s and 1 s before export.
     */
    private static final long SYSTEM_UPTIME_MILLIS = 600_000L;

    /** Field type ids and lengths: src/dst address, src/dst port, protocol, TOS, bytes, packets, first/last switched. */
    private static final int[][] FIELDS = {{8, 4}, {12, 4}, {7, 2}, {11, 2}, {4, 1}, {5, 1}, {1, 4}, {2, 4}, {22, 4}, {21, 4}};

    /**
     * Layout: template id, field count, then one type and length pair per field, each written as a
     * 16-bit value.
     */
    private static Template parseTemplate(FlowVersion version) throws InvalidDataException {
        ImmutableByteBufferBuilder buffer = new ImmutableByteBufferBuilder();
        // Template id 256, the lowest id the V9 and IPFIX standards allow for data templates.
        buffer.putShort(256);
        buffer.putShort(FIELDS.length);
        for (int[] field : FIELDS) {
            buffer.putShort(field[0]);
            buffer.putShort(field[1]);
        }
        // Both parsers read the same byte layout here; the version only chooses which parser runs.
        return version == FlowVersion.IPFIX ? IpfixUtils.parseTemplate(0, buffer.freeze(), false) : NF9Utils.parseTemplate(0, buffer.freeze(), false);
    }

    /**
     * Values follow the order and lengths of FIELDS exactly, so the record is 4+4+2+2+1+1+4+4+4+4
     * = 30 bytes.
     */
    private static ImmutableByteBuffer record() {
        ImmutableByteBufferBuilder buffer = new ImmutableByteBufferBuilder();
        buffer.putInt(0x7f000002);        // 127.0.0.2
        buffer.putInt(0x7f000003);        // 127.0.0.3
        // 50000 is above the signed 16-bit maximum of 32767, which tests that the port is read
        // back as 50000.
        buffer.putShort(50000);
        buffer.putShort(443);
        buffer.putByte(6);                // TCP
        // DSCP is the top six bits of TOS: 184 >> 2 = 46.
        buffer.putByte(0xB8);             // TOS 184 = DSCP 46
        // 3 000 000 000 exceeds Integer.MAX_VALUE, so the cast stores -1 294 967 296; the test
        // checks that it reads back unsigned.
        buffer.putInt((int) 3_000_000_000L); // bytes, above 2^31
        buffer.putInt(1500);
        buffer.putInt(590_000);           // first switched, sysUptime ms
        buffer.putInt(599_000);           // last switched, sysUptime ms
        return buffer.freeze();
    }

    /**
     * Resolves the portable definition to its concrete extractor and applies it to the record.
     */
    private static <V> V extract(com.melritix.lanet.common.core.netflow.report.field.PortableFieldExtractorDefinition<DataRecord, V> definition,
                                 DataRecord record) throws Exception {
        return definition.resolve().extract(record);
    }

    @Test
    void extractsTheFieldsOfANetflowV9Record() throws Exception {
        // No export system time is passed, so switched times are placed using the export time and
        // the uptime.
        DataRecord record = DataRecord.interpret(parseTemplate(FlowVersion.NETFLOW_V9), record(), BAND_PATH, EXPORT_TIME_MILLIS, SYSTEM_UPTIME_MILLIS);

        assertEquals(IpAddress.parse("127.0.0.2"), extract(DataRecordFieldExtractorDefinitions.SOURCE_IP_ADDRESS, record));
        assertEquals(IpAddress.parse("127.0.0.3"), extract(DataRecordFieldExtractorDefinitions.DEST_IP_ADDRESS, record));
        // The two port bytes are read as the unsigned 50000, not as a negative short.
        assertEquals(Integer.valueOf(50000), extract(DataRecordFieldExtractorDefinitions.SOURCE_PORT_SIGNED, record));
        assertEquals(Integer.valueOf(443), extract(DataRecordFieldExtractorDefinitions.DEST_PORT_SIGNED, record));
        assertEquals(StandardIpProtocol.TCP, extract(DataRecordFieldExtractorDefinitions.STANDARD_PROTOCOL, record));
        assertEquals(46, extract(DataRecordFieldExtractorDefinitions.DSCP, record).getValue());
        // getUnsignedValue recovers 3 000 000 000 from the negative int that was written.
        assertEquals(3_000_000_000L, extract(DataRecordFieldExtractorDefinitions.BYTES, record).getUnsignedValue());
        assertEquals(1500L, extract(DataRecordFieldExtractorDefinitions.PACKETS, record).getUnsignedValue());
        // Switched times are relative to the exporter's uptime: absolute = export time - (uptime - switched).
        assertEquals(Long.valueOf(EXPORT_TIME_MILLIS - 10_000), extract(DataRecordFieldExtractorDefinitions.FIRST_SWITCHED_MILLIS, record));
        // Last switched at uptime 599 000 is 1 000 ms before the 600 000 uptime at export.
        assertEquals(Long.valueOf(EXPORT_TIME_MILLIS - 1_000), extract(DataRecordFieldExtractorDefinitions.LAST_SWITCHED_MILLIS, record));
        // The duration is last minus first switched: 599 000 - 590 000 = 9 000 ms.
        assertEquals(Long.valueOf(9_000), extract(DataRecordFieldExtractorDefinitions.FLOW_DURATION_MILLIS, record));
    }

    @Test
    void ipfixSwitchedTimesEndAtTheExportSystemTime() throws Exception {
        // The system time is 500 ms after the header export time.
        long systemTimeMillis = EXPORT_TIME_MILLIS + 500;
        // The IPFIX variant takes the extra export system time as a sixth argument.
        DataRecord record = DataRecord.interpret(parseTemplate(FlowVersion.IPFIX), record(), BAND_PATH, EXPORT_TIME_MILLIS, SYSTEM_UPTIME_MILLIS, systemTimeMillis);

        // First switched keeps the 9 000 ms duration before the system time.
        assertEquals(Long.valueOf(systemTimeMillis - 9_000), extract(DataRecordFieldExtractorDefinitions.FIRST_SWITCHED_MILLIS, record));
        // Last switched lands on the system time itself, not on the export time minus 1 s as in
        // the V9 case.
        assertEquals(Long.valueOf(systemTimeMillis), extract(DataRecordFieldExtractorDefinitions.LAST_SWITCHED_MILLIS, record));
    }

    @Test
    void aRecordWhoseLengthDoesNotMatchItsTemplateIsInvalid() throws Exception {
        Template template = parseTemplate(FlowVersion.NETFLOW_V9);
        ImmutableByteBufferBuilder truncated = new ImmutableByteBufferBuilder();
        // Copies all but the last byte, giving 29 of the 30 bytes the template's field lengths add
        // up to.
        for (int i = 0; i < record().length() - 1; i++) {
            truncated.putByte(record().getByte(i));
        }

        // Interpretation checks the record length against the template and rejects the short
        // record.
        assertThrows(InvalidDataException.class, () -> DataRecord.interpret(template, truncated.freeze(), BAND_PATH, EXPORT_TIME_MILLIS));
    }

    @Test
    void readingAFieldTheTemplateLacksFailsAndItsExtractorYieldsNull() throws Exception {
        DataRecord record = DataRecord.interpret(parseTemplate(FlowVersion.NETFLOW_V9), record(), BAND_PATH, EXPORT_TIME_MILLIS, SYSTEM_UPTIME_MILLIS);

        // OUT_BYTES is not among the ten template fields, so reading its value directly throws.
        assertThrows(NoSuchFieldException.class,
                () -> record.readFieldValue(SnmpInfoElements.getInfoElement(FlowVersion.NETFLOW_V9, SnmpInfoElements.OUT_BYTES)));
        // Through an extractor definition, a field the template lacks yields null instead of an
        // exception.
        assertEquals(null, extract(DataRecordFieldExtractorDefinitions.SOURCE_AS, record));
    }

    @Test
    void avcTimeSumsKeepTheirUnitWhileTheCountIsAdjusted() throws Exception {
        // Sum 1500 over 3 samples stays 1500 / 3; a positive sum with no count gets a count of 1.
        assertEquals(new ImmutablePair<>(1500L, 3L), DataRecordFieldExtractorDefinitions.ADJUST_AVC_TIME_SUM_COUNT_PAIR.resolve().extract(new ImmutablePair<>(1500L, 3L)));
        // The sum 1500 is left unchanged; only the zero count is raised to 1.
        assertEquals(new ImmutablePair<>(1500L, 1L), DataRecordFieldExtractorDefinitions.ADJUST_AVC_TIME_SUM_COUNT_PAIR.resolve().extract(new ImmutablePair<>(1500L, 0L)));
    }
}
