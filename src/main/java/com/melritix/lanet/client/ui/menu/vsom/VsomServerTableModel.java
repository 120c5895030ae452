package com.melritix.lanet.client.ui.menu.vsom;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.melritix.lanet.commons.core.vsom.VsomServer;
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

/**
 * Keeps its own copy of the server list. Column i always shows VsomServerTableColumn.values()[i].
 */
public class VsomServerTableModel extends AbstractTableModel implements ModelSubscriber,
        StyleTableModel {

    private static final Logger LOGGER = LogManager.getLogger();
    private final List<VsomServer> vsomServerList = new ArrayList<VsomServer>();

    public VsomServerTableModel() {
    }

    @Override
    public String getColumnName(int column) {
        return VsomServerTableColumn.values()[column].getDisplayName();
    }

    public int getRowCount() {
        if (vsomServerList != null) {
            int rowCount = vsomServerList.size();
            return rowCount;
        }
        return 0;
    }

    public int getColumnCount() {
        return VsomServerTableColumn.values().length;
    }

    /**
     * rowIndex is a model index; an index outside the list throws IndexOutOfBoundsException.
     */
    public VsomServer getValueAt(int rowIndex) {
        return vsomServerList.get(rowIndex);
    }

    /**
     * This method is called by JTable to figure out what value goes in a particular cell. The
     * column data is stored in the VSOM server objects, so we need to extract those values for
     * each column. An assumption was made that the order of the columns enumeration and the order
     * the columns appear in the table model match.
     * 
     * @param rowIndex The row being rendered
     * @param columnIndex The column being rendered
     */
    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {

        // Grab a list of all servers
        List<VsomServer> list = new ArrayList<VsomServer>();
        // The list is copied on every cell call. A row outside the list throws before the column
        // check below is reached.
        list.addAll(vsomServerList);

        // Grab the server for the current row
        VsomServer msiEndpoint = list.get(rowIndex);

        // Column indexes past the last enum constant return null instead of throwing.
        if (columnIndex > VsomServerTableColumn.values().length - 1) {
            return null;
        }

        VsomServerTableColumn column = VsomServerTableColumn.values()[columnIndex];

        return getValueAt(column, msiEndpoint, false);
    }

    public Object getValueAt(VsomServerTableColumn column, VsomServer vsomServer,
            boolean isString) {
        switch (column) {
            case HOST:
                return vsomServer.getVsomHostName();
            case DOMAIN:
                return vsomServer.getVsomDomain();
            case USER_NAME:
                return vsomServer.getVsomUserName();
            case NODE_NAME:
                return vsomServer.getNodeName();
            default:
                // Reached only if a constant is added to the enum without a case here; the first
                // render of that column then throws.
                throw new IllegalArgumentException("A column with name " + column.getDisplayName()
                        + " does not have an associated value.");
        }

    }

    @Override
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
        // A new style is built for every cell, so all cells are left-aligned.
        CellStyle cellStyle = new CellStyle();
        cellStyle.setHorizontalAlignment(SwingConstants.LEFT);
        return cellStyle;
    }

    @Override
    public boolean isCellStyleOn() {
        return true;
    }

    /**
     * Copies the entries, so later changes to the caller's list do not reach the table. Callers
     * must fire a table change afterwards. A null argument throws after the list has already been
     * cleared.
     */
    public void setData(List<VsomServer> msiEndpoints) {
        vsomServerList.clear();
        vsomServerList.addAll(msiEndpoints);
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {

        return String.class;

    }

    @Override
    public void update(ModelEvent event) {

    }

    /**
     * Saves the data to the specified file
     * 
     * @param parent the parent window of this table
     * @param file the file to save the data to
     */
    protected void saveData(Window parent, File file) {
        try {
            // Platform line separator, so files written on Windows end lines with CRLF.
            String lf = System.getProperty("line.separator");

            try (OutputStream out = new FileOutputStream(file);
                    // The encoding is set explicitly, so output does not depend on the platform default.
                    Writer writer = new OutputStreamWriter(out, "utf-8")) {
            // Write the column headings
            for (int c = 0; c < getColumnCount(); c++) {
                // write string
                writer.write(getColumnName(c));

                // Comma between fields, none after the last one.
                if (c < (getColumnCount() - 1)) {
                    writer.write(',');
                }
            }
            // break line
            writer.write(lf);

            // Grab a list of all servers
            List<VsomServer> list = new ArrayList<VsomServer>();
            list.addAll(vsomServerList);

            // Write the data
            for (int r = 0; r < getRowCount(); r++) {
                for (int c = 0; c < getColumnCount(); c++) {
                    VsomServer msiEndpoint = list.get(r);
                    VsomServerTableColumn column = VsomServerTableColumn.values()[c];
                    // A null field is written as the text "null" by String.valueOf.
                    String value = String.valueOf(getValueAt(column, msiEndpoint, true));
                    // Values containing a comma are wrapped in quotes: a,b is written as "a,b".
                    if (value.contains(",")) {
                        String newValue = "\"" + value + "\"";
                        value = newValue;
                    }
                    writer.write(value);
                    if (c < (getColumnCount() - 1)) {
                        writer.write(',');
                    }
                }
                // break line
                writer.write(lf);
            }
            }

        } catch (IOException e) {
            // I/O failures are shown to the user, not rethrown. The file may be left partly
            // written.
            JOptionPane.showMessageDialog(parent, "Error saving file!\n" + e.getMessage(),
                    "Save Data",
                    JOptionPane.ERROR_MESSAGE);
        }
    }
}
