/*
 * A single type that can be both table cell renderer and editor.
 */
package com.melritix.lanet.commons.ui;

import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

public interface TableCellView extends TableCellRenderer, TableCellEditor {
}
