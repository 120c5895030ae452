// Stand-in for KavaChart's Background (commercial, not served by Maven Central): fills the whole chart
// with its Gc's fill colour and draws the title and subtitle at their positions (fractions of the
// chart size, y from the bottom).
package com.ve.kavachart.chart;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.io.Serializable;

public class Background implements Serializable {

    private final Globals globals;
    private final Gc gc;
    private String titleString;
    private Font titleFont = new Font("Dialog", Font.BOLD, 12);
    private double titleX = 0.1;
    private double titleY = 0.92;
    private String subTitleString;
    private Font subTitleFont = new Font("Dialog", Font.PLAIN, 10);
    private double subTitleX = 0.5;
    private double subTitleY = 0.92;

    public Background(Globals globals) {
        this.globals = globals;
        gc = new Gc(Color.WHITE, globals);
        gc.setLineColor(Color.BLACK);
    }

    public void draw(Graphics g) {
        int w = globals.getMaxX();
        int h = globals.getMaxY();
        gc.fillRect(g, new Point(0, 0), new Point(w, h));
        g.setColor(gc.getLineColor() == null ? Color.BLACK : gc.getLineColor());
        if (titleString != null) {
            g.setFont(titleFont);
            gc.drawString(g, (int) (titleX * w), (int) (titleY * h) + 4, titleString);
        }
        if (subTitleString != null) {
            g.setFont(subTitleFont);
            gc.drawString(g, (int) (subTitleX * w), (int) (subTitleY * h) + 4, subTitleString);
        }
    }

    public Gc getGc() {
        return gc;
    }

    public String getTitleString() {
        return titleString;
    }

    public void setTitleString(String title) {
        titleString = title;
    }

    public void setTitleFont(Font font) {
        titleFont = font;
    }

    public void setTitleX(double x) {
        titleX = x;
    }

    public void setTitleY(double y) {
        titleY = y;
    }

    public String getSubTitleString() {
        return subTitleString;
    }

    public void setSubTitleString(String subTitle) {
        subTitleString = subTitle;
    }

    public void setSubTitleFont(Font font) {
        subTitleFont = font;
    }

    public void setSubTitleX(double x) {
        subTitleX = x;
    }

    public void setSubTitleY(double y) {
        subTitleY = y;
    }
}
