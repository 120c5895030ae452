// Stand-in for JIDE Grids' JideTable (commercial, not served by Maven Central): a JTable that picks
// cell editors and renderers from CellEditorManager / CellRendererManager by cell class and editor
// context, can fit a column to its content on a double click of the header border, can size rows to
// their content, can use a NestedTableHeader, shows header tooltips and keeps column widths across
// structure changes through a TableColumnWidthKeeper.
package com.jidesoft.grid;

import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.SwingUtilities;
import javax.swing.event.TableModelEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class JideTable extends JTable {

    private boolean columnAutoResizable;
    private boolean rowAutoResizes;
    private boolean rowResizePending;
    private TableColumnWidthKeeper tableColumnWidthKeeper;
    private TableCellRenderer defaultCellRenderer;

    public JideTable() {
        super();
    }

    public JideTable(TableModel model) {
        super(model);
    }

    @Override
    protected JTableHeader createDefaultTableHeader() {
        return new Header(columnModel);
    }

    /** The header tooltip of a column (model index): what a ToolTipSupport model under the table says. */
    public String getTableHeaderToolTipText(int columnIndex) {
        TableModel model = getModel();
        while (model != null && !(model instanceof ToolTipSupport)) {
            model = model instanceof TableModelWrapper ? ((TableModelWrapper) model).getActualModel() : null;
        }
        return model == null ? null : ((ToolTipSupport) model).getToolTipText(columnIndex);
    }

    public void setNestedTableHeader(boolean nested) {
        if (nested != getTableHeader() instanceof NestedTableHeader) {
            setTableHeader(nested ? new NestedTableHeader(getColumnModel()) : createDefaultTableHeader());
            if (getParent() instanceof JViewport && getParent().getParent() instanceof JScrollPane) {
                ((JScrollPane) getParent().getParent()).setColumnHeaderView(getTableHeader());
            }
            if (isColumnAutoResizable()) {
                installHeaderResizer();
            }
        }
    }

    public boolean isColumnAutoResizable() {
        return columnAutoResizable;
    }

    /** When set, a double click on a header column border fits that column to its content. */
    public void setColumnAutoResizable(boolean columnAutoResizable) {
        this.columnAutoResizable = columnAutoResizable;
        installHeaderResizer();
    }

    private void installHeaderResizer() {
        JTableHeader header = getTableHeader();
        if (header != null && columnAutoResizable && header.getClientProperty(HeaderResizer.class) == null) {
            HeaderResizer resizer = new HeaderResizer();
            header.putClientProperty(HeaderResizer.class, resizer);
            header.addMouseListener(resizer);
        }
    }

    /** When set, each row is as tall as its tallest rendered cell. */
    public void setRowAutoResizes(boolean rowAutoResizes) {
        this.rowAutoResizes = rowAutoResizes;
        scheduleRowResize();
    }

    private void scheduleRowResize() {
        if (rowAutoResizes && !rowResizePending) {
            rowResizePending = true;
            SwingUtilities.invokeLater(this::resizeRows);
        }
    }

    private void resizeRows() {
        rowResizePending = false;
        for (int row = 0; row < getRowCount(); row++) {
            int height = 1;
            for (int column = 0; column < getColumnCount(); column++) {
                Component c = prepareRenderer(getCellRenderer(row, column), row, column);
                c.setSize(getColumnModel().getColumn(column).getWidth(), Integer.MAX_VALUE / 2);
                height = Math.max(height, c.getPreferredSize().height);
            }
            if (height != getRowHeight(row)) {
                setRowHeight(row, height);
            }
        }
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        super.tableChanged(e);
        scheduleRowResize();
    }

    @Override
    public void createDefaultColumnsFromModel() {
        if (tableColumnWidthKeeper != null) {
            tableColumnWidthKeeper.saveColumnWidths(this);
        }
        super.createDefaultColumnsFromModel();
        if (tableColumnWidthKeeper != null) {
            tableColumnWidthKeeper.restoreColumnWidths(this);
        }
    }

    public void setTableColumnWidthKeeper(TableColumnWidthKeeper keeper) {
        this.tableColumnWidthKeeper = keeper;
    }

    public void scrollRowToVisible(int row) {
        if (row >= 0 && row < getRowCount()) {
            Rectangle rect = getCellRect(row, 0, true);
            Rectangle visible = getVisibleRect();
            rect.x = visible.x;
            rect.width = visible.width;
            scrollRectToVisible(rect);
        }
    }

    /** The renderer for cells whose class and context have no renderer of their own. */
    public void setDefaultCellRenderer(TableCellRenderer renderer) {
        this.defaultCellRenderer = renderer;
        repaint();
    }

    public int originalRowAtPoint(Point point) {
        return rowAtPoint(point);
    }

    public int originalColumnAtPoint(Point point) {
        return columnAtPoint(point);
    }

    /** The editor context of a cell (view indexes), as the model tells it. */
    public EditorContext getEditorContextAt(int row, int column) {
        TableModel model = getModel();
        int modelColumn = convertColumnIndexToModel(column);
        if (model instanceof ContextSensitiveTableModel && row >= 0 && modelColumn >= 0) {
            return ((ContextSensitiveTableModel) model).getEditorContextAt(convertRowIndexToModel(row), modelColumn);
        }
        return EditorContext.DEFAULT_CONTEXT;
    }

    /** The value class of a cell (view indexes), as the model tells it. */
    public Class<?> getCellClassAt(int row, int column) {
        TableModel model = getModel();
        int modelColumn = convertColumnIndexToModel(column);
        if (model instanceof ContextSensitiveTableModel && row >= 0 && modelColumn >= 0) {
            return ((ContextSensitiveTableModel) model).getCellClassAt(convertRowIndexToModel(row), modelColumn);
        }
        return getColumnClass(column);
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        TableColumn tableColumn = getColumnModel().getColumn(column);
        if (tableColumn.getCellRenderer() != null) {
            return tableColumn.getCellRenderer();
        }
        Class<?> type = getCellClassAt(row, column);
        TableCellRenderer renderer = CellRendererManager.findRenderer(type, getEditorContextAt(row, column));
        if (renderer == null) {
            renderer = defaultCellRenderer != null ? defaultCellRenderer : getDefaultRenderer(type == null ? Object.class : type);
        }
        return renderer;
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        TableColumn tableColumn = getColumnModel().getColumn(column);
        if (tableColumn.getCellEditor() != null) {
            return tableColumn.getCellEditor();
        }
        Class<?> type = getCellClassAt(row, column);
        Object editor = CellEditorManager.findEditor(type, getEditorContextAt(row, column));
        return editor instanceof TableCellEditor ? (TableCellEditor) editor : getDefaultEditor(type == null ? Object.class : type);
    }

    /** Lets go of the model: the table stops listening to it. */
    public void cleanUp() {
        if (isEditing()) {
            getCellEditor().cancelCellEditing();
        }
        getModel().removeTableModelListener(this);
    }

    /** A header that asks the table for its tooltips. */
    private class Header extends JTableHeader {
        Header(TableColumnModel model) {
            super(model);
        }

        @Override
        public String getToolTipText(MouseEvent event) {
            int column = columnAtPoint(event.getPoint());
            String tip = column < 0 ? null : getTableHeaderToolTipText(convertColumnIndexToModel(column));
            return tip != null ? tip : super.getToolTipText(event);
        }
    }

    private class HeaderResizer extends MouseAdapter {
        @Override
        public void mouseClicked(MouseEvent e) {
            JTableHeader header = getTableHeader();
            if (!columnAutoResizable || e.getClickCount() != 2 || header == null) {
                return;
            }
            int column = header.columnAtPoint(e.getPoint());
            if (column >= 0) {
                Rectangle rect = header.getHeaderRect(column);
                if (e.getX() < rect.x + 3 && column > 0) {
                    column--;
                } else if (e.getX() < rect.x + rect.width - 3) {
                    return;
                }
                TableUtils.autoResizeColumn(JideTable.this, column);
            }
        }
    }
}
