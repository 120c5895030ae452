/*
 * Joins a Swing cell renderer with a parser that turns any cell value into text.
 */
package com.melritix.lanet.client.ui.table;

import com.melritix.commons.text.ToStringParser;

import javax.swing.table.TableCellRenderer;

public interface ToStringParserTableCellRenderer extends TableCellRenderer, ToStringParser<Object> {
}
