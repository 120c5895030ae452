/*
 * Builds the table model for the ACL tree table from a map of ACL id to AclStatistics. Each ACL
 * becomes a parent row, and each of its numbered entries becomes a child row that shows the
 * entry's match count. setStatistics swaps in a new map and rebuilds every row. getCellStyleAt
 * sets alignment on one shared CellStyle. exportData writes the same map to a file as CSV.
 */
package com.melritix.lanet.client.ui.acl;

import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.StyleTableModel;
import com.jidesoft.grid.TreeTableModel;
import com.melritix.lanet.commons.remote.dto.acl.AclEntryStatistic;
import com.melritix.lanet.commons.remote.dto.acl.AclStatistics;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingConstants;

/**
 * Table model for the ACL list.  Uses a tree in the first column (ACLs with their entries as children)
 * and uses regular data in the other columns.
 */
public class AclTreeTableModel extends TreeTableModel<BaseExpandableRow> implements StyleTableModel {

    /**
     * The order here must agree with NAME_COLUMN_INDEX and MATCHES_COLUMN_INDEX, since
     * getColumnName indexes this array directly.
     */
    private final String[] COLUMN_NAMES = {"Name", "Matches (packets)"};
    // used to refer to the name column in the ACL portion of the table.
    public final static int NAME_COLUMN_INDEX = 0;
    public final static int MATCHES_COLUMN_INDEX = 1;
    /**
     * Kept as the source for the CSV export. The tree rows are built from it but are not read
     * back.
     */
    private Map<String, AclStatistics> statistics;
    /**
     * A single instance is reused and changed on every getCellStyleAt call. Each returned style is
     * therefore only valid until the next call.
     */
    private CellStyle cs = new CellStyle();

    public AclTreeTableModel(Map<String, AclStatistics> aclStats) {
        // makeRows is static because it must run before super() returns, when no instance fields
        // exist yet.
        super(makeRows(aclStats));
        this.statistics = aclStats;
    }

    /**
     * Sets up a new set of values for this table model.
     *
     * @param aclStats The new data to be modeled.
     */
    public void setStatistics(Map<String, AclStatistics> aclStats) {

        // The map is replaced before the rows are rebuilt, so a later export matches the rows now
        // on screen.
        this.statistics = aclStats;

        List<BaseExpandableRow> rows = makeRows(aclStats);
        // Old rows are removed from index 0 until none remain, rather than by walking forward, so
        // shifting indexes cannot skip a row.
        while (getRowCount() > 0) {
            removeRow(0);
        }

        // add the new AclEntry rows to the tree
        for (BaseExpandableRow row : rows) {
            addRow(row);
        }

        // update the table
        fireTableDataChanged();
    }

    @Override
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

    @Override
    public String getColumnName(int columnIndex) {
        return COLUMN_NAMES[columnIndex];
    }


    /**
     * Parents and children follow the iteration order of the maps passed in. An empty map gives an
     * empty list, and an ACL with no entries gives a parent with no children.
     */
    private static List<BaseExpandableRow> makeRows(Map<String, AclStatistics> aclStats) {

        List<BaseExpandableRow> rows = new ArrayList<BaseExpandableRow>();

        for (Map.Entry<String, AclStatistics> acl : aclStats.entrySet()) {
            String id = acl.getKey();

            BaseExpandableRow row = new AclExpandableRow(id, acl.getValue().getType());

            rows.add(row);

            Map<Integer, AclEntryStatistic> entries = acl.getValue().getEntryStatistics();
            for (Map.Entry<Integer, AclEntryStatistic> entry : entries.entrySet()) {
                BaseExpandableRow child = new AclEntryExpandableRow(entry.getKey(), entry.getValue());
                row.addChild(child);
            }
        }
        return rows;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        switch (columnIndex) {
            case AclTreeTableModel.NAME_COLUMN_INDEX:
                return BaseExpandableRow.class;
            case AclTreeTableModel.MATCHES_COLUMN_INDEX:
                // The matches column is declared as Long, so the table can format and sort it as a
                // number.
                return Long.class;
            default:
                return super.getColumnClass(columnIndex);
        }
    }

    @Override
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {

        switch (columnIndex) {
            case AclTreeTableModel.MATCHES_COLUMN_INDEX:
                // Counts are right-aligned. Every other column, the tree column included, is
                // left-aligned.
                cs.setHorizontalAlignment(SwingConstants.RIGHT);
                break;
            default:
                cs.setHorizontalAlignment(SwingConstants.LEFT);
                break;
        }
        return cs;
    }

    @Override
    public boolean isCellStyleOn() {
        // Returning true makes the table ask getCellStyleAt for every cell.
        return true;
    }

    public void exportData(final File file) throws IOException {

        // try-with-resources closes the writer even when a write throws. The IOException still
        // passes to the caller.
        try (FileWriter out = new FileWriter(file)) {
            writeOutRoutersTableData(out);
        }
    }

    /**
     * Writes out the table data as CSV.
     */
    private void writeOutRoutersTableData(FileWriter out) throws IOException {

        // The header row puts a comma after each column name and a line separator after the last
        // one, giving "Name,Matches (packets)".
        for (int i = 0; i < getColumnCount(); i++) {

            String separator = ",";
            //if last column
            if (i == getColumnCount() - 1) {
                separator = System.getProperty("line.separator");
            }
            out.write(getColumnName(i) + separator);
        }
        // With no statistics, only the header is written.
        if (this.statistics == null) return;

        String s = "";
        for (Map.Entry<String, AclStatistics> entry : this.statistics.entrySet()) {

            // Each ACL id is written alone on its own line, followed by one line per entry.
            out.write(entry.getKey());
            out.write(System.getProperty("line.separator"));
            AclStatistics aclStats = entry.getValue();
            for (Map.Entry<Integer, AclEntryStatistic> entryStatsEntry : aclStats.getEntryStatistics().entrySet()) {
                // Entry 10 with configuration "permit any" and 5 matches becomes "10:permit any"
                // in quotes, then a comma, then 5.
                s = "\"" + entryStatsEntry.getKey() + ":" + entryStatsEntry.getValue().getConfiguration() + "\"," + entryStatsEntry.getValue().getMatches();
                out.write(s);
                out.write(System.getProperty("line.separator"));
            }
        }
    }

}
