/*
 * Adapts a list of custom applications into table rows, one row per application, and gives each
 * non-empty cell a tooltip and an alignment. Cell text depends on the definition kind: URL
 * definitions fill only name, description and host names, while classic definitions fill name,
 * description, IP ranges, port ranges, layer 4 protocols and NBAR applications. The add, insert,
 * replace and remove methods change the list and then fire the matching table event so attached
 * views refresh. The style lookup calls the value lookup, so both follow the same per-column
 * rules.
 */
package com.melritix.lanet.client.ui.customapp;

import static java.util.stream.Collectors.joining;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.lanet.commons.core.customapp.CustomApplication;
import com.melritix.lanet.commons.core.customapp.CustomApplicationClassicDefinition;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PortRange;
import com.melritix.lanet.commons.domain.ip.IpAddressRange;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.server.core.tech.netflow.task.DefaultNbarEasyQosExporterIdMapping;
import com.melritix.lanet.server.core.tech.netflow.task.NbarEasyQosMappingRecord;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

public class CustomApplicationTableModel extends AbstractTableModel implements StyleTableModel {
    /**
     * Column indices follow the order of the column names below, and the switch in the value
     * lookup relies on that.
     */
    private static final int NAME = 0;

    private static final int IP_RANGES = 1;
    private static final int PORT_RANGES = 2;
    private static final int LAYER4_PROTOCOLS = 3;
    private static final int NBAR_APPLICATION = 4;
    private static final int HOST_NAMES = 5;
    private static final int DESCRIPTION = 6;
    private List<CustomApplication> customApplications;
    /**
     * A single style object is changed and returned on every style lookup, so a caller sees only
     * the settings from the latest cell.
     */
    private CellStyle cellStyle = new CellStyle();

    public static String[] columnNames = { "Name", "IP Ranges", "Port Ranges", "Layer 4 Protocol", "NBAR Application",
            "Host Names", "Description" };

    public CustomApplicationTableModel(List<CustomApplication> customApplications) {
        // The list is kept as given, not copied, so the add and remove methods need a list that
        // supports them and change the caller's list too.
        this.customApplications = customApplications;

    }

    public List<CustomApplication> getCustomApplications() {
        return this.customApplications;
    }

    public CustomApplication getCustomApplicationAt(int index) {
        return this.customApplications.get(index);
    }

    public void addCustomApplication(CustomApplication customApplication) {
        this.customApplications.add(customApplication);
        // The new row is always the last one: after an add that leaves 3 items, rows 2 to 2 are
        // reported.
        this.fireTableRowsInserted(this.customApplications.size() - 1, this.customApplications.size() - 1);
    }

    public void insertCustomApplication(CustomApplication customApplication, int index) {
        this.customApplications.add(index, customApplication);
        this.fireTableRowsInserted(index, index);
    }

    public void replaceCustomApplication(CustomApplication customApplication, int index) {
        // Removing and re-adding at the same index keeps the row's position, and the change is
        // reported as an update, not as a delete and insert.
        this.customApplications.remove(index);
        this.customApplications.add(index, customApplication);
        this.fireTableRowsUpdated(index, index);
    }

    public void removeCustomApplication(CustomApplication customApplication) {
        // The index is looked up before removal because the delete event needs the row's former
        // position.
        int index = this.customApplications.indexOf(customApplication);
        this.customApplications.remove(customApplication);
        this.fireTableRowsDeleted(index, index);
    }

    public void removeCustomApplication(int index) {
        this.customApplications.remove(index);
        this.fireTableRowsDeleted(index, index);
    }

    public int getRowCount() {
        return this.customApplications.size();
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return columnNames[columnIndex];
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        CustomApplication appSelection = this.customApplications.get(rowIndex);
        if (appSelection != null) {
            // URL-based applications have no classic definition, so they return values only for
            // name, description and host names.
            if (appSelection.isUrlDefinition()) {
                switch (columnIndex) {
                case NAME:
                    return appSelection.getName();
                case DESCRIPTION:
                    return appSelection.getDescription();
                case HOST_NAMES:
                    return formatUrls(appSelection.getUrlDefinition()
                            .getUrls());
                default:
                    return null;
                }
            }
            // Classic applications have no host-name column value; it falls through to the default
            // and shows blank.
            CustomApplicationClassicDefinition appDefinition = appSelection.getClassicDefinition();
            switch (columnIndex) {
            case NAME:
                return appSelection.getName();
            case DESCRIPTION:
                return appSelection.getDescription();
            case IP_RANGES:
                return formatIpAddressRanges(appDefinition.getIpAddressRanges());
            case PORT_RANGES:
                // Port ranges and protocols both come from the port map, so a missing port map
                // leaves both columns blank.
                return appDefinition.getPortMap() != null ? formatPortRanges(appDefinition.getPortMap()
                        .getPortRanges()) : null;
            case LAYER4_PROTOCOLS:
                return appDefinition.getPortMap() != null ? formatL4Protocols(appDefinition.getPortMap()
                        .getL4Protocols()) : null;
            case NBAR_APPLICATION:
                return formatNbarApplications(appDefinition.getNbarIds());
            default:
                return null;
            }
        }
        return null;
    }

    @Override
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
        // Empty cells get a null style, so the table keeps its default look for them.
        Object valueAt = getValueAt(rowIndex, columnIndex);
        if (valueAt != null) {
            cellStyle.setToolTipText(valueAt.toString());
            // Port ranges are right-aligned; every other filled column is left-aligned.
            if (columnIndex == PORT_RANGES) {
                cellStyle.setHorizontalAlignment(SwingConstants.RIGHT);
            } else {
                cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
            }
            return cellStyle;
        }
        return null;
    }

    @Override
    public boolean isCellStyleOn() {
        return true;
    }

    private static String formatUrls(Set<String> urls) {
        // URLs are sorted alphabetically, so {"b.com", "a.com"} shows as "a.com, b.com".
        return urls.stream().sorted().collect(joining(", "));
    }

    private static String formatPortRanges(List<PortRange> portRanges) {
        if (portRanges == null) {
            return null;
        }
        // Port ranges keep their list order.
        return portRanges.stream().map(PortRange::format).collect(joining(", "));
    }

    private static String formatL4Protocols(Set<StandardIpProtocol> protocols) {
        if (protocols == null) {
            return null;
        }
        // Protocols are sorted by their natural order before display names are joined.
        return protocols.stream().sorted().map(StandardIpProtocol::getDisplayName).collect(Collectors.joining(", "));
    }

    private static String formatIpAddressRanges(List<IpAddressRange> ipAddressRanges) {
        if (ipAddressRanges == null) {
            return null;
        }
        return ipAddressRanges.stream()
                .map(IpAddressRange::format)
                .collect(joining(", "));
    }

    private static String formatNbarApplications(Set<Long> nbarIds) {
        if (nbarIds == null) {
            return null;
        }
        return nbarIds.stream()
                .map(nbarId -> {
                    // An ID without an entry in the default mapping is shown as its number, so an
                    // unmapped 42 shows as "42". The set's iteration order decides the order of
                    // names.
                    NbarEasyQosMappingRecord mappingRecord = DefaultNbarEasyQosExporterIdMapping.getDefaultMapping()
                            .get(nbarId);
                    return mappingRecord != null ? mappingRecord.getApplicationName() : String.valueOf(nbarId);
                })
                .collect(joining(", "));
    }
}
