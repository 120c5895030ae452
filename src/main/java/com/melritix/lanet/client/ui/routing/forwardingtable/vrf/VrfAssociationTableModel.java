/*
 * Supplies a three-column Swing table of a device's VRFs: name, route distinguisher, and the VRF's
 * association strings joined into one cell. The constructor copies the config model's VRFs once
 * and sorts them by name with the primary collator. getValueAt reads rows from that snapshot. The
 * association cell is rebuilt on every call by asking the config model for the VRF's associations,
 * sorting them and joining them. With no config model, or a model with no VRFs, the table has a
 * single row whose first cell holds a message and whose other cells are empty.
 */
package com.melritix.lanet.client.ui.routing.forwardingtable.vrf;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Vrf;
import com.melritix.lanet.commons.core.ip.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class VrfAssociationTableModel extends AbstractTableModel {

    private static final Comparator<Object> PRIMARY_COLLATOR = Utils.getPrimaryCollator();
    private final String[] columnNames;
    /**
     * Null means no configuration is available; getRowCount and getValueAt test this before
     * touching configuredVrfs, which is never assigned in that case.
     */
    private ConfigModel configModel;

    /**
     * Sorted snapshot taken in the constructor; later changes to the config model's VRF set are
     * not seen, which is why VrfPanel builds a new model when a new config arrives.
     */
    private List<Vrf> configuredVrfs;

    /**
     * Column indexes are shared with VrfPanel and must stay in step with the order of columnNames.
     */
    static final int NAME_COLUMN_INDEX = 0;
    static final int RD_COLUMN_INDEX = 1;

    static final int ASSOCIATION_COLUMN_INDEX = 2;

    public VrfAssociationTableModel(ConfigModel configModel) {

        super();
        this.columnNames = new String[]{"Name", "Route Distinguisher", "Associated Interfaces"};

        this.configModel = configModel;
        if (configModel != null) {
            // Copied so that sorting does not reorder the collection held by the config model.
            configuredVrfs = new ArrayList<>(configModel.getVrfs());

            // reorder by name
            Collections.sort(configuredVrfs, new Comparator<Vrf>() {
                @Override
                public int compare(Vrf o1, Vrf o2) {
                    return PRIMARY_COLLATOR.compare(o1.getName(), o2.getName());
                }
            });
        }

    }

    /**
     * Returns the number of columns of this table
     */
    @Override
    public int getColumnCount() {
        return this.columnNames.length;
    }

    /**
     * Returns the number of rows of this table
     */
    @Override
    public int getRowCount() {
        // One placeholder row carries the "not available" or "no VRFs" message, so the table is
        // never blank.
        if (configModel == null) {
            return 1;
        }
        if (configuredVrfs.isEmpty()) {
            return 1;
        }
        return configuredVrfs.size();
    }

    /**
     * Returns the value in the table at row rowIndex and column columnIndex
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        if (configModel == null) {
            if ((rowIndex == 0) && (columnIndex == 0)) {
                return "Information not available";
            }
            else {
                return "";
            }

        }
        if (configuredVrfs.isEmpty()) {
            if ((rowIndex == 0) && (columnIndex == 0)) {
                return "No VRFs configured on device";
            }
            else {
                return "";
            }

        }

        // The row index is a position in the name-sorted snapshot; an index at or beyond its size
        // throws IndexOutOfBoundsException.
        Vrf vrf = configuredVrfs.get(rowIndex);

        if (vrf != null) {
            String vrfName = vrf.getName();
            Object value = null;
            switch (columnIndex) {
            case NAME_COLUMN_INDEX:
                value = vrfName;
                break;
            case RD_COLUMN_INDEX:
                value = vrf.getRouteDistinguisher();
                break;
            case ASSOCIATION_COLUMN_INDEX:
                // Copied before sorting so the config model's own collection is left untouched;
                // the sort runs on every call for this column.
                List<String> vrfAssociations = new ArrayList<String>(configModel.getVrfAssociations(vrfName));
                Collections.sort(vrfAssociations, Utils.getPrimaryCollator());
                value = formatVrfAssociations(vrfAssociations);
                break;
            default:
                throw new IllegalArgumentException("unsupported column index");
            }
            return value;
        }

        return null;
    }

    /**
     * Returns the name of column number columnIndex
     */
    @Override
    public String getColumnName(int columnIndex) {
        return this.columnNames[columnIndex];
    }

    /**
     * Joins the entries with ", " and no trailing separator: ["Gi0/2", "Gi0/10"] gives "Gi0/2,
     * Gi0/10", one entry gives just that entry, and an empty list gives "".
     */
    private String formatVrfAssociations(List<String> vrfAssociations) {
        if (vrfAssociations == null) {
            throw new IllegalArgumentException("vrfAssociations is null");
        }
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < vrfAssociations.size(); i++) {
            buf.append(vrfAssociations.get(i));
            if (i != vrfAssociations.size() - 1) {
                buf.append(", ");
            }
        }
        return buf.toString();
    }

}
