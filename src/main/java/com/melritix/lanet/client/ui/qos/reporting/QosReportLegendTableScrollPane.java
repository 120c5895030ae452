/*
 * Shows a QoS report legend as a JIDE scroll pane: a row-header tree table holds the tristate name
 * checkboxes and a main table holds the rate columns drawn by QosReportLegendRateRenderer.
 * Checkbox clicks, select-all and deselect-all update both the row's selection state and the
 * QosLegendSelectionModel passed in. Each then fires a data change on the tree model so the table
 * repaints. updateLegends rebuilds the rows from a new legend list, and writeOutLegendTableData
 * exports the tree as comma-separated text indented by depth. Resize and column-margin events cap
 * the name column's width.
 */
package com.melritix.lanet.client.ui.qos.reporting;

import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.TableCustomizer;
import com.jidesoft.grid.TableScrollPane;
import com.jidesoft.grid.TreeTable;
import com.jidesoft.swing.TristateCheckBox;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.qos.interfce.LegendSelectionListener;
import com.melritix.lanet.client.ui.qos.interfce.QosBaseLegend;
import com.melritix.lanet.client.ui.qos.interfce.QosBaseLegendRow;
import com.melritix.lanet.client.ui.qos.interfce.QosLegendCheckboxRenderer;
import com.melritix.lanet.client.ui.qos.interfce.QosLegendRenderer;
import com.melritix.lanet.client.ui.qos.interfce.QosLegendSelectionModel;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class QosReportLegendTableScrollPane extends TableScrollPane implements TableColumnModelListener, ComponentListener {

	private static final Logger LOGGER = LogManager.getLogger();
	private final TableCellRenderer legendRenderer;
	private QosReportLegendRateRenderer legengRateRenderer;
	private QosLegendCheckboxRenderer checkBoxRenderer;
	private QosReportLegendTreeTableModel model;
    private QosLegendSelectionModel<QosBaseLegend> selectionModel;

	public QosReportLegendTableScrollPane(ClientServices services,
			QosReportLegendTreeTableModel model,
			QosLegendSelectionModel<QosBaseLegend> selectionModel, DeviceSerial deviceSerial, String interfaceName) {
		super(model, null, true);

        this.model = model;
        this.selectionModel = selectionModel;

        legendRenderer = new QosLegendRenderer(services, deviceSerial, interfaceName);
        legengRateRenderer = new QosReportLegendRateRenderer();
        checkBoxRenderer = new QosLegendCheckboxRenderer(legendRenderer);


        JTable rowTable = getRowHeaderTable();
        // Clicks on the row header go to LegendSelectionMouseAdapter, which toggles a legend only
        // when the click lands on its checkbox.
        rowTable.addMouseListener(new LegendSelectionMouseAdapter());
		TableColumn nameColumn = rowTable.getColumnModel().getColumn(0);
        nameColumn.setPreferredWidth(180);
		nameColumn.setCellRenderer(checkBoxRenderer);
		// Listening to both column-model changes and component resizes keeps the name column's
		// maximum width tied to the pane width.
		rowTable.getColumnModel().addColumnModelListener(this);
        this.addComponentListener(this);

        JTable main = getMainTable();
        main.getTableHeader().setReorderingAllowed(false);
        // Every main-table column starts 100 pixels wide and uses the rate renderer; header
        // reordering is turned off above, so column positions stay fixed.
        for (int i = 0; i < main.getColumnCount(); i++) {
            main.getColumnModel().getColumn(i).setWidth(100);
            main.getColumnModel().getColumn(i).setCellRenderer(legengRateRenderer);
        }

        main.setFillsViewportHeight(true);
	}

    /**
     * State 1 marks a row as selected; rows and selection model are updated together, and the
     * data-change event repaints the checkboxes.
     */
    public void selectAllLegends() {
        for (QosBaseLegendRow<QosBaseLegend> legendRow : model.getRows()) {
            legendRow.setSelectionState(1);
        }
        selectionModel.selectAllLegends();
        model.fireTableDataChanged();
    }

    public void deselectAllLegends() {
        for (QosBaseLegendRow<QosBaseLegend> legendRow : model.getRows()) {
            legendRow.setSelectionState(0);
        }
        selectionModel.deselectAllLegends();
        model.fireTableDataChanged();
    }

    /**
     * Writes one header line of column names joined by commas, then each root row and its
     * descendants, then one extra blank line. For columns "Name" and "Average" the header is
     * "Name,Average" followed by the platform line separator.
     */
    public void writeOutLegendTableData(File file, FileWriter out) throws IOException {
        for (int i = 0; i < model.getColumnCount(); i++) {
            String separator = ",";
            if (i == model.getColumnCount() - 1) {
                separator = System.getProperty("line.separator");
            }
            out.write(model.getColumnName(i) + separator);
        }
        for (Object obj : model.getOriginalRows()) {
            if (obj instanceof QosBaseLegendRow) {
                QosBaseLegendRow<QosBaseLegend> row = (QosBaseLegendRow) obj;
                writeLegendRow(row, out, 0, model.getColumnCount());
            }
        }
        out.write(System.getProperty("line.separator"));
    }

    /**
     * Each row becomes one line of columnCount fields. Two spaces per depth level go before the
     * first field, so a grandchild's name starts with four spaces. Children follow their parent
     * depth-first.
     */
    private void writeLegendRow(QosBaseLegendRow<QosBaseLegend> row, FileWriter out, int offset, int columnCount) throws IOException {
        writeOffset(offset, out);
        row.getLegend();

        for (int i = 0; i < columnCount; i++) {
            Object rowValue = row.getValueAt(i);
            // Null cells and numbers go through writeValue with an empty separator, because the
            // comma or line end is added below.
            if (rowValue == null || rowValue instanceof Number) {
                writeValue((Number) rowValue, out, "");
            } else if (rowValue instanceof QosBaseLegendRow) {
                out.write(((QosBaseLegendRow) rowValue).getLegend().getName());
            } else {
                out.write(String.valueOf(rowValue));
            }
            if (i < columnCount - 1) {
                out.write(",");
            } else {
                out.write(System.getProperty("line.separator"));
            }
        }

        if (row.getChildren() != null && !row.getChildren().isEmpty()) {
            Iterator childRows = row.getChildren().iterator();

            while(childRows.hasNext()) {
                QosBaseLegendRow childRow = (QosBaseLegendRow)childRows.next();
                this.writeLegendRow(childRow, out, offset + 1, columnCount);
            }
        }
    }

    private void writeOffset(int offset, FileWriter out) throws IOException {
        for (int i = 0; i < offset; i++) {
            out.write("  ");
        }
    }

    /**
     * Null and negative numbers become empty fields; any other number is written in its double
     * form, so an Integer 12 becomes "12.0".
     */
    private void writeValue(Number n, FileWriter out, String separator) throws IOException {
        if (n == null) {
            out.write("" + separator);
        } else if (n.doubleValue() < 0) {
            out.write("" + separator);
        } else {
            out.write(n.doubleValue() + separator);
        }
    }

    public void addLegendSelectionListener(LegendSelectionListener l) {
        this.selectionModel.addLegendSelectionListener(l);
    }
    public void removeLegendSelectionListener(LegendSelectionListener l) {
        selectionModel.removeLegendSelectionListener(l);
    }
    /**
     * The selection model is updated before the tree model rebuilds its rows; building those rows
     * copies leaf states from the selection model the tree model was given.
     */
    public void updateLegends(List<QosBaseLegend> legends) {
        selectionModel.updateLegendSelection(legends);
        model.updateLegends(legends);
    }

	@Override
	protected JTable createTable(TableModel model, boolean sortable, int type) {
		// Tables requested with type 1 are built as a JIDE TreeTable with tree lines off and
		// collapsed rows included in Excel export; other types use the default table.
		if (type == 1) {
			TreeTable table = new TreeTable(model);
			table.setShowTreeLines(false);
            table.setExportCollapsedRowsToExcel(true);
            return table;
		}

		return super.createTable(model, sortable, type);
	}

	/**
	 * Each call returns a new customizer that gives a table single-row selection, 18-pixel rows
	 * and no grid, and turns tree lines on for a TreeTable.
	 */
	public TableCustomizer getTableCustomizer() {
		return new TableCustomizer() {
			public void customize(JTable table) {
				table.setShowGrid(false);
				table.setRowHeight(18);
				table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                table.setRowSelectionAllowed(true);
                table.setColumnSelectionAllowed(false);
				if (table instanceof TreeTable) {
					((TreeTable)table).setShowTreeLines(true);
				}
			}
		};
	}

	/**
	 * Limits checkbox toggling to clicks inside the checkbox area of the name cell; hotspot is the
	 * preferred width of a new TristateCheckBox.
	 */
	class LegendSelectionMouseAdapter extends MouseAdapter {
		private int hotspot;
		private TreeTable treeTable;

		LegendSelectionMouseAdapter() {
			hotspot = new TristateCheckBox().getPreferredSize().width;
			treeTable = (TreeTable)getRowHeaderTable();
		}

		public void mouseClicked(MouseEvent me) {
			int row = this.treeTable.rowAtPoint(me.getPoint());
			if (row < 0) {
				return;
			}

			// The view row is mapped to the model's actual row, so the legend looked up matches
			// the row that was clicked.
			int actual = this.treeTable.getActualRowAt(row);
			QosBaseLegendRow<QosBaseLegend> legendRow = model.getRowAt(actual);
			if (!me.isPopupTrigger()) {
				Expandable temp = legendRow;
				int offset = this.getCheckBoxLocationOffset(temp);
				int cellX = this.treeTable.getEditorCellRect(row, 0).x;
				// With a cell at x 0, an indent of 16, a child of a root row (offset 32) and a
				// hotspot of 18, only clicks from x 32 to 50 toggle.
				if (me.getX() < cellX + offset || me.getX() > cellX + offset + hotspot) {
					return;
				}
				legendRow.toggleSelectionState();
                int state = legendRow.getSelectionState();
                // Only states 1 and 0 are passed on to the selection model; any other state after
                // toggling leaves it unchanged.
                if (state == 1) {
                    selectionModel.addLegendSelection(legendRow);
                } else if (state == 0) {
                    selectionModel.removeLegendSelection(legendRow);
                }
                model.fireTableDataChanged();
			}
		}

		/**
		 * Returns indent times (depth + 1), counting the row and each of its ancestors, so a root
		 * gives one indent and its child two; returns 0 when there is no expandable column.
		 */
		private int getCheckBoxLocationOffset(Expandable row) {
			if (this.treeTable.getExpandableColumn() < 0) {
				return 0;
			}
			int index = 1;
			while (row.getParent() != null) {
				row = row.getParent();
				++index;
			}
			int offset = this.treeTable.getIndent() * index;
			return offset;
		}
	}

	@Override
	public void columnAdded(TableColumnModelEvent e) {
	}

	@Override
	public void columnRemoved(TableColumnModelEvent e) {
	}

	@Override
	public void columnMoved(TableColumnModelEvent e) {
	}

	@Override
	public void columnMarginChanged(ChangeEvent e) {
        // When the pane is wider than 150 pixels the name column is capped at the pane width minus
        // 100, so a 400-pixel pane caps it at 300; narrower panes keep the earlier cap.
        TableColumn nameColumn = getRowHeaderTable().getColumnModel().getColumn(0);
        if (this.getWidth() > 150) {
            nameColumn.setMaxWidth(this.getWidth() - 100);
        }
	}

	@Override
	public void columnSelectionChanged(ListSelectionEvent e) {
	}

	@Override
	public void componentResized(ComponentEvent e) {
        // Same cap as columnMarginChanged, applied when the pane is resized.
        TableColumn nameColumn = getRowHeaderTable().getColumnModel().getColumn(0);
        if (this.getWidth() > 150) {
            nameColumn.setMaxWidth(this.getWidth() - 100);
        }
	}

	@Override
	public void componentMoved(ComponentEvent e) {
	}

	@Override
	public void componentShown(ComponentEvent e) {
	}

	@Override
	public void componentHidden(ComponentEvent e) {
	}
	
}
