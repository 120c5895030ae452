/*
 * Holds the thresholds shown in the threshold table and turns each one into four string cells, one
 * per MsiThresholdTableColumn, with the column index equal to the enum ordinal. setData replaces
 * the whole row list but fires no event, so callers call fireTableDataChanged themselves. Cell
 * values come from getValueAt(column, threshold), which both the table cells and the CSV export in
 * saveData use, so both derive values the same way.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.threshold;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.lanet.commons.core.msi.MsiThreshold;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.Window;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MsiThresholdTableModel extends AbstractTableModel implements ModelSubscriber, StyleTableModel {

    private static final Logger LOGGER = LogManager.getLogger();
    private final List<MsiThreshold> msiThresholdList = new ArrayList<>();

    @Override
    public String getColumnName(int column) {
        return MsiThresholdTableColumn.values()[column].getDisplayName();
    }

    @Override
    public int getRowCount() {
        if (msiThresholdList != null) {
            int rowCount = msiThresholdList.size();
            return rowCount;
        }
        return 0;
    }

    @Override
    public int getColumnCount() {
        return MsiThresholdTableColumn.values().length;
    }

    public MsiThreshold getValueAt(int rowIndex) {
        // Indexes the model list directly, so callers must pass a model row, not a sorted view
        // row.
        return msiThresholdList.get(rowIndex);
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // Works on a copy of the list. An out-of-range row throws before the column check, while a
        // column index of 4 or more returns null.
        List<MsiThreshold> list = new ArrayList<MsiThreshold>();
        list.addAll(msiThresholdList);
        MsiThreshold threshold = list.get(rowIndex);

        if (columnIndex > MsiThresholdTableColumn.values().length - 1) {
            return null;
        }

        MsiThresholdTableColumn column = MsiThresholdTableColumn.values()[columnIndex];
        return getValueAt(column, threshold);
    }

    public Object getValueAt(MsiThresholdTableColumn column, MsiThreshold threshold) {

        if (threshold != null) {
            switch (column) {
                case PARAM_1:
                    return threshold.getValue1();
                case PARAM_2:
                    // For SINGLE_EDGE thresholds, Param 2 shows the direction's display name
                    // instead of a second value. Other types show getValue2().
                    if (threshold.getType() == MsiThreshold.Type.SINGLE_EDGE) {
                        return threshold.getDirection().getDisplayName();
                    }
                    else
                    {
                        return threshold.getValue2();
                    }
                case TYPE:
                    return threshold.getType().getDisplayName();
                case VARIABLE:
                    return threshold.getVariable();
            }
        }

        // Reached only for a null threshold, since every column has a case that returns.
        throw new IllegalArgumentException("A column with name " + column.getDisplayName()
                + " does not have an associated value.");
    }

    @Override
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
        // Every cell gets a fresh left-aligned style, and isCellStyleOn returning true enables
        // these styles.
        CellStyle cellStyle = new CellStyle();
        cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
        return cellStyle;
    }

    public boolean isCellStyleOn() {
        return true;
    }

    public void update(ModelEvent event) {
    }

    public void setData(List<MsiThreshold> msiEndpoints) {
        msiThresholdList.clear();
        // Copies the elements into the model's own list, so the caller's list can change later
        // without affecting the rows.
        msiThresholdList.addAll(msiEndpoints);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return String.class;
    }

    protected void saveData(Window parent, File file) {

        // Both streams close when the block exits. Text is encoded as UTF-8 and lines end with the
        // platform line separator.
        try (OutputStream out = new FileOutputStream(file);
                Writer writer = new OutputStreamWriter(out, "utf-8")) {
            String lf = System.getProperty("line.separator");

            // Store column headers.
            for (int c = 0; c < getColumnCount(); c++) {
                writer.write(getColumnName(c));
                if (c < getColumnCount() - 1) {
                    writer.write(',');
                }
            }
            writer.write(lf);

            List<MsiThreshold> list = new ArrayList<MsiThreshold>();
            list.addAll(msiThresholdList);

            for (int r = 0; r < getRowCount(); r++) {
                for (int c = 0; c < getColumnCount(); c++) {

                    MsiThreshold msiThreshold = list.get(r);
                    MsiThresholdTableColumn column = MsiThresholdTableColumn.values()[c];

                    String value = String.valueOf(getValueAt(column, msiThreshold));
                    // A value containing a comma is wrapped in double quotes so it stays one
                    // field. Example: 1,000 is written as "1,000". A null value is written as the
                    // text null.
                    if (value.contains(",")) {
                        String newValue = "\"" + value + "\"";
                        value = newValue;
                    }

                    writer.write(value);
                    if (c < getColumnCount() - 1) {
                        writer.write(',');
                    }
                }
                writer.write(lf);
            }
        } catch (IOException e) {
            // Write failures are reported in a dialog on the given parent rather than thrown.
            JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(),
                    "Save Data", JOptionPane.ERROR_MESSAGE);
        }
    }

}
