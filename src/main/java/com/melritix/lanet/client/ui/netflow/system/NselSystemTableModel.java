/*
 * Extends the system flow table with two firewall event columns after the parent's columns, keeps
 * only NSEL flows, and exports the table to CSV. Column indexes below BASE_VALUES_COUNT go to the
 * parent model. Higher indexes map in order onto NselField constants, and getColumnName,
 * getColumnClass and getValueAt all use this split. saveToCsv walks the same index space and skips
 * color, DSCP and total-bytes columns. It turns each cell type into text and escapes it for CSV.
 */
package com.melritix.lanet.client.ui.netflow.system;

import com.melritix.lanet.client.core.netflow.util.IpNameUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.model.flow.NselSystemFlow;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.properties.IpAddressProperties;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.ResolvedColorMappingDefinition;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.remote.netflow.dto.NFIpAddressBean;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.commons.lang.StringEscapeUtils;

public class NselSystemTableModel extends NFSystemTableModel {

    /**
     * The extra columns in display order: a constant's ordinal plus BASE_VALUES_COUNT gives its
     * table column index, so reordering the constants reorders the columns.
     */
    public static enum NselField {
        FW_EVENT("FW Event", SnmpInfoElements.FW_EVENT.getId()),
        FW_EXT_EVENT("FW Ext Event", SnmpInfoElements.FW_EXT_EVENT.getId());

        private String displayName;
        private InfoElementId fieldType;

        public String getDisplayName() {
            return displayName;
        }

        public InfoElementId getFieldType() {
            return fieldType;
        }

        /**
         * Leaves fieldType null; both current constants use the two-argument constructor.
         */
        NselField(String displayName) {
            this.displayName = displayName;
        }

        NselField(String displayName, InfoElementId fieldType) {
            this.displayName = displayName;
            this.fieldType = fieldType;
        }
    }

    /**
     * The split between parent and NSEL columns is one fewer than the number of NFSystemField
     * constants. With 20 constants, for example, indexes 0 to 18 go to the parent, 19 maps to
     * FW_EVENT and 20 to FW_EXT_EVENT.
     */
    private static int BASE_VALUES_COUNT = NFSystemField.values().length - 1;

    /**
     * Given by the caller and returned unchanged by getFlowTechnologyType.
     */
    private final FlowTechnologyType flowTechType;

    public NselSystemTableModel(ClientServices services, FlowTechnologyType flowTechType) {
        super(services);
        this.flowTechType = flowTechType;
    }

    /**
     * In the example above, index 19 gives 19 - 19 = 0, which is "FW Event". An index past the
     * last constant throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public String getColumnName(int column) {
        if (column < BASE_VALUES_COUNT) {
            return super.getColumnName(column);
        }
        int nselFieldIndex = column - BASE_VALUES_COUNT;
        return NselField.values()[nselFieldIndex].getDisplayName();
    }

    @Override
    public int getColumnCount() {
        return super.getColumnCount() + NselField.values().length;
    }

    /**
     * Each call copies the flow collection into an array and indexes it with rowIndex, so row
     * order follows the collection's iteration order. A flow that is not an NselSystemFlow yields
     * null in the extra columns.
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        Object value = null;
        if (columnIndex < BASE_VALUES_COUNT) {
            return super.getValueAt(rowIndex, columnIndex);
        }

        SystemFlow systemFlow = getSystemFlows().toArray(new SystemFlow[getSystemFlows().size()])[rowIndex];
        if (systemFlow instanceof NselSystemFlow) {
            NselSystemFlow nselSystemFlow = (NselSystemFlow) systemFlow;
            int nselFieldIndex = columnIndex - BASE_VALUES_COUNT;
            NselField field = NselField.values()[nselFieldIndex];

            switch (field) {
                case FW_EVENT:
                    value = nselSystemFlow.getFwEventDescription();
                    break;
                case FW_EXT_EVENT:
                    value = nselSystemFlow.getFwExtendedEventDescription();
                    break;
                default:
                    // Reached only if a constant is added without its own case.
                    value = "";
            }
        }
        return value;
    }

    /**
     * The extra columns are typed as String to match the event descriptions that getValueAt
     * returns.
     */
    @Override
    public Class<?> getColumnClass(int columnIndex) {
        if (columnIndex < BASE_VALUES_COUNT) {
            return super.getColumnClass(columnIndex);
        } else {
            return String.class;
        }
    }

    @Override
    FlowTechnologyType getFlowTechnologyType() {
        return flowTechType;
    }

    /**
     * Keeps only NselSystemFlow entries, with their original keys and input order. An input with
     * no such flows gives an empty map.
     */
    @Override
    LinkedHashMap<Integer, SystemFlow> getFilteredFlows(LinkedHashMap<Integer, SystemFlow> allSystemFlows) {
        LinkedHashMap<Integer, SystemFlow> filteredFlows = new LinkedHashMap<>();

        for (Map.Entry<Integer, SystemFlow> entry : allSystemFlows.entrySet()) {
            SystemFlow flow = entry.getValue();
            if (flow instanceof NselSystemFlow) {
                filteredFlows.put(entry.getKey(), flow);
            }
        }
        return filteredFlows;
    }

    /**
     * Writes a header line, then one line per row, in UTF-8 with the platform line separator. An
     * IOException is reported in an error dialog instead of being thrown.
     */
    @Override
    public void saveToCsv(File file) {
        String lf = System.getProperty("line.separator");
        try (OutputStream out = new FileOutputStream(file);
                Writer writer = new OutputStreamWriter(out, "utf-8")) {
            for (int c = 0; c < getColumnCount(); c++) {
                String colName = getColumnName(c);
                if ("Color".equals(colName)) {
                    colName = "Filter Name";
                }
                // A heading is skipped when the first row's value in that column is a Color, or
                // when the name matches the DSCP or total-bytes display name. With no rows the
                // Color test never applies, so color headings are written.
                if (!(getRowCount() > 0 && getValueAt(0, c) instanceof Color) && !NFSystemField.DSCP.getDisplayName().equals(colName) && !NFSystemField.TOTAL_BYTES.getDisplayName().equals(colName)) {
                    writer.write(colName);
                    if (c < getColumnCount() - 1) {
                        writer.write(',');
                    }
                }
            }
            writer.write(lf);

            // Initial values for the two trackers. Each cell updates only the tracker for its side
            // of the split, so nselField stays FW_EVENT while base columns are read, and
            // systemField keeps the last base field while NSEL columns are read.
            NFSystemField systemField = NFSystemField.values()[0];
            NselField nselField = NselField.values()[0];
            for (int r = 0; r < getRowCount(); r++) {
                for (int c = 0; c < getColumnCount(); c++) {
                    if (c < BASE_VALUES_COUNT) {
                        systemField = NFSystemField.values()[c];
                        // DSCP and total bytes columns are not exported
                        if (systemField == NFSystemField.DSCP || systemField == NFSystemField.TOTAL_BYTES) {
                            continue;
                        }
                    } else {
                        nselField = NselField.values()[c - BASE_VALUES_COUNT];
                    }
                    Object o = getValueAt(r, c);
                    // color cells are not exported
                    if (!(o instanceof Color)) {
                        String value;
                        if (o instanceof ResolvedColorMappingDefinition) {
                            ResolvedColorMappingDefinition mapping = (ResolvedColorMappingDefinition) o;
                            value = mapping.getLabel();
                        } else if (o instanceof NFIpAddressBean) {
                            NFIpAddressBean bean = (NFIpAddressBean) o;
                            if (bean.getIpAddress() == null) {
                                value = "";
                            } else {
                                boolean useDnsLookup = services.getClientPreferences().getGeneralBooleanPreference("useDnsLookup");
                                String dnsName = bean.getDnsName();
                                IpAddressProperties ipAddressProperties = services.getIpAddressProperties();
                                ClientPreferences preferences = services.getClientPreferences();
                                String ipName = IpNameUtils.getIpName(bean.getIpAddress(), dnsName, true, ipAddressProperties, preferences);
                                if (ipName != null) {
                                    value = ipName;
                                } else if (dnsName != null && !dnsName.isEmpty() && useDnsLookup) {
                                    value = dnsName;
                                } else {
                                    value = bean.getIpAddress().format();
                                }
                            }
                        } else if (o instanceof LiveActionCountry) {
                            LiveActionCountry country = (LiveActionCountry) o;
                            value = country.getName();
                        } else if (o instanceof Integer){
                            if (systemField == NFSystemField.DSCP) {
                                try {
                                    Dscp dscp = Dscp.values().get((Integer) o);
                                    value = dscp.getDisplayName();
                                } catch (IllegalArgumentException ie) {
                                    value = ((Integer) o).toString();
                                }
                            } else {
                                value = ((Integer) o).toString();
                            }
                        } else if (o instanceof String && (nselField == NselField.FW_EVENT)){
                            value = ((String) o).toString();
                        } else if (o instanceof String && (nselField == NselField.FW_EXT_EVENT)){
                            value = ((String) o).toString();
                        } else if (o != null) {
                            value = o.toString();
                        } else {
                            value = "";
                        }
                        // see if you need to start string and end with quotes (")
                        value = StringEscapeUtils.escapeCsv(value);
                        // escapeCsv quotes a value that holds a comma, quote or line break and
                        // doubles its inner quotes, so a,b is written as "a,b".
                        writer.write(value);
                        if (c < getColumnCount() - 1) {
                            writer.write(',');
                        }
                    }
                }
                writer.write(lf);
            }
        } catch (IOException e) {
            // A null parent component places the dialog in the default frame instead of over a
            // particular window.
            JOptionPane.showMessageDialog(null, "Error saving file!\n" + e.getMessage(), "Save NetFlow Data", JOptionPane.ERROR_MESSAGE);
        }
    }
}
