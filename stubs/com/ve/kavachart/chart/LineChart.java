// Stand-in for KavaChart's LineChart (commercial, not served by Maven Central): a chart drawing its
// datasets with a Line.
package com.ve.kavachart.chart;

import java.util.Locale;

public class LineChart extends Chart {

    private Line line;

    public LineChart() {
    }

    public LineChart(String name) {
        super(name);
    }

    public LineChart(String name, Locale locale) {
        super(name, locale);
    }

    @Override
    protected void initChart() {
        initStandardParts();
        line = new Line(datasets, xAxis, yAxis, plotarea);
        dataRepresentation = line;
    }

    public Line getLine() {
        return line;
    }

    /** Draws the datasets with this line from now on. */
    public void setLine(Line line) {
        line.attach(datasets, xAxis, yAxis, plotarea);
        this.line = line;
        dataRepresentation = line;
    }

    @Override
    protected void datasetsGrew() {
        super.datasetsGrew();
        line.attach(datasets, xAxis, yAxis, plotarea);
    }
}
