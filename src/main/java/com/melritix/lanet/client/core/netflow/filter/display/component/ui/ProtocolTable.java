/*
 * A sortable JIDE table for the protocol model: the constructor sets multi-row selection, fixed
 * (non-auto) resizing, a 200x200 viewport and content-fitted column widths. Later model swaps go
 * through setModel, which wraps each new model for sorting and carries over the current sort
 * columns.
 */
package com.melritix.lanet.client.core.netflow.filter.display.component.ui;

import com.jidesoft.grid.ISortableTableModel;
import com.jidesoft.grid.SortableTable;
import com.jidesoft.grid.SortableTableModel;
import com.jidesoft.grid.TableUtils;
import com.melritix.lanet.netflow.filters.display.components.model.ProtocolTableModel;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;

public class ProtocolTable extends SortableTable {

    private static final long serialVersionUID = -3302116303669420148L;
    /**
     * Holds the unwrapped model given to the constructor; setModel does not update it, so after a
     * swap it still refers to the first model.
     */
    ProtocolTableModel model = null;

    public ProtocolTable(ProtocolTableModel m) {
	super(m);

	model = m;

	setColumnAutoResizable(true);
	getSelectionModel().setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	// With auto-resize off, the widths set by setAllColumnWidthsAuto are kept rather than squeezed
	// to the viewport width.
	setAutoResizeMode(JTable.AUTO_RESIZE_OFF);

	setPreferredScrollableViewportSize(new Dimension(200, 200));
	doLayout();

	setAllColumnWidthsAuto();

	getTableHeader().setReorderingAllowed(false);

    }

    /**
     * Fits each column from index 0 to getColumnCount()-1 to its contents; with zero columns
     * nothing happens.
     */
    public void setAllColumnWidthsAuto() {
	for (int col = 0; col < getColumnCount(); col++) {
	    setColumnWidthAuto(col);
	}
    }

    public void setColumnWidthAuto(int col) {
	TableUtils.autoResizeColumn(this, col);

    }

    public void scrollToRow(int iRow) {
	// Requires the table to sit directly in a JViewport (as inside a JScrollPane); any other
	// parent makes this cast throw ClassCastException.
	JViewport viewport = (JViewport) getParent();
	Rectangle rect = getCellRect(iRow, 0, true);
	Point pt = viewport.getViewPosition();
	// Moves the cell rectangle from table coordinates into viewport coordinates by subtracting the
	// view position, e.g. row top y=400 with the view at y=300 becomes y=100.
	rect.setLocation(rect.x - pt.x, rect.y - pt.y);
	viewport.scrollRectToVisible(rect);
    }

    @Override
    public void setModel(TableModel tm) {

	// Null when no sortable model is installed yet, in which case the new wrapper starts unsorted.
	ISortableTableModel oldM = getSortableTableModel();
	SortableTableModel newM = new SortableTableModel(tm);
	if (oldM != null) {
	    newM.setSortingColumns(oldM.getSortingColumns());
	}
	super.setModel(newM);
    }

}
