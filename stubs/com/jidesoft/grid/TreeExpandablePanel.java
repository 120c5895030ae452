// Stand-in for JIDE Grids' TreeExpandablePanel (commercial, not served by Maven Central): the cell
// a TreeTable shows in its expandable column: indentation, tree lines, the expand/collapse handle,
// and the actual renderer's component after them.
package com.jidesoft.grid;

import javax.swing.Icon;
import javax.swing.JPanel;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

public class TreeExpandablePanel extends JPanel {

    private Component actualRenderer;
    private int indent;
    private int leading;
    private Icon handle;
    private boolean[] continuing = new boolean[0];
    private boolean showLines;

    public TreeExpandablePanel() {
        super(null);
    }

    /** Lays the cell out: continuing[i] tells whether a line goes on below the row at indent level i. */
    void configure(Component actual, int indent, int leading, Icon handle, boolean[] continuing, boolean showLines) {
        removeAll();
        this.actualRenderer = actual;
        this.indent = indent;
        this.leading = leading;
        this.handle = handle;
        this.continuing = continuing;
        this.showLines = showLines;
        add(actual);
        setBackground(actual.getBackground());
        setOpaque(true);
    }

    public Component getActualRenderer() {
        return actualRenderer;
    }

    /** Lays the renderer out at once: renderer panels are painted without being validated. */
    @Override
    public void setBounds(int x, int y, int width, int height) {
        super.setBounds(x, y, width, height);
        doLayout();
    }

    @Override
    public void doLayout() {
        if (actualRenderer != null) {
            actualRenderer.setBounds(leading, 0, Math.max(0, getWidth() - leading), getHeight());
        }
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        int middle = getHeight() / 2;
        if (showLines && leading > 0) {
            Graphics2D g2 = (Graphics2D) g.create();
            g2.setColor(Color.GRAY);
            g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL, 1f, new float[]{1f, 1f}, 0f));
            int last = continuing.length - 1;
            for (int level = 0; level <= last; level++) {
                int x = level * indent + indent / 2;
                if (level < last) {
                    if (continuing[level]) {
                        g2.drawLine(x, 0, x, getHeight());
                    }
                } else {
                    g2.drawLine(x, 0, x, continuing[level] ? getHeight() : middle);
                    g2.drawLine(x, middle, leading, middle);
                }
            }
            g2.dispose();
        }
        if (handle != null) {
            int x = leading - indent + (indent - handle.getIconWidth()) / 2;
            handle.paintIcon(this, g, x, middle - handle.getIconHeight() / 2);
        }
    }
}
