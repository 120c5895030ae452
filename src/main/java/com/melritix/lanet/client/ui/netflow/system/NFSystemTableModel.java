/*
 * Serves system-view flow records to a Swing table, one flow per row, with columns taken from
 * NFSystemField in declaration order. A refresh event replaces the row list and rebuilds two
 * lookup maps: flow to row, and related flow id to rows. The row-index and related-flow queries
 * read those maps, and a cancel event empties the rows. getValueAt feeds the table and picks each
 * row's filter match color from the view's current color mapping type. saveToCsv reuses getValueAt
 * to export the rows, dropping color cells, and row indexes held in the maps stay valid only until
 * the next refresh event.
 */
package com.melritix.lanet.client.ui.netflow.system;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.event.NFSystemProcessCanceledEvent;
import com.melritix.lanet.client.core.netflow.event.NFSystemViewRefreshEvent;
import com.melritix.lanet.client.core.netflow.model.report.xsl.ExportableCsvTableModel;
import com.melritix.lanet.client.core.netflow.util.IpNameUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.model.flow.AvcSystemFlow;
import com.melritix.lanet.client.core.topology.netflow.model.flow.MedianetSystemFlow;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.port.ProtocolApplication;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;
import com.melritix.lanet.commons.topology.colormapping.Performance;
import com.melritix.lanet.commons.topology.colormapping.ProtocolAndPort;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.swing.JOptionPane;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFSystemTableModel extends AbstractTableModel implements ModelSubscriber, ExportableCsvTableModel {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final long serialVersionUID = 1L;

    /**
     * Rows in display order; a flow's position in this list is its row index, and both maps below
     * are rebuilt from it on each refresh.
     */
    private final List<SystemFlow> systemFlows = new ArrayList<>();

    // Keep map of SystemFlow to current row index in table.
    // Mapping used for fast lookup of flow ids to rows,
    // mostly to apply style/formatting only to rows matching a particular subset
    // of flow ids
    private final HashMap<SystemFlow, Integer> systemFlowToRowIndexMap = new HashMap<>();

    // Keep map of related flow id (from SystemFlow->RELATED_FLOW_ID) to rows in this table that
    // should reference that same related flow row
    private final Map<UUID, List<Integer>> relatedFlowRowsMap = new HashMap<>();

    /**
     * Row indexes the table currently marks as related to the selection; volatile and only ever
     * replaced whole, never mutated, so a reader on another thread sees either the old set or the
     * new one.
     */
    private volatile Set<Integer> selectedFlowRelatedRows = Collections.emptySet();

    protected final ClientServices services;

    public NFSystemTableModel(ClientServices services) {
        // Null services are rejected up front because color mapping, view settings and CSV export
        // all read from them.
        ValidationUtils.checkNull(services);
        this.services = services;
    }

    @Override
    public String getColumnName(int column) {
        // The column index maps straight to the enum ordinal, so column order is the declaration
        // order of NFSystemField.
        NFSystemField field = NFSystemField.values()[column];
        return field.getDisplayName();
    }

    @Override
    public int getRowCount() {
        return systemFlows == null ? 0 : systemFlows.size();
    }

    @Override
    public int getColumnCount() {
        // One less than the enum size, so the last NFSystemField constant never becomes a visible
        // column.
        return NFSystemField.values().length - 1;
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        SystemFlow systemFlow = getFlowAtRow(rowIndex);
        ValidationUtils.checkNull(systemFlow);

        NFSystemField field = NFSystemField.values()[columnIndex];
        Object value;

        switch (field) {
            case PROTOCOL:
                // Known protocol numbers show as the enum name; a number with no
                // StandardIpProtocol match is returned as the raw Integer instead.
                int index = systemFlow.getProtocolIndex();
                StandardIpProtocol protocol = StandardIpProtocol.getEnumOrNullForValue(index);
                if (protocol == null) {
                    value = systemFlow.getProtocolIndex();
                } else {
                    value = protocol.name();
                }
                break;

            case FILTER_MATCH_COLOR:
                // Out-of-range DSCP values leave dscpValue null, and that null is what the DSCP
                // color lookup receives.
                Dscp dscpValue = null;
                int flowDscp = systemFlow.getDscpValue();
                if (Dscp.getValueValidator().validate(flowDscp)) {
                    dscpValue = Dscp.values().get(systemFlow.getDscpValue());
                }
                // The mapping that colors the row depends on the system view's current setting, so
                // the same flow can return a different color after that setting changes; each case
                // builds the key its mapping expects.
                switch (services.getNFViewSettingsManager().getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM)).getColorMappingType()) {
                    case PORT:
                        value = services.getFlowColorMappingManager().getNetflowColorMappings().getPortColorMappings().getColorForEntry(
                                new ProtocolAndPort(
                                        IpProtocol.valueOf(systemFlow.getProtocolIndex()),
                                        systemFlow.getSrcPort(),
                                        systemFlow.getDestPort()));
                        break;
                    case DSCP:
                        value = services.getFlowColorMappingManager().getNetflowColorMappings().getDscpColorMappings().getColorForEntry(dscpValue);
                        break;
                    case IP_ADDRESS:
                        value = services.getFlowColorMappingManager().getNetflowColorMappings().getIpAddressColorMappings().getColorForEntry(new ImmutablePair<>(systemFlow.getSourceIpAddressBean().getIpAddress(), systemFlow.getDestinationIpAddressBean().getIpAddress()));
                        break;
                    case BYTE_COUNT:
                        value = services.getFlowColorMappingManager().getNetflowColorMappings().getByteCountColorMappings().getColorForEntry(systemFlow.getTotalByteCount());
                        break;
                    case RATE:
                        value = services.getFlowColorMappingManager().getNetflowColorMappings().getRateColorMappings().getColorForEntry(systemFlow.getTotalBitRate());
                        break;
                    case PERFORMANCE:
                        // Metrics missing from the flow count as zero: packet loss and jitter come
                        // only from medianet flows and only when non-null, delay only from AVC
                        // flows. A flow of neither kind maps as Performance(0, 0.0, 0).
                        long pktLoss = 0;
                        double jitter = 0;
                        long delay = 0;
                        if (systemFlow instanceof MedianetSystemFlow) {
                            MedianetSystemFlow medianetSystemFlow = (MedianetSystemFlow) systemFlow;
                            Long packetLossCount = medianetSystemFlow.getPacketLossCount();
                            if (packetLossCount != null) {
                                pktLoss = packetLossCount;
                            }
                            Double jitterMax = medianetSystemFlow.getInterarrivalJitterMax();
                            if (jitterMax != null) {
                                jitter = jitterMax;
                            }
                        }
                        if (systemFlow instanceof AvcSystemFlow) {
                            delay = ((AvcSystemFlow) systemFlow).getNetworkDelayAvg();
                        }
                        value = services.getFlowColorMappingManager().getNetflowColorMappings().getPerformanceColorMappings().getColorForEntry(
                                new Performance(pktLoss, jitter, delay));
                        break;
                    case DISPLAY_FILTER:
                        // Display filter mode returns the flow's resolved definition rather than a
                        // Color; saveToCsv relies on this, exporting its label and keeping the
                        // column.
                        value = systemFlow.getResolvedColorMappingDefinition();
                        break;
                    default:
                        throw new UnsupportedOperationException(
                                services.getNFViewSettingsManager().getViewSettings(NFViewId.getInstance(NFViewId.Type.SYSTEM)).getColorMappingType() + " is not currently supported");
                }
                break;

            case SRC_IP:
                value = systemFlow.getSourceIpAddressBean();
                break;

            case SRC_PORT:
                // The port is null when ProtocolApplication reports no valid port for this
                // protocol and value, so the cell renders blank.
                value = ProtocolApplication.isValidPort(systemFlow.getProtocolIndex(), systemFlow.getSrcPort()) ? systemFlow.getSrcPort() : null;
                break;

            case SRC_COUNTRY:
                value = systemFlow.getSourceCountry();
                break;

            case DST_IP:
                value = systemFlow.getDestinationIpAddressBean();
                break;

            case DST_PORT:
                value = ProtocolApplication.isValidPort(systemFlow.getProtocolIndex(), systemFlow.getDestPort()) ? systemFlow.getDestPort() : null;
                break;

            case DST_COUNTRY:
                value = systemFlow.getDestinationCountry();
                break;

            case TOTAL_BYTES:
                value = systemFlow.getTotalByteCount();
                break;

            case APPLICATION_NAME:
                value = systemFlow.getApplicationName();
                break;

            case DSCP:
                int dscp = systemFlow.getDscpValue();
                // Invalid DSCP values become null, so the cell is empty rather than showing an
                // out-of-range number.
                if (Dscp.getValueValidator().validate(dscp)) {
                    value = dscp;
                } else {
                    value = null;
                }
                break;

            case TOTAL_FLOWS:
                value = systemFlow.getNumFlows();
                break;

            default:
                // Any field without a case above shows an empty string.
                value = "";
                break;
        }

        return value;
    }

    /**
     * Throws IndexOutOfBoundsException for a row outside 0 to getRowCount() - 1.
     */
    public SystemFlow getFlowAtRow(int rowIndex) {
        return systemFlows.get(rowIndex);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        // JTable uses these classes to choose default renderers and, with a row sorter,
        // comparators, so a value type changed in getValueAt should be matched here.
        NFSystemField field = NFSystemField.values()[columnIndex];
        Class<?> value = null;

        switch (field) {
            case PROTOCOL:
                value = String.class;
                break;

            case FILTER_MATCH_COLOR:
                value = ResolvedColorMappingDefinition.class;
                break;

            case SRC_IP:
                value = NFIpAddressBean.class;
                break;

            case SRC_PORT:
                value = Integer.class;
                break;

            case SRC_COUNTRY:
                value = LiveActionCountry.class;
                break;

            case DST_IP:
                value = NFIpAddressBean.class;
                break;

            case DST_PORT:
                value = Integer.class;
                break;

            case DST_COUNTRY:
                value = LiveActionCountry.class;
                break;

            case TOTAL_BYTES:
                value = Long.class;
                break;

            case APPLICATION_NAME:
                value = String.class;
                break;

            case DSCP:
            case TOTAL_FLOWS:
                value = Integer.class;
                break;

            default:
                value = String.class;
                break;
        }

        return value;
    }

    /**
     * Only cancel and system-view refresh events are handled; any other event type is ignored and
     * fires no table change.
     */
    public void update(ModelEvent event) {
        if (event instanceof NFSystemProcessCanceledEvent) {
            // Cancellation drops all rows and their row indexes, then fires a change covering
            // every row so the table repaints empty.
            systemFlows.clear();
            systemFlowToRowIndexMap.clear();
            fireTableChanged(new TableModelEvent(this));

        } else if (event instanceof NFSystemViewRefreshEvent) {
            NFSystemViewRefreshEvent refreshEvent = (NFSystemViewRefreshEvent) event;
            // clear current tech flows and related flow rows
            systemFlows.clear();
            systemFlowToRowIndexMap.clear();
            relatedFlowRowsMap.clear();
            // Rows are filled only when the result has a flows map and this model names a flow
            // technology. getFlowTechnologyType returns null here, so in that case the table stays
            // empty after the refresh.
            if ((refreshEvent.getResult().getSystemFlowsMap() != null) && (getFlowTechnologyType() != null)) {
                // Only this model's technology bucket is taken from the result; a missing bucket
                // leaves the table empty and is only logged.
                Collection<SystemFlow> techFlows = (Collection) refreshEvent.getResult().getFlowTechnologyMap().get(getFlowTechnologyType());
                if (techFlows != null) {
                    LOGGER.debug(() -> getFlowTechnologyType().getDisplayName() + ": " + techFlows.size());
                    systemFlows.addAll(techFlows);
                    // rebuild row index and related flow row indexes
                    int rowIndex = 0;
                    for (SystemFlow systemFlow : systemFlows) {
                        systemFlowToRowIndexMap.put(systemFlow, rowIndex);
                        // related flow row map
                        UUID relatedFlowId = systemFlow.getRelatedFlowId();
                        // Groups rows by related flow id in row order: for rows 0, 1 and 2 with
                        // ids A, B and A, the map becomes A to [0, 2] and B to [1]. A null id is a
                        // valid HashMap key, so flows without one group together.
                        List<Integer> relatedFlowRows = relatedFlowRowsMap.get(relatedFlowId);
                        if (relatedFlowRows == null) {
                            relatedFlowRows = new ArrayList<>();
                            relatedFlowRowsMap.put(relatedFlowId, relatedFlowRows);
                        }
                        relatedFlowRows.add(rowIndex);
                        rowIndex++;
                    }
                } else {
                    LOGGER.debug("{} has no system flows", () -> getFlowTechnologyType().getDisplayName());
                }
            }
            // Fired even when no flows were added, so the table always shows the cleared state.
            fireTableChanged(new TableModelEvent(this));
        }
    }

    /**
     * Finds rows whose related flow id is in the collection by scanning every flow for each id, so
     * cost is ids times rows. Null ids are skipped, results are grouped by id in input order, and
     * a repeated id repeats its rows. With rows 0, 1 and 2 holding ids A, B and A, input [A] gives
     * [0, 2].
     */
    public List<Integer> getFlowIdsRowIndexes(Collection<UUID> flowIds) {
        List<Integer> rowIndexes = new ArrayList<>();
        for (UUID flowId : flowIds) {
            if (flowId != null) {
                // linear search over all flows
                for (SystemFlow systemFlow : systemFlows) {
                    if (flowId.equals(systemFlow.getRelatedFlowId())) {
                        Integer rowIndex = systemFlowToRowIndexMap.get(systemFlow);
                        if (rowIndex != null) {
                            rowIndexes.add(rowIndex);
                        }
                    }
                }
            }
        }
        return rowIndexes;
    }

    /**
     * Returns a copy of the rows sharing this row's related flow id, the row itself included: with
     * ids A, B and A on rows 0 to 2, row 2 gives [0, 2]. Because it is a copy, callers can change
     * it without touching the map.
     */
    public List<Integer> getRelatedFlowRowIndexes(int rowIndex) {
        List<Integer> relatedRowIndexes = new ArrayList<>();
        SystemFlow rowSystemFlow  = systemFlows.get(rowIndex);
        if (rowSystemFlow != null) {
            UUID relatedFlowId = rowSystemFlow.getRelatedFlowId();
            List<Integer> relatedFlowRows = relatedFlowRowsMap.get(relatedFlowId);
            if (relatedFlowRows != null) {
                relatedRowIndexes.addAll(relatedFlowRows);
            }
        }
        return relatedRowIndexes;
    }

    /**
     * Turns those related row indexes back into flows, in the same order.
     */
    public List<SystemFlow> getRelatedSystemFlows(int rowIndex) {
        List<SystemFlow> relatedRowFlows = new ArrayList<>();
        List<Integer> relatedRowIndexes = getRelatedFlowRowIndexes(rowIndex);
        for (Integer iRow : relatedRowIndexes) {
            SystemFlow rowSystemFlow  = systemFlows.get(iRow);
            if (rowSystemFlow != null) {
                relatedRowFlows.add(rowSystemFlow);
            }
        }
        return relatedRowFlows;
    }

    /**
     * Null or empty input becomes the shared empty set; any other set is copied in iteration order
     * and made unmodifiable, so later changes to the caller's set do not reach the model.
     */
    public void setSelectedFlowRelatedIndexes(Set<Integer> selectedFlowRelatedIndexes) {
        this.selectedFlowRelatedRows = (selectedFlowRelatedIndexes == null) || selectedFlowRelatedIndexes.isEmpty()
                ? Collections.emptySet()
                : Collections.unmodifiableSet(new LinkedHashSet<>(selectedFlowRelatedIndexes));
    }

    public Set<Integer> getSelectedFlowRelatedIndexes() {
        return selectedFlowRelatedRows;
    }

    /**
     * Plain-text cell value. Unlike getValueAt, ports are not filtered by protocol, addresses are
     * the raw IP without names, and byte totals go through NFResources.formatBytes. Application
     * name and DSCP have no case here, so they come out empty, and any null value becomes an empty
     * string.
     */
    public String getStringValueAt(int rowIndex, int columnIndex) {
        SystemFlow systemFlow = getFlowAtRow(rowIndex);
        NFSystemField field = NFSystemField.values()[columnIndex];
        Object value;

        switch (field) {
            case PROTOCOL:
                StandardIpProtocol protocol = StandardIpProtocol.getEnumOrNullForValue(systemFlow.getProtocolIndex());
                value = (protocol == null) ? systemFlow.getProtocolIndex() : protocol.name();
                break;

            case FILTER_MATCH_COLOR:
                value = systemFlow.getResolvedColorMappingDefinition();
                break;

            case SRC_IP:
                value = systemFlow.getSourceIpAddressBean().getIpAddress();
                break;

            case SRC_PORT:
                value = systemFlow.getSrcPort();
                break;

            case SRC_COUNTRY:
                value = systemFlow.getSourceCountry();
                break;

            case DST_IP:
                value = systemFlow.getDestinationIpAddressBean().getIpAddress();
                break;

            case DST_PORT:
                value = systemFlow.getDestPort();
                break;

            case DST_COUNTRY:
                value = systemFlow.getDestinationCountry();
                break;

            case TOTAL_BYTES:
                value = NFResources.formatBytes(systemFlow.getTotalByteCount());
                break;

            case TOTAL_FLOWS:
                value = systemFlow.getNumFlows();
                break;

            default:
                value = "";
                break;
        }

        return (value == null) ? "" : value.toString();
    }

    /**
     * No column maps to an info element; returns null for every index.
     */
    public InfoElementId getInfoElementId(int columnIndex) {
        return null;
    }

    /**
     * Writes one header line and one line per row as UTF-8 with the platform line separator,
     * closing both streams through try-with-resources. An IOException is reported in a dialog
     * rather than thrown, so callers cannot tell that the save failed.
     */
    public void saveToCsv(File file) {
        String lf = System.getProperty("line.separator");
        try (OutputStream out = new FileOutputStream(file);
                Writer writer = new OutputStreamWriter(out, "utf-8")) {

            // Headers
            for (int c = 0; c < this.getColumnCount(); c++) {
                String colName = this.getColumnName(c);
                // The color column header is renamed because, when the column is kept, its cells
                // export the filter label.
                if ("Color".equals(colName)) {
                    colName = "Filter Name";
                }
                // REMOVE Filter Match Color column
                if (this.getRowCount() == 0 || !(this.getValueAt(0, c) instanceof Color)) {
                    writer.write(colName);
                    if (c < this.getColumnCount() - 1) {
                        writer.write(',');
                    }
                }
            }
            writer.write(lf);

            // Main body
            for (int r = 0; r < this.getRowCount(); r++) {
                for (int c = 0; c < this.getColumnCount(); c++) {

                    NFSystemField systemField = NFSystemField.values()[c];

                    Object object = this.getValueAt(r, c);

                    // REMOVE Filter Match Color column
                    if (!(object instanceof Color)) {
                        String value;
                        if (object instanceof ResolvedColorMappingDefinition) {
                            ResolvedColorMappingDefinition mapping = (ResolvedColorMappingDefinition) object;
                            value = mapping.getLabel();
                        }
                        else if (object instanceof NFIpAddressBean) {
                            // EXPORT Name or IP
                            NFIpAddressBean bean = (NFIpAddressBean) object;
                            if (bean.getIpAddress() == null) {
                                value = "";
                            } else {
                                // Name choice order: a name from IpNameUtils wins. Otherwise the
                                // plain address is used when there is no DNS name or DNS lookup is
                                // turned off in preferences, and the DNS name in all remaining
                                // cases.
                                boolean useDnsLookup = services.getClientPreferences().getGeneralBooleanPreference("useDnsLookup");
                                String dnsName = bean.getDnsName();

                                final String ipName = IpNameUtils.getIpName(
                                        bean.getIpAddress(),
                                        dnsName,
                                        true,
                                        services.getIpAddressProperties(),
                                        services.getClientPreferences());

                                if (ipName != null) {
                                    value = ipName;
                                } else if ((dnsName == null) || dnsName.isEmpty() || !useDnsLookup) {
                                    value = bean.getIpAddress().format();
                                } else {
                                    value = dnsName;
                                }
                            }
                        } else if (object instanceof LiveActionCountry) {
                            LiveActionCountry country = (LiveActionCountry) object;
                            value = country.getName();
                        } else if ((object instanceof Integer) && (systemField == NFSystemField.DSCP)) {
                            try {
                                Dscp dscp = Dscp.values().get((Integer) object);
                                value = dscp.getDisplayName();
                            } catch (IllegalArgumentException e) {
                                value = ((Integer) object).toString();
                            }
                        } else {
                            if (object != null) {
                                value = object.toString();
                            }
                            else {
                                value = "";
                            }
                        }
                        // Output the value
                        value = StringEscapeUtils.escapeCsv(value);
                        writer.write(value);

                        if (c < this.getColumnCount() - 1) {
                            writer.write(',');
                        }
                    }
                }
                writer.write(lf);
            }
        } catch (IOException e) {
            // A null parent centers the dialog on screen, independent of any window.
            JOptionPane.showMessageDialog(
                    null, "Error saving file!\n" + e.getMessage(), "Save NetFlow Data", JOptionPane.ERROR_MESSAGE);
        }
    }

    @Override
    public void saveData(final File file) {
        saveToCsv(file);
    }

    /**
     * Collects devices from every flow with the same source and destination address, ports and
     * protocol number as the given flow, including that flow if it is in the table. Devices seen
     * on several matches are added once per match.
     */
    public List<DeviceSerial> getDevicesForFlow(SystemFlow systemFlowToMatch) {
        List<DeviceSerial> devices = new ArrayList<>();
        for (SystemFlow systemFlow : systemFlows) {
            if (systemFlow.getSourceIpAddressBean().getIpAddress().equals(systemFlowToMatch.getSourceIpAddressBean().getIpAddress())
                && (systemFlow.getDestinationIpAddressBean().getIpAddress().equals(systemFlowToMatch.getDestinationIpAddressBean().getIpAddress()))
                && (systemFlow.getSrcPort() == systemFlowToMatch.getSrcPort())
                && (systemFlow.getDestPort() == systemFlowToMatch.getDestPort())
                && (systemFlow.getProtocolIndex() == systemFlowToMatch.getProtocolIndex())) {
                devices.addAll(systemFlow.getDevices());
            }
        }
        return devices;
    }

    /**
     * Returns the live backing list, not a copy; changes made through it bypass the row index maps
     * and fire no table event.
     */
    List<SystemFlow> getSystemFlows() {
        return systemFlows;
    }

    /**
     * Returns null here, which makes every refresh leave the table empty.
     */
    FlowTechnologyType getFlowTechnologyType() {
        return null;
    }

    /**
     * Passes the given map through unchanged, as the same instance.
     */
    LinkedHashMap<Integer, SystemFlow> getFilteredFlows(LinkedHashMap<Integer, SystemFlow> allSystemFlows) {
        return allSystemFlows;
    }

    ClientServices getServices() {
        return services;
    }

}
