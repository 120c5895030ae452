/*
 * Base table model for the report tables: subclasses supply how a report result is loaded and how
 * rows are saved to a file. The shared part is a one-time column reordering, which needs a column
 * model from setColumnModel and data in row 0.
 */
package com.melritix.lanet.client.ui.menu.msi.ui.perfmon.report;

import com.melritix.lanet.commons.core.msi.MsiPerformanceMonitorReportResult;

import java.awt.Window;
import java.io.File;

import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;

public abstract class MsiPerfmonReportsTableModel extends AbstractTableModel {
	/**
	 * Both spellings mark a value that was not collected; orderColumns treats these, and "-", as
	 * empty.
	 */
	public static String NOT_COLLECTED_STRING = "NOT_COLLECTED";
	public static String NOT_COLLECTED_STRING_SPACE = "NOT COLLECTED";
	private TableColumnModel columnModel;
	private boolean columnAdjusted = false;

	public abstract void setData(MsiPerformanceMonitorReportResult result);
	public abstract void saveData(Window window, File saveFile);
	
	/**
	 * Must be called before orderColumns, which returns without doing anything while this is null.
	 */
	public void setColumnModel(TableColumnModel columnModel) {
		this.columnModel = columnModel;
	}

	// Moves columns that hold collected values in the first row to the front, once.
	public void orderColumns() {
		if (columnModel == null || columnAdjusted) {
			return;
		}

		// The flag is set before the row check, so a call made while the model is empty uses up
		// the only chance to reorder.
		columnAdjusted = true;

		// Column 0 never moves; collected columns are packed starting at index 1.
		int currentColumnPointer = 1;
		if (getRowCount() <= 0) {
			return;
		}

		for (int i = 1; i < getColumnCount(); i++) {
			Object valueAt = getValueAt(0, i);

			if (valueAt != null) {
				if (!valueAt.equals(NOT_COLLECTED_STRING)
						&& !valueAt.equals("-")
						&& !valueAt.equals(NOT_COLLECTED_STRING_SPACE)) {
					final int currentCol = i;
					final int newCol = currentColumnPointer;
					// Moves are queued in the order found. For example, if row 0 holds "-", "12",
					// "NOT_COLLECTED", "5" in columns 1 to 4, the queued moves are 2 to 1 and then
					// 4 to 2.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							columnModel.moveColumn(currentCol, newCol);
						}
					});
					currentColumnPointer++;
				}
			}
		}
	}
}
