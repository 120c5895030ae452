// Stand-in for KavaChart's AreaLineChart (commercial, not served by Maven Central): a chart drawing
// each dataset either as an area (type AREA, stacked when its Area stacks) or as a line (type LINE)
// over the areas, as dataAllocation says slot by slot.
package com.ve.kavachart.chart;

import java.awt.Graphics;
import java.util.Arrays;
import java.util.Locale;

public class AreaLineChart extends Chart {

    public static final int AREA = 0;
    public static final int LINE = 1;

    /** The type (AREA or LINE) of each dataset slot. */
    public int[] dataAllocation;
    private Dataset[] areaData;
    private Dataset[] lineData;
    private Area area;
    private Line line;

    public AreaLineChart() {
    }

    public AreaLineChart(String name) {
        super(name);
    }

    public AreaLineChart(String name, Locale locale) {
        super(name, locale);
    }

    @Override
    protected void initChart() {
        initStandardParts();
        dataAllocation = new int[datasets.length];
        areaData = new Dataset[datasets.length];
        lineData = new Dataset[datasets.length];
        area = new Area(areaData, xAxis, yAxis, plotarea);
        line = new Line(lineData, xAxis, yAxis, plotarea);
        dataRepresentation = area;
    }

    public void setChartType(int dataset, int type) {
        if (dataset >= 0 && dataset < dataAllocation.length && (type == AREA || type == LINE)) {
            dataAllocation[dataset] = type;
        }
    }

    public Area getArea() {
        return area;
    }

    public void setArea(Area area) {
        area.attach(areaData, xAxis, yAxis, plotarea);
        this.area = area;
        dataRepresentation = area;
    }

    public Line getLine() {
        return line;
    }

    @Override
    public void setXAxis(AxisInterface axis) {
        super.setXAxis(axis);
        if (line != null) {
            line.setXAxis(axis);
        }
    }

    @Override
    public void setYAxis(AxisInterface axis) {
        super.setYAxis(axis);
        if (line != null) {
            line.setYAxis(axis);
        }
    }

    @Override
    protected void datasetsGrew() {
        super.datasetsGrew();
        dataAllocation = Arrays.copyOf(dataAllocation, datasets.length);
        areaData = new Dataset[datasets.length];
        lineData = new Dataset[datasets.length];
        area.attach(areaData, area.xAxis, area.yAxis, plotarea);
        line.attach(lineData, line.xAxis, line.yAxis, plotarea);
    }

    @Override
    public void drawGraph(Graphics g) {
        if (g == null) {
            return;
        }
        drawGraph();
        Arrays.fill(areaData, null);
        Arrays.fill(lineData, null);
        for (int i = 0, a = 0, l = 0; i < datasets.length; i++) {
            if (datasets[i] == null) {
                continue;
            }
            if (i < dataAllocation.length && dataAllocation[i] == LINE) {
                lineData[l++] = datasets[i];
            } else {
                areaData[a++] = datasets[i];
            }
        }
        if (yAxis instanceof StackAxis) {
            ((StackAxis) yAxis).setStackedDatasets(areaData);
        }
        background.draw(g);
        plotarea.draw(g);
        drawAxes(g);
        area.draw(g);
        line.draw(g);
        if (legendVisible) {
            legend.draw(g);
        }
    }
}
