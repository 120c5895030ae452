/*
 * Hosts the discovery table in a JIDE TableScrollPane whose tree part is a fully expanded
 * TreeTable with fixed column order. The customizer returned by getTableCustomizer sets row
 * height, tree column, widths from ColumnTitle, checkbox renderers for Boolean columns, and a
 * combo editor and renderer for the poll interval. The sortable layer is replaced with a style
 * model that tints every editable cell. Poll intervals are Long millisecond values, displayed as
 * text through TimeIntervalFormat.
 */
package com.melritix.lanet.client.ui.wizard.discover.extended;

import com.jidesoft.grid.BooleanCheckBoxCellEditor;
import com.jidesoft.grid.BooleanCheckBoxCellRenderer;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.FilterableTableModel;
import com.jidesoft.grid.MultiTableModel;
import com.jidesoft.grid.SortableTreeTableModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.TableCustomizer;
import com.jidesoft.grid.TableScrollPane;
import com.jidesoft.grid.TreeTable;
import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.lanet.client.ui.wizard.discover.extended.ExtendedDiscoveryTreeTableModel.ColumnTitle;
import com.melritix.lanet.commons.core.discovery.model.extended.ExtendedDiscoveryObjectModel;
import com.melritix.lanet.commons.core.settings.PollingInterval;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

public class ExtendedDiscoveryTableScrollPane<K extends ExtendedDiscoveryObjectModel> extends TableScrollPane {

    public ExtendedDiscoveryTableScrollPane(FilterableTableModel filterableTableModel) {
        super(filterableTableModel, true);
    }

    @Override
    protected JTable createTable(TableModel model, boolean sortable, int type) {
        // type 1 is the tree table type
        if (type == 1) {
            TreeTable treeTable = new TreeTable(model);
            treeTable.getTableHeader().setReorderingAllowed(false);
            // Collapsed rows are still included when the table is exported to Excel.
            treeTable.setExportCollapsedRowsToExcel(true);
            treeTable.expandAll();
            return treeTable;
        }
        return super.createTable(model, sortable, type);
    }

    public TableCustomizer getTableCustomizer() {
        return new TableCustomizer() {
            @Override
            public void customize(JTable table) {
                table.setRowHeight(18);
                table.getTableHeader().setReorderingAllowed(false);
                // Tree handles and lines are drawn in column 1.
                int expandableColumn = 1;
                if (table instanceof TreeTable) {
                    TreeTable treeTable = (TreeTable) table;
                    treeTable.setExpandableColumn(expandableColumn);
                    treeTable.setShowTreeLines(true);
                }
                for (int i = 0; i < table.getColumnCount(); i++) {
                    TableColumn tableColumn = table.getColumnModel().getColumn(i);
                    String columnName = table.getColumnName(i);
                    // Every column name is expected to resolve to a ColumnTitle, which supplies
                    // both its width and its cell class.
                    ColumnTitle columnTitle = ColumnTitle.getEnumForString(columnName);
                    tableColumn.setPreferredWidth(columnTitle.getColumnWidth());
                    if (columnTitle.getColumnClass().equals(Boolean.class)) {
                        tableColumn.setCellRenderer(new BooleanCheckBoxCellRenderer() {
                            @Override
                            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                                // For a null value no checkbox component is returned.
                                if (value == null) {
                                    return null;
                                }
                                return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
                            }
                        });
                        tableColumn.setCellEditor(new BooleanCheckBoxCellEditor());
                    } else if (columnTitle.equals(ColumnTitle.POLL_INTERVAL)) {
                        // The preset millisecond values are copied into a fresh list; the editor
                        // combo and the renderer each get their own copy of it.
                        List<Long> intervals = new ArrayList<>(PollingInterval.getMillisList());
                        JComboBox combo = new JComboBox(intervals.toArray());
                        combo.setRenderer(new TimeRenderer());
                        tableColumn.setCellEditor(new DefaultCellEditor(combo));
                        tableColumn.setCellRenderer(new ComboBoxRenderer(intervals));
                    }
                }
            }
        };
    }

    /**
     * Acts on the row header table, which is cast to TreeTable.
     */
    public void expandAll() {
        ((TreeTable) this.getRowHeaderTable()).expandAll();
    }

    public void collapseAll() {
        ((TreeTable) this.getRowHeaderTable()).collapseAll();
    }

    /**
     * Inserts the styled model in place of the plain sortable model so that getCellStyleAt is
     * consulted.
     */
    protected TableModel createSortableTableModel(MultiTableModel tableModel, boolean sortable) {
        return new StyledSortableTreeTableModel(tableModel);
    }

    class StyledSortableTreeTableModel extends SortableTreeTableModel implements StyleModel {

        CellStyle style = new CellStyle();

        public StyledSortableTreeTableModel(TableModel model) {
            super(model);
            // A pale cyan background, set once and shared by every editable cell.
            style.setBackground(new Color(240, 255, 255));
        }

        @Override
        public boolean isCellStyleOn() {
            return true;
        }

        @Override
        public CellStyle getCellStyleAt(int row, int column) {
            // Editability is asked of this model for the given view row, so the tint follows the
            // row's own isCellEditable rules.
            boolean cellEditable = this.isCellEditable(row, column);
            return cellEditable ? style : null;
        }
    }

    /**
     * One combo instance is reused to paint every interval cell, with its selected item reset on
     * each call.
     */
    private class ComboBoxRenderer extends JComboBox implements TableCellRenderer {

        private List<Long> intervals = new ArrayList<>();

        public ComboBoxRenderer(List<Long> intervals) {
            super(intervals.toArray());
            this.intervals.addAll(intervals);
            setRenderer(new TimeRenderer());
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            if (value == null) {
                return new JLabel();
            }
            // A Long missing from the presets (e.g. 90000 ms) is added, the list is re-sorted and
            // the combo model rebuilt so the value can be shown as selected; the added value stays
            // in the list for later cells.
            if (!intervals.contains(value) && (value instanceof Long)) {
                intervals.add((Long) value);
                Collections.sort(intervals);
                this.removeAllItems();
                setModel(new DefaultComboBoxModel(intervals.toArray()));
            }
            setSelectedItem(value);
            return this;
        }
    }

    /**
     * Turns Long millisecond values in the list into formatted interval text; any other value
     * keeps the default rendering.
     */
    private static final class TimeRenderer extends DefaultListCellRenderer {

        private TimeIntervalFormat timeFormat = new TimeIntervalFormat();

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean cellHasFocus) {
            Component c = super.getListCellRendererComponent(list, value, index, selected, cellHasFocus);
            if ((c instanceof JLabel) && (value instanceof Long)) {
                JLabel label = (JLabel) c;
                label.setText(timeFormat.format(value));

                // The colors are applied again after the text is replaced, following the list's
                // selection state.
                if (selected) {
                    setForeground(list.getSelectionForeground());
                    setBackground(list.getSelectionBackground());
                } else {
                    setForeground(list.getForeground());
                    setBackground(list.getBackground());
                }
            }
            return c;
        }
    }
}
