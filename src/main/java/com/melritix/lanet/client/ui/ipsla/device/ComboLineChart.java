package com.melritix.lanet.client.ui.ipsla.device;

import com.melritix.lanet.client.ui.charts.SDFChartUtility;
import com.ve.kavachart.chart.Axis;
import com.ve.kavachart.chart.AxisInterface;
import com.ve.kavachart.chart.Background;
import com.ve.kavachart.chart.Chart;
import com.ve.kavachart.chart.Dataset;
import com.ve.kavachart.chart.DateAxis;
import com.ve.kavachart.chart.Legend;
import com.ve.kavachart.chart.Line;
import com.ve.kavachart.chart.Plotarea;
import com.ve.kavachart.chart.SplitAxis;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.text.Format;
import java.util.Locale;

/**
 * Two stacked line plots share one date X axis. Datasets allocated to BASE are drawn in the upper
 * half against yAxis, and datasets allocated to LINE are drawn in the lower half against
 * lineYAxis. Every dataset starts as LINE.
 */
public class ComboLineChart extends Chart
{
    /**
     * Dataset allocation.
     */
    protected int dataAllocation[];
    private Dataset lineData[];
    private Dataset baseData[];
    private Line base;
    private Line line;
    private AxisInterface lineYAxis;
    private Plotarea linePlotarea;

    /**
     * Dataset indices.
     */
    public static final int LINE = 0;
    public static final int BASE = 1;

    /**
     * Constructor.
     */
    public ComboLineChart()
    {
    }

    /**
     * Constructor.  Initializes the chart parameterized by name.
     *
     * @param name the name of the chart
     */
    public ComboLineChart(String name)
    {
        super(name);
    }

    /**
     * The main Y axis look and scale are copied onto lineYAxis on every draw. Settings made on
     * yAxis, such as setAxisStart and setAxisEnd, therefore govern both halves.
     */
    protected void distributeAxisAttributes()
    {
      Axis lineAxis = (Axis)lineYAxis;
      Axis mainAxis = (Axis)yAxis;

      lineAxis.setMajTickVis(mainAxis.getMajTickVis());
      lineAxis.setMinTickVis(mainAxis.getMinTickVis());
      lineAxis.setGridVis(mainAxis.getGridVis());
      lineAxis.setLabelVis(mainAxis.getLabelVis());
      lineAxis.setLineVis(mainAxis.getLineVis());
      lineAxis.setLabelFormat(mainAxis.getLabelFormat());
      lineAxis.setLabelPrecision(mainAxis.getLabelPrecision());
      lineAxis.setLabelColor(mainAxis.getLabelColor());
      lineAxis.setLabelFont(mainAxis.getLabelFont());
      lineAxis.setLabelAngle(mainAxis.getLabelAngle());
      lineAxis.setLineGc(mainAxis.getLineGc());
      lineAxis.setGridGc(mainAxis.getGridGc());
      lineAxis.setTickGc(mainAxis.getTickGc());
      lineAxis.setSide(mainAxis.getSide());

      lineAxis.setAutoScale(mainAxis.getAutoScale());
      lineAxis.setAxisStart(mainAxis.getAxisStart());
      lineAxis.setAxisEnd(mainAxis.getAxisEnd());
      lineAxis.setTitleRotated(mainAxis.isTitleRotated());
      lineAxis.setTitleColor(mainAxis.getTitleColor());
      lineAxis.setTitleFont(mainAxis.getTitleFont());
      lineAxis.setTitleString(mainAxis.getTitleString());
    }

    /**
     * Distributes the datasets among the lines.
     * If a dataset is beyond the specified dataset count,
     * it is simply ignored.
     * If a dataset is not defined its reference is set to null.
     */
    protected void distributeDatasets()
    {
        int i, j, k;
        // Every slot up to MAX_DATASETS is scanned, and each dataset is copied into lineData or
        // baseData according to its allocation. Relative order is kept.
        for(i=0, j=0, k=0; i<MAX_DATASETS; i++)
        {
            if(dataAllocation[i] == LINE)
            {
                lineData[j] = datasets[i];
                j++;
            }
            if(dataAllocation[i] == BASE)
            {
                baseData[k] = datasets[i];
                k++;
            }

        }
        if(j < MAX_DATASETS)
            for(i = j;j < MAX_DATASETS; j++)
                lineData[j] = null;
        if(k < MAX_DATASETS)
            for(i = k;k < MAX_DATASETS; k++)
                baseData[k] = null;
    }

    /**
     * Draws the chart on the chart's canvas, if one is set.
     */
    @Override
    public void drawGraph()
    {
        // Without a canvas, nothing is drawn.
        if(canvas == null)
            return;
        
        drawGraph(canvas);
    }

    @Override
    public void drawGraph(Graphics g)
    {
      if(g == null)
        return;
      
      super.drawGraph();

      // Datasets and axis attributes are redistributed on each draw, so setChartType and yAxis
      // changes show on the next draw.
      distributeDatasets();
      distributeAxisAttributes();

      background.draw(g);

      // The plot area's lower bound is moved for each half and restored before the X axis is
      // drawn, so the X axis spans the full area.
      double save_ll = plotarea.getLlY();

      double numberOfWindows = 2.0;  // bottom->line, top->base;
      double gap = 0.04;

      // mul is the height of each half in plot fractions. For example, a plot area from 0.1 to 0.9
      // gives 0.8 / 2 - 0.04 = 0.36.
      double mul = ((plotarea.getUrY() - plotarea.getLlY()) / numberOfWindows) - gap;

      // draw base graph;
      plotarea.setLlY(plotarea.getUrY() - mul);

      plotarea.draw(g);
      yAxis.setDatasets(baseData);

      if(yAxisVisible)
        yAxis.draw(g);
      else
        yAxis.scale();

      base.draw(g);
      
      // draw line graph;

      linePlotarea.setGc(plotarea.getGc());
      // The line half sits below the base half, with a gap of 2 * gap. With the example above, the
      // base half runs from 0.54 to 0.9 and the line half from 0.10 to 0.46.
      linePlotarea.setUrY(plotarea.getLlY() - gap * 2.0);
      linePlotarea.setLlY(plotarea.getLlY() - mul - gap * 2.0);
      linePlotarea.setLlX(plotarea.getLlX());
      linePlotarea.setUrX(plotarea.getUrX());

      plotarea.setLlY(linePlotarea.getLlY());
      linePlotarea.draw(g);

      if(yAxisVisible)
        lineYAxis.draw(g);
      else
        lineYAxis.scale();

      // initChart builds line against yAxis, so it is pointed at lineYAxis here before drawing.
      line.setYAxis(lineYAxis);

      line.draw(g);

      plotarea.setLlY(save_ll);
      if(xAxisVisible)
        xAxis.draw(g);
      else
        xAxis.scale();

      // These are the pixel bounds of the outline. With height 200 and the example above, y1 = 200
      // * (0.9 - 0.36) = 108 and y2 = 200 * (0.1 + 0.36) = 92.
      int x1 = (int)(width * plotarea.getLlX());
      int x2 = (int)(width * plotarea.getUrX());
      int y1 = (int)(height * (plotarea.getUrY() - mul));
      int y2 = (int)(height * (plotarea.getLlY() + mul));

      // The outline is widened by one pixel on each side.
      x1--;
      y1--;
      x2++;
      y2++;

      Point pt = new Point(x1, y1);
      Point pt2 = new Point(x1, y2);
      Point pt3 = new Point(x2, y2);
      Point pt4 = new Point(x2, y1);
      Point[]  points = new Point[]{pt, pt2, pt3, pt4};
      this.getBackground().getGc().drawPolygon(g, points);
      g.setColor(Color.BLACK);
      g.drawString("Src->Dst", x1, (int)(height * plotarea.getLlY()) - 5);
      g.drawString("Dst->Src", x1, y1);

      if(legendVisible)
        legend.draw(g);
    }

    /**
     * Returns the line representing the base set.
     * The typical use for this is to perform actions
     * directly on this object. For example, to change
     * the line color set the GC on this object.
     *
     * @return the line representing the base set.
     */

    public Line getBase()
    {
        return base;
    }

    /**
     * Returns the line representing the line set.
     * <br>The typical use for this is to perform actions
     * directly on this object.
     * <br>Example: To change the line color set the GC
     * on this object.
     *
     * @return the line representing the line set
     */

    public Line getLine()
    {
        return line;
    }

    /**
     * Initializes the axes.
     */
    protected void initAxes()
    {
        setXAxis(new DateAxis());
        xAxis.setBarScaling(false);
        xAxis.setSide(2);

        setYAxis(new Axis());
        yAxis.setBarScaling(false);

        // SplitAxis takes lineData and linePlotarea, so initDatasets and the linePlotarea must be
        // created before initAxes.
        lineYAxis = new SplitAxis(lineData, false ,linePlotarea);
    }

    /**
     * Initializes the chart.
     */
    protected void initChart()
    {
        // MAX_DATASETS must be set first, because every dataset array is sized from it.
        MAX_DATASETS = SDFChartUtility.MAX_DATASET; 
        initGlobals();

        plotarea = new Plotarea(globals);
        linePlotarea = new Plotarea(globals);
        background = new Background(globals);
        initDatasets();

        initAxes();

        dataAllocation = new int[MAX_DATASETS];
        for(int i=0; i<MAX_DATASETS; i++)
            dataAllocation[i] = LINE;

        // The lines are created after initAxes because they need xAxis and yAxis. base and line
        // then have separate dataset arrays and plot areas.
        base = new Line(baseData, xAxis, yAxis, plotarea);
        line = new Line(lineData, xAxis, yAxis, linePlotarea);
        dataRepresentation = line;
        legend = new Legend(datasets, globals);

        resize(400, 200);
    }

    /**
     * Initializes the datasets.
     */
    protected void initDatasets()
    {
        datasets = new Dataset[MAX_DATASETS];
        lineData = new Dataset[MAX_DATASETS];
        baseData = new Dataset[MAX_DATASETS];
    }

    /**
     * Chart dimensions.  The dimensions of the chart
     * are given in pixels.
     *
     * @param width the width
     * @param height the height
     * @see #getWidth
     * @see #getHeight
     */
    @Override
    public void resize(int width, int height)
    {
        super.resize(width, height);
        // linePlotarea is not resized by the superclass, so it is resized here to keep both halves
        // in the same pixel space.
        linePlotarea.resize(width, height);
    }

    /**
     * Set the type of the chart.
     * Invalid types and datasets beyond MAX_DATASETS are ignored.
     *
     * @param dataset the dataset
     * @param type LINE or BASE
     */
    public synchronized void setChartType(
        int dataset, int type)
    {
        // Types outside LINE..BASE and indexes of MAX_DATASETS or more leave the allocation
        // unchanged.
        if(type < LINE || type > BASE)
            return;

        if(dataset >= MAX_DATASETS)
            return;

        dataAllocation[dataset] = type;
    }
    
    public ComboLineChart(String name, Locale locale)
    {
        super(name, locale);
    }

    public ComboLineChart(Locale locale)
    {
        super(locale);
    }

    public void setBase(Line base) {
        this.base = base;
    }

    public void setLine(Line line) {
        this.line = line;
    }

    public AxisInterface getLineYAxis() {
        return lineYAxis;
    }

  @Override
  public void setXAxis(AxisInterface axis)
  {
    super.setXAxis(axis);
    // initAxes calls this before line and base exist, so the lines are only updated once they have
    // been created.
    if(this.line == null)
      return;

    line.setXAxis(axis);
    base.setXAxis(axis);
  }

  public void setYAxisLabelFormat(Format format)
  {
    // distributeAxisAttributes also copies the yAxis format onto lineYAxis on every draw.
    lineYAxis.setLabelFormat(format);
    yAxis.setLabelFormat(format);
  }
}
