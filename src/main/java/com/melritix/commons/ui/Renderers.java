/*
 * Builds Swing list and table cell renderers that change what a cell shows without a subclass at
 * the call site. The formatting factories extend DefaultListCellRenderer or
 * DefaultTableCellRenderer and let the default set colors, borders and focus. They then overwrite
 * the label text using a Format, a Formatter or a function, and show null values as empty text.
 * The Labeled, tooltip and centering factories instead wrap a delegate renderer and change either
 * the value passed in or the component it returns, so they can be stacked on each other.
 */
package com.melritix.commons.ui;

import com.melritix.commons.text.Formatter;
import com.melritix.commons.util.Labeled;
import com.melritix.commons.util.ValidationUtils;

import java.awt.Component;
import java.text.Format;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class Renderers {

	private Renderers() {
	}

	/**
	 * A null format throws IllegalArgumentException here, when the renderer is created, rather
	 * than on first paint; the cast of the raw default renderer to the generic type is unchecked.
	 */
	@SuppressWarnings("unchecked")
	public static <E> ListCellRenderer<E> getListCellRenderer(final Format format) {
		if (format == null) {
			throw new IllegalArgumentException("format is null");
		}
		return (ListCellRenderer<E>) new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean cellHasFocus) {
				Component c = super.getListCellRendererComponent(list, value, index, selected, cellHasFocus);
				// The text is replaced after super has set it, so only the text changes, while
				// selection colors and the focus border still come from super.
				if (c instanceof JLabel) {
					((JLabel) c).setText(value != null ? format.format(value) : "");
				}
				return c;
			}
		};
	}

	@SuppressWarnings("unchecked")
	public static <E> ListCellRenderer<E> getListCellRenderer(final Formatter formatter) {
		if (formatter == null) {
			throw new IllegalArgumentException("formatter is null");
		}
		return (ListCellRenderer<E>) new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean cellHasFocus) {
				Component c = super.getListCellRendererComponent(list, value, index, selected, cellHasFocus);
				if (c instanceof JLabel) {
					((JLabel) c).setText(value != null ? formatter.toString(value) : "");
				}
				return c;
			}
		};
	}

	/**
	 * The cast of the value to E is unchecked, so the list must hold only values the function
	 * accepts.
	 */
	@SuppressWarnings("unchecked")
	public static <E> ListCellRenderer<E> getListCellRenderer(final Function<E, String> function) {
		ValidationUtils.checkNull(function);
		return (ListCellRenderer<E>) new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean selected, boolean cellHasFocus) {
				Component c = super.getListCellRendererComponent(list, value, index, selected, cellHasFocus);
				if (c instanceof JLabel) {
					((JLabel) c).setText(value != null ? function.apply((E) value) : "");
				}
				return c;
			}
		};
	}

	public static <E> ListCellRenderer<E> getLabeledListCellRenderer() {
		return getLabeledListCellRenderer(new DefaultListCellRenderer());
	}

	/**
	 * Swaps a Labeled value for its display name before calling the delegate; other values pass
	 * through unchanged, so the delegate decides how they look.
	 */
	public static <E> ListCellRenderer<E> getLabeledListCellRenderer(final ListCellRenderer delegate) {
		if (delegate == null) {
			throw new IllegalArgumentException("delegate is null");
		}
		return new ListCellRenderer<E>() {
			@Override
			@SuppressWarnings("unchecked")
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
				Object convertedValue = value instanceof Labeled ? ((Labeled) value).getDisplayName() : value;
				return delegate.getListCellRendererComponent(list, convertedValue, index, isSelected, cellHasFocus);
			}
		};
	}

	/**
	 * Wraps a plain DefaultTableCellRenderer so that Labeled cells show their display name as a
	 * tooltip.
	 */
	public static TableCellRenderer getLabelTooltipTableCellRenderer() {
		return getLabelTooltipTableCellRenderer(new DefaultTableCellRenderer());
	}

	public static TableCellRenderer getTableCellRenderer(final Format format) {
		if (format == null) {
			throw new IllegalArgumentException("format is null");
		}
		return new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (c instanceof JLabel) {
					((JLabel) c).setText(value != null ? format.format(value) : "");
				}
				return c;
			}
		};
	}

	public static TableCellRenderer getTableCellRenderer(final Formatter formatter) {
		if (formatter == null) {
			throw new IllegalArgumentException("formatter is null");
		}
		return new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (c instanceof JLabel) {
					((JLabel) c).setText(value != null ? formatter.toString(value) : "");
				}
				return c;
			}
		};
	}

	public static TableCellRenderer getLabeledTableCellRenderer() {
		return getLabeledTableCellRenderer(new DefaultTableCellRenderer());
	}

	/**
	 * Table counterpart of getLabeledListCellRenderer: the delegate receives the display name in
	 * place of a Labeled value.
	 */
	public static TableCellRenderer getLabeledTableCellRenderer(final TableCellRenderer delegate) {
		if (delegate == null) {
			throw new IllegalArgumentException("delegate is null");
		}
		return new TableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Object convertedValue = value instanceof Labeled ? ((Labeled) value).getDisplayName() : value;
				return delegate.getTableCellRendererComponent(table, convertedValue, isSelected, hasFocus, row, column);
			}
		};
	}

	/**
	 * Leaves the delegate's text as it is and sets a tooltip only for Labeled values; a blank
	 * display name becomes null, which removes the tooltip instead of showing an empty one.
	 */
	public static TableCellRenderer getLabelTooltipTableCellRenderer(final TableCellRenderer delegate) {
		return new TableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component renderer = delegate.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (value instanceof Labeled && renderer instanceof JComponent) {
					String displayName = ((Labeled) value).getDisplayName();
					if (displayName != null && displayName.trim().length() == 0) {
						displayName = null;
					}
					JComponent component = (JComponent) renderer;
					component.setToolTipText(displayName);
				}
				return renderer;
			}
		};
	}

	/**
	 * Sets the alignment on whatever label the wrapped renderer returns; since
	 * DefaultTableCellRenderer returns itself, that renderer stays centered for later cells too.
	 */
	public static TableCellRenderer getCenteredTextRenderer(final TableCellRenderer renderer) {
		if (renderer == null) {
			throw new IllegalArgumentException("renderer is null");
		}
		return new TableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
				Component c = renderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				if (c instanceof JLabel) {
					((JLabel) c).setHorizontalAlignment(SwingConstants.CENTER);
				}
				return c;
			}
		};
	}

	/**
	 * Replaces the column's renderer with a centering wrapper. A column without its own renderer
	 * gets a DefaultTableCellRenderer to wrap, so the table's class-based default renderer is no
	 * longer used for that column.
	 */
	public static void centerTextLabelRenderer(TableColumn tableColumn) {
		if (tableColumn == null) {
			throw new IllegalArgumentException("tableColumn is null");
		}
		TableCellRenderer renderer = tableColumn.getCellRenderer();
		if (renderer == null) {
			renderer = new DefaultTableCellRenderer();
		}
		tableColumn.setCellRenderer(getCenteredTextRenderer(renderer));
	}
}
