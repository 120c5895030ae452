// Stand-in for KavaChart's Chart (commercial, not served by Maven Central): the base of all charts.
// Written from the callers, who also subclass it: it holds the datasets (MAX_DATASETS slots), the
// axes, plot area, background, legend and data representation, keeps the chart size in its Globals,
// and draws all of them, into a component or an image.
package com.ve.kavachart.chart;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Locale;

public abstract class Chart implements ChartInterface, Serializable {

    /** Dataset slots of charts built from now on. */
    public static int MAX_DATASETS = 50;

    protected Globals globals;
    protected Dataset[] datasets;
    protected AxisInterface xAxis;
    protected AxisInterface yAxis;
    protected Plotarea plotarea;
    protected Background background;
    protected Legend legend;
    protected DataRepresentation dataRepresentation;
    protected boolean legendVisible;
    protected boolean xAxisVisible = true;
    protected boolean yAxisVisible = true;
    protected int width = 400;
    protected int height = 200;
    /** The graphics of the chart's image while it is drawn. */
    protected transient Graphics canvas;
    protected String name;
    protected Locale locale;
    private transient BufferedImage image;

    public Chart() {
        this(null, Locale.getDefault());
    }

    public Chart(String name) {
        this(name, Locale.getDefault());
    }

    public Chart(Locale locale) {
        this(null, locale);
    }

    public Chart(String name, Locale locale) {
        this.name = name;
        this.locale = locale;
        initChart();
    }

    /** Builds the parts of the chart. */
    protected abstract void initChart();

    protected void initGlobals() {
        globals = new Globals(locale);
        globals.setSize(width, height);
    }

    protected void initDatasets() {
        datasets = new Dataset[MAX_DATASETS];
    }

    protected void initAxes() {
        setXAxis(new Axis(null, true, plotarea));
        setYAxis(new Axis(null, false, plotarea));
    }

    /** Globals, plot area, background, datasets, axes and legend, as most charts have them. */
    protected void initStandardParts() {
        initGlobals();
        plotarea = new Plotarea(globals);
        background = new Background(globals);
        initDatasets();
        initAxes();
        legend = new Legend(datasets, globals);
    }

    public void setXAxis(AxisInterface axis) {
        xAxis = axis;
        ((Axis) axis).attach(datasets, true, plotarea, globals);
        if (dataRepresentation != null) {
            dataRepresentation.setXAxis(axis);
        }
    }

    public void setYAxis(AxisInterface axis) {
        yAxis = axis;
        ((Axis) axis).attach(datasets, false, plotarea, globals);
        if (dataRepresentation != null) {
            dataRepresentation.setYAxis(axis);
        }
    }

    @Override
    public AxisInterface getXAxis() {
        return xAxis;
    }

    @Override
    public AxisInterface getYAxis() {
        return yAxis;
    }

    public Globals getGlobals() {
        return globals;
    }

    public Plotarea getPlotarea() {
        return plotarea;
    }

    public Background getBackground() {
        return background;
    }

    public void setXAxisVisible(boolean visible) {
        xAxisVisible = visible;
    }

    public void setYAxisVisible(boolean visible) {
        yAxisVisible = visible;
    }

    public void resize(int width, int height) {
        this.width = width;
        this.height = height;
        globals.setSize(width, height);
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        resize(width, height);
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        resize(width, height);
    }

    /** The live dataset slots; empty slots are null. */
    public Dataset[] getDatasets() {
        return datasets;
    }

    /** Puts the dataset in the first empty slot, adding a slot when none is left. */
    public void addDataset(Dataset dataset) {
        int slot = Arrays.asList(datasets).indexOf(null);
        if (slot < 0) {
            slot = datasets.length;
            datasets = Arrays.copyOf(datasets, Math.max(MAX_DATASETS, slot + 1));
            datasetsGrew();
        }
        datasets[slot] = dataset;
        dataset.attach(globals, slot);
    }

    /** The slots array was replaced by a larger one: the parts drawing it get the new one. */
    protected void datasetsGrew() {
        ((Axis) xAxis).setDatasets(datasets);
        ((Axis) yAxis).setDatasets(datasets);
        legend = new Legend(datasets, globals);
    }

    /** The first dataset with this name, or null. */
    public Dataset getDataset(String name) {
        for (Dataset dataset : datasets) {
            if (dataset != null && name.equals(dataset.getName())) {
                return dataset;
            }
        }
        return null;
    }

    /** Empties the slot of the first dataset with this name. */
    public void deleteDataset(String name) {
        for (int i = 0; i < datasets.length; i++) {
            if (datasets[i] != null && name.equals(datasets[i].getName())) {
                datasets[i] = null;
                return;
            }
        }
    }

    /** Empties all dataset slots. */
    public void clearAllData() {
        Arrays.fill(datasets, null);
    }

    public void setUseDisplayList(boolean use) {
        globals.setDisplayList(use ? (globals.getDisplayList() != null ? globals.getDisplayList() : new DisplayList()) : null);
    }

    /** Where the last drawing put each reference datum, or null when the display list is not used. */
    public DisplayList getDisplayList() {
        return globals.getDisplayList();
    }

    /** Starts a drawing pass: the display list is emptied and the datasets take the chart's globals. */
    public void drawGraph() {
        startPass();
    }

    /** Draws background, plot area, axes, data and legend. */
    public void drawGraph(Graphics g) {
        if (g == null) {
            return;
        }
        startPass();
        background.draw(g);
        plotarea.draw(g);
        drawAxes(g);
        if (dataRepresentation != null) {
            dataRepresentation.draw(g);
        }
        if (legendVisible) {
            legend.draw(g);
        }
    }

    private void startPass() {
        globals.setSize(width, height);
        if (globals.getDisplayList() != null) {
            globals.getDisplayList().clear();
        }
        for (int i = 0; i < datasets.length; i++) {
            if (datasets[i] != null) {
                datasets[i].attach(globals, i);
            }
        }
    }

    protected void drawAxes(Graphics g) {
        if (xAxisVisible) {
            xAxis.draw(g);
        } else {
            xAxis.scale();
        }
        if (yAxisVisible) {
            yAxis.draw(g);
        } else {
            yAxis.scale();
        }
    }

    /** Draws the chart at the size of the component. */
    public void paint(Component component, Graphics g) {
        if (component.getWidth() > 0 && component.getHeight() > 0
                && (component.getWidth() != width || component.getHeight() != height)) {
            resize(component.getWidth(), component.getHeight());
        }
        paint(g);
    }

    /** Draws the chart at its own size. */
    public void paint(Graphics g) {
        g.drawImage(render(), 0, 0, null);
    }

    /** The chart drawn at its size. */
    public Image getImage() {
        return image != null && image.getWidth() == width && image.getHeight() == height ? image : render();
    }

    private BufferedImage render() {
        if (image == null || image.getWidth() != width || image.getHeight() != height) {
            image = new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB);
        }
        if (canvas != null) {
            canvas.dispose();
        }
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        canvas = g;
        drawGraph(g);
        return image;
    }
}
