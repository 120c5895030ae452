// Stand-in for KavaChart's Legend (commercial, not served by Maven Central): a colour swatch and the
// name of each dataset, listed at the right of the plot area.
package com.ve.kavachart.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.io.Serializable;

public class Legend implements Serializable {

    private final Dataset[] datasets;
    private final Globals globals;
    private Font font = new Font("Dialog", Font.PLAIN, 10);

    public Legend(Dataset[] datasets, Globals globals) {
        this.datasets = datasets;
        this.globals = globals;
    }

    public void draw(Graphics g) {
        g.setFont(font);
        int x = (int) (globals.getMaxX() * 0.93);
        int y = (int) (globals.getMaxY() * 0.85);
        int line = g.getFontMetrics().getHeight();
        for (Dataset dataset : datasets) {
            if (dataset == null || dataset.getName() == null) {
                continue;
            }
            Gc gc = dataset.getGc();
            Color swatch = gc.getFillColor() != null ? gc.getFillColor() : gc.getLineColor();
            g.setColor(swatch == null ? Color.BLACK : swatch);
            g.fillRect(x, globals.getMaxY() - y - 8, 8, 8);
            g.setColor(Color.BLACK);
            gc.drawString(g, x + 12, y, dataset.getName());
            y -= line;
        }
    }
}
