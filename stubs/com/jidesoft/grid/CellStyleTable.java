// Stand-in for JIDE Grids' CellStyleTable (commercial, not served by Maven Central): a JideTable
// that styles each cell from a TableStyleProvider and from the first StyleModel in its model stack,
// and draws cells merged by a SpanModel in the stack as one cell across the span's columns.
package com.jidesoft.grid;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Rectangle;
import java.util.Map;
import java.util.WeakHashMap;

public class CellStyleTable extends JideTable {

    private TableStyleProvider tableStyleProvider;
    private Map<Component, Object[]> styledRenderers;

    public CellStyleTable() {
        super();
    }

    public CellStyleTable(TableModel model) {
        super(model);
    }

    public void setTableStyleProvider(TableStyleProvider provider) {
        this.tableStyleProvider = provider;
        repaint();
    }

    public void setCellStyleProvider(TableStyleProvider provider) {
        setTableStyleProvider(provider);
    }

    /** The style of a view cell given by the first StyleModel found under the table, or null. */
    public CellStyle getCellStyleAt(int rowIndex, int columnIndex) {
        TableModel model = getModel();
        int row = rowIndex;
        int column = convertColumnIndexToModel(columnIndex);
        while (model != null && row >= 0) {
            if (model instanceof StyleModel && ((StyleModel) model).isCellStyleOn()) {
                return ((StyleModel) model).getCellStyleAt(row, column);
            }
            if (model instanceof DefaultTableModelWrapper) {
                row = ((DefaultTableModelWrapper) model).getActualRowAt(row);
            }
            model = model instanceof TableModelWrapper ? ((TableModelWrapper) model).getActualModel() : null;
        }
        return null;
    }

    /** The span over a view cell, in view columns, from the first SpanModel under the table. */
    private CellSpan getViewSpanAt(int rowIndex, int columnIndex) {
        TableModel model = getModel();
        int row = rowIndex;
        while (model != null && row >= 0) {
            if (model instanceof SpanModel && ((SpanModel) model).isCellSpanOn()) {
                CellSpan span = ((SpanModel) model).getCellSpanAt(row, convertColumnIndexToModel(columnIndex));
                return span == null || span.getColumnSpan() <= 1 ? null
                        : new CellSpan(rowIndex, convertColumnIndexToView(span.getColumn()), 1, span.getColumnSpan());
            }
            if (model instanceof DefaultTableModelWrapper) {
                row = ((DefaultTableModelWrapper) model).getActualRowAt(row);
            }
            model = model instanceof TableModelWrapper ? ((TableModelWrapper) model).getActualModel() : null;
        }
        return null;
    }

    @Override
    public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
        CellSpan span = row >= 0 && column >= 0 && row < getRowCount() && column < getColumnCount() ? getViewSpanAt(row, column) : null;
        if (span == null || span.getColumn() < 0) {
            return super.getCellRect(row, column, includeSpacing);
        }
        int last = Math.min(getColumnCount() - 1, span.getColumn() + span.getColumnSpan() - 1);
        return super.getCellRect(row, span.getColumn(), includeSpacing).union(super.getCellRect(row, last, includeSpacing));
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        CellSpan span = getViewSpanAt(row, column);
        if (span != null && span.getColumn() >= 0 && span.getColumn() != column) {
            column = span.getColumn();
            renderer = getCellRenderer(row, column);
        }
        restoreStyledRenderers();
        Component component = super.prepareRenderer(renderer, row, column);
        boolean selected = isCellSelected(row, column);
        if (tableStyleProvider != null) {
            apply(component, tableStyleProvider.getCellStyleAt(this, row, column), selected);
        }
        apply(component, getCellStyleAt(row, column), selected);
        return component;
    }

    /** Puts back what styling changed on renderers, which keep their settings between cells. */
    private void restoreStyledRenderers() {
        if (styledRenderers == null || styledRenderers.isEmpty()) {
            return;
        }
        for (Map.Entry<Component, Object[]> entry : styledRenderers.entrySet()) {
            Component c = entry.getKey();
            Object[] saved = entry.getValue();
            c.setForeground((Color) saved[0]);
            c.setBackground((Color) saved[1]);
            c.setFont((Font) saved[2]);
            if (c instanceof JLabel) {
                ((JLabel) c).setHorizontalAlignment((Integer) saved[3]);
                ((JLabel) c).setIcon((Icon) saved[4]);
            }
            if (c instanceof JComponent) {
                ((JComponent) c).setToolTipText((String) saved[5]);
            }
        }
        styledRenderers.clear();
    }

    private void apply(Component component, CellStyle style, boolean selected) {
        if (style == null) {
            return;
        }
        if (component instanceof TreeExpandablePanel) {
            apply(((TreeExpandablePanel) component).getActualRenderer(), style, selected);
        }
        Component c = component;
        if (styledRenderers == null) {
            styledRenderers = new WeakHashMap<>();
        }
        styledRenderers.computeIfAbsent(c, k -> new Object[]{c.getForeground(), c.getBackground(), c.getFont(),
                c instanceof JLabel ? ((JLabel) c).getHorizontalAlignment() : null,
                c instanceof JLabel ? ((JLabel) c).getIcon() : null,
                c instanceof JComponent ? ((JComponent) c).getToolTipText() : null});
        Color foreground = selected ? style.getSelectionForeground() : style.getForeground();
        Color background = selected ? style.getSelectionBackground() : style.getBackground();
        if (foreground != null) {
            c.setForeground(foreground);
        }
        if (background != null) {
            c.setBackground(background);
        }
        if (style.getFontStyle() >= 0 && c.getFont() != null) {
            c.setFont(c.getFont().deriveFont(style.getFontStyle()));
        }
        if (c instanceof JLabel) {
            if (style.getHorizontalAlignment() >= 0) {
                ((JLabel) c).setHorizontalAlignment(style.getHorizontalAlignment());
            }
            if (style.getIcon() != null) {
                ((JLabel) c).setIcon(style.getIcon());
            }
        }
        if (style.getToolTipText() != null && c instanceof JComponent) {
            ((JComponent) c).setToolTipText(style.getToolTipText());
        }
    }
}
