// Stand-in for KavaChart's PieChart (commercial, not served by Maven Central): a chart drawing its first
// dataset as a Pie, without axes.
package com.ve.kavachart.chart;

import java.util.Locale;

public class PieChart extends Chart {

    private Pie pie;

    public PieChart() {
    }

    public PieChart(String name) {
        super(name);
    }

    public PieChart(String name, Locale locale) {
        super(name, locale);
    }

    @Override
    protected void initChart() {
        initStandardParts();
        xAxisVisible = false;
        yAxisVisible = false;
        pie = new Pie(datasets, plotarea);
        dataRepresentation = pie;
    }

    public Pie getPie() {
        return pie;
    }

    @Override
    protected void datasetsGrew() {
        super.datasetsGrew();
        pie.attach(datasets, null, null, plotarea);
    }
}
