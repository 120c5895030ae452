/*
 * Builds real NetFlow v9 flow records from bytes, wraps them in a device query result and checks
 * how ReportingFlexFlowTableModel turns them into rows and columns. Each flow starts as a template
 * buffer and a record buffer, goes through NF9Utils and DataRecord, and becomes a flow entry. show
 * derives the column configuration from those entries through NFDynamicConfigUtil before handing
 * the entries to the model. column finds a column by comparing its field's IPFIX info element id.
 * The tests cover two flows, a second result replacing the first, and an empty result.
 */
package com.melritix.lanet.client.ui.netflow.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.netflow.util.NFDynamicConfigUtil;
import com.melritix.lanet.commons.core.formatter.IpAddressDisplayFormatter;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.entry.FlexFlowEntryFlowRecordImpl;
import com.melritix.lanet.commons.core.nfstore.flex.optionsmap.FlowOptionsTypeManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeDefinitionManager;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyTypeEntryMatcher;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfigurationManager;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateFieldViewComponents;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.netflow9.NF9Utils;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.ui.netflow.renderer.FFIpAddressCellRenderer;
import com.melritix.lanet.remote.netflow.dto.device.NFDeviceTaskReturn;

import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Fills the flow table model from a device query result the way the NetFlow screens do: the
 * result's entries decide the columns (NFDynamicConfigUtil), then the model takes the entries.
 */
class ReportingFlexFlowTableModelTest {

    /**
     * Every record built here is tagged with this path and the exporter id 127.0.0.1.
     */
    private static final BandPath<String, ExporterId> BAND_PATH = new BandPath<>(Path.root(), new ExporterId(new byte[]{127, 0, 0, 1}));

    /** NetFlow v9 src/dst IPv4 address, src/dst port, protocol, bytes */
    private static final int[][] FIELDS = {{8, 4}, {12, 4}, {7, 2}, {11, 2}, {4, 1}, {1, 4}};

    /**
     * The same formatter and renderer pair is given for both view arguments of each configuration
     * manager.
     */
    private static final FlexFlowTemplateFieldViewComponents IP_VIEW =
            new FlexFlowTemplateFieldViewComponents(new IpAddressDisplayFormatter(), new FFIpAddressCellRenderer());

    /** The model reads no service for these columns; any call returns null. */
    private static final ClientServices NO_SERVICES = (ClientServices) Proxy.newProxyInstance(
            ClientServices.class.getClassLoader(), new Class<?>[]{ClientServices.class}, (proxy, method, args) -> null);

    /**
     * Encodes and parses a template, then writes one record whose values follow FIELDS in order:
     * source, destination, ports 50000 and 443, protocol 6 and the byte count.
     */
    private static NetFlowEntry flow(String source, String destination, int bytes) throws Exception {
        ImmutableByteBufferBuilder template = new ImmutableByteBufferBuilder();
        // Template id 256; NetFlow v9 keeps ids below 256 for its own sets, so data templates
        // start at 256.
        template.putShort(256);
        // The field count comes first, then a type and length pair for each field, the v9 template
        // record layout.
        template.putShort(FIELDS.length);
        for (int[] field : FIELDS) {
            template.putShort(field[0]);
            template.putShort(field[1]);
        }
        Template parsed = NF9Utils.parseTemplate(0, template.freeze(), false);

        ImmutableByteBufferBuilder record = new ImmutableByteBufferBuilder();
        record.putInt(ByteBuffer.wrap(InetAddress.getByName(source).getAddress()).getInt());
        record.putInt(ByteBuffer.wrap(InetAddress.getByName(destination).getAddress()).getInt());
        // 50000 is above Short.MAX_VALUE but fits the two-byte port field as an unsigned value.
        record.putShort(50000);
        record.putShort(443);
        record.putByte(6);
        // The record is 4 + 4 + 2 + 2 + 1 + 4 = 17 bytes, the template's lengths in the same
        // order.
        record.putInt(bytes);
        return new FlexFlowEntryFlowRecordImpl(new FlexDataRecordImpl(DataRecord.interpret(parsed, record.freeze(), BAND_PATH, 1_700_000_000_000L, 600_000L)));
    }

    /**
     * The entry count is the array length, so it always agrees with the list passed alongside it.
     */
    private static NFDeviceTaskReturn queryResult(NetFlowEntry... entries) {
        return new NFDeviceTaskReturn(1_700_000_600_000L, 1_700_000_000_000L, 1_700_000_600_000L, Arrays.asList(entries),
                entries.length, null, null, Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap());
    }

    /** Columns and rows for a query result, as NFPanel builds them. */
    private static void show(ReportingFlexFlowTableModel model, NFDeviceTaskReturn result) {
        // A new configuration manager is made on every call, so a second call rebuilds the columns
        // as well as the rows.
        FlexFlowTemplateConfigurationManager configManager = new FlexFlowTemplateConfigurationManager(IP_VIEW, IP_VIEW);
        FlowTechnologyTypeEntryMatcher matcher = new FlowTechnologyTypeEntryMatcher(
                FlowTechnologyTypeDefinitionManager.getFlowTechnologyTypeDefinitions(), FlowTechnologyType.UNKNOWN.getDefinition());
        FlexFlowTemplateConfiguration config = NFDynamicConfigUtil.processDynamicConfig(configManager, new FlowOptionsTypeManager(configManager),
                matcher, result.getFlexFlowOptionsManager(), result.getNetFlowEntries(), false, false).getFlexFlowTemplateConfiguration();
        model.setFlexFlowTemplateConfiguration(config);
        model.setNetflowEntries(result.getFlexFlowOptionsManager(), result.getNetFlowEntries());
    }

    /**
     * Scans columns left to right and returns the first whose template field maps to the element's
     * id; if none does, it throws AssertionError, which fails the test and names the element.
     */
    private static int column(ReportingFlexFlowTableModel model, InfoElement<?> element) {
        for (int c = 0; c < model.getColumnCount(); c++) {
            // The column's field id is converted under IPFIX numbering before it is compared with
            // the element's id.
            if (element.getId().equals(SnmpInfoElements.getInfoElementId(FlowVersion.IPFIX, model.getFlexFlowTemplateFieldFor(c).getInfoElementId()))) {
                return c;
            }
        }
        throw new AssertionError("no column for " + element);
    }

    @Test
    void aQueryResultBecomesOneRowPerFlowWithAColumnPerField() throws Exception {
        ReportingFlexFlowTableModel model = new ReportingFlexFlowTableModel(NO_SERVICES, new FlexFlowTemplateConfiguration("empty"));

        show(model, queryResult(flow("127.0.0.2", "127.0.1.3", 1500), flow("127.0.0.4", "127.0.1.5", 64)));

        // Two flows give two rows; the model may add columns beyond FIELDS, so only a lower bound
        // is checked.
        assertEquals(2, model.getRowCount());
        assertTrue(model.getColumnCount() >= FIELDS.length);
        int source = column(model, SnmpInfoElements.IPV4_SRC_ADDR);
        int bytes = column(model, SnmpInfoElements.IN_BYTES);
        assertEquals("127.0.0.2", model.getValueAt(0, source).toString());
        assertEquals("127.0.0.4", model.getValueAt(1, source).toString());
        // Row 1 is the second flow, the one built with 64 bytes, so rows keep the order of the
        // result.
        assertEquals("64", model.getValueAt(1, bytes).toString());
        // The flow id read from a row and the row found for that id must agree both ways.
        assertEquals(model.getFlowAtRowIndex(1).getId(), model.getFlowIdAt(1));
        assertEquals(1, model.getRowIndexFor(model.getFlowIdAt(1)));
    }

    @Test
    void aNewResultReplacesTheRowsAndTheirCachedValues() throws Exception {
        ReportingFlexFlowTableModel model = new ReportingFlexFlowTableModel(NO_SERVICES, new FlexFlowTemplateConfiguration("empty"));
        show(model, queryResult(flow("127.0.0.2", "127.0.1.3", 1500), flow("127.0.0.4", "127.0.1.5", 64)));
        int source = column(model, SnmpInfoElements.IPV4_SRC_ADDR);
        assertEquals("127.0.0.2", model.getValueAt(0, source).toString());

        // The second result has one flow, and the source column is looked up again because the
        // columns were rebuilt.
        show(model, queryResult(flow("127.0.0.9", "127.0.1.3", 10)));

        assertEquals(1, model.getRowCount());
        assertEquals("127.0.0.9", model.getValueAt(0, column(model, SnmpInfoElements.IPV4_SRC_ADDR)).toString());
        // source was found with the first result; row 1 no longer exists, so the model returns
        // null and not a value left over from before.
        assertNull(model.getValueAt(1, source), "a row past the last flow is empty");
        assertNull(model.getFlowAtRowIndex(1));
    }

    @Test
    void anEmptyResultLeavesNoRowsAndNoColumns() {
        ReportingFlexFlowTableModel model = new ReportingFlexFlowTableModel(NO_SERVICES, new FlexFlowTemplateConfiguration("empty"));

        // No entries: an empty list and a count of 0.
        show(model, queryResult());

        assertEquals(0, model.getRowCount());
        // With no entries, the dynamic configuration yields no fields and so no columns.
        assertEquals(0, model.getColumnCount());
        // A random id that was never shown gives -1.
        assertEquals(-1, model.getRowIndexFor(java.util.UUID.randomUUID()));
    }
}
