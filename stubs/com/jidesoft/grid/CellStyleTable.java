// Stand-in for JIDE Grids' CellStyleTable (commercial, not served by Maven Central): a JideTable
// that styles each cell from a TableStyleProvider and from the first StyleModel in its model stack,
// and draws cells merged by a SpanModel in the stack as one cell across the span's columns.
package com.jidesoft.grid;

import javax.swing.CellRendererPane;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class CellStyleTable extends JideTable {

    private TableStyleProvider tableStyleProvider;
    private Map<Component, Object[]> pristine;
    private Set<Component> styled;
    private CellRendererPane spanPane;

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

    /** The span starting at a view cell, as its last view column, or -1 when no span starts there. */
    private int spanEnd(int rowIndex, int columnIndex) {
        TableModel model = getModel();
        int row = rowIndex;
        while (model != null && row >= 0) {
            if (model instanceof SpanModel && ((SpanModel) model).isCellSpanOn()) {
                int modelColumn = convertColumnIndexToModel(columnIndex);
                CellSpan span = ((SpanModel) model).getCellSpanAt(row, modelColumn);
                return span == null || span.getColumnSpan() <= 1 || span.getColumn() != modelColumn ? -1
                        : Math.min(getColumnCount() - 1, columnIndex + span.getColumnSpan() - 1);
            }
            if (model instanceof DefaultTableModelWrapper) {
                row = ((DefaultTableModelWrapper) model).getActualRowAt(row);
            }
            model = model instanceof TableModelWrapper ? ((TableModelWrapper) model).getActualModel() : null;
        }
        return -1;
    }

    /** Paints each merged block over the cells it covers. */
    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        Rectangle clip = g.getClipBounds();
        if (clip == null || getRowCount() == 0 || getColumnCount() == 0) {
            return;
        }
        int first = Math.max(0, rowAtPoint(clip.getLocation()));
        int last = rowAtPoint(new Point(clip.x, clip.y + clip.height - 1));
        last = last < 0 ? getRowCount() - 1 : last;
        for (int row = first; row <= last; row++) {
            for (int column = 0; column < getColumnCount(); column++) {
                int end = spanEnd(row, column);
                if (end > column) {
                    if (spanPane == null) {
                        spanPane = new CellRendererPane();
                        add(spanPane);
                    }
                    Rectangle rect = getCellRect(row, column, false).union(getCellRect(row, end, false));
                    Component c = prepareRenderer(getCellRenderer(row, column), row, column);
                    spanPane.paintComponent(g, c, this, rect.x, rect.y, rect.width, rect.height, true);
                    column = end;
                }
            }
        }
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        restoreStyled();
        remember(renderer);
        if (renderer instanceof TreeTableCellRenderer) {
            remember(((TreeTableCellRenderer) renderer).getActualCellRenderer());
        }
        Component component = super.prepareRenderer(renderer, row, column);
        boolean selected = isCellSelected(row, column);
        if (tableStyleProvider != null) {
            apply(component, tableStyleProvider.getCellStyleAt(this, row, column), selected);
        }
        apply(component, getCellStyleAt(row, column), selected);
        return component;
    }

    /** Notes what a renderer component's owner set on it, the first time the component is seen. */
    private void remember(Object renderer) {
        if (renderer instanceof Component) {
            Component c = (Component) renderer;
            if (pristine == null) {
                pristine = new WeakHashMap<>();
                styled = java.util.Collections.newSetFromMap(new WeakHashMap<>());
            }
            pristine.computeIfAbsent(c, k -> new Object[]{c.isForegroundSet() ? c.getForeground() : null,
                    c.isBackgroundSet() ? c.getBackground() : null, c.isFontSet() ? c.getFont() : null,
                    c instanceof JLabel ? ((JLabel) c).getHorizontalAlignment() : null,
                    c instanceof JLabel ? ((JLabel) c).getIcon() : null,
                    c instanceof JComponent ? ((JComponent) c).getToolTipText() : null});
        }
    }

    /** Puts back what styling changed on renderers, which keep their settings between cells. */
    private void restoreStyled() {
        if (styled == null || styled.isEmpty()) {
            return;
        }
        for (Component c : styled) {
            Object[] saved = pristine.get(c);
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
        styled.clear();
    }

    private void apply(Component component, CellStyle style, boolean selected) {
        if (style == null) {
            return;
        }
        if (component instanceof TreeExpandablePanel) {
            apply(((TreeExpandablePanel) component).getActualRenderer(), style, selected);
        }
        Component c = component;
        remember(c);
        styled.add(c);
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
            if (style.getText() != null) {
                ((JLabel) c).setText(style.getText());
            }
        }
        if (style.getToolTipText() != null && c instanceof JComponent) {
            ((JComponent) c).setToolTipText(style.getToolTipText());
        }
    }
}
