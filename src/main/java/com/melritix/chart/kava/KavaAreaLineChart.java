/*
 * Wraps a KavaChart AreaLineChart. addData turns each KavaAreaLineData into a Dataset of Datum
 * points, applies the data's look, adds it to the chart and writes 1 (line) or 0 (area) into the
 * chart's dataAllocation slot for that dataset. The wrapper keeps its own list of added data and a
 * dataset counter beside the chart's datasets; clear resets all three. writeChartImage renders at
 * the stored width and height through an offscreen AWT Frame and saves with ImageIO, taking the
 * format from the file extension.
 */
package com.melritix.chart.kava;

import com.melritix.chart.ChartLook;
import com.melritix.chart.Chartable;
import com.melritix.commons.util.ValidationUtils;
import com.ve.kavachart.chart.AreaLineChart;
import com.ve.kavachart.chart.Chart;
import com.ve.kavachart.chart.Dataset;
import com.ve.kavachart.chart.Datum;

import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class KavaAreaLineChart implements Chartable<AreaLineChart, KavaAreaLineData>
{
    private final AreaLineChart chart;
    /**
     * Defaults to 700 by 100 pixels until setWidth or setHeight is called.
     */
    private int width = 700;
    private int height = 100;
    /**
     * Index of the next dataset's slot in chart.dataAllocation. Only addData and clear change it.
     */
    private int datasetCount = 0;
    /**
     * Holds data in the order it was added; getData returns this list itself.
     */
    private List<KavaAreaLineData> data = new ArrayList<KavaAreaLineData>();

    public KavaAreaLineChart(AreaLineChart chart)
    {
        ValidationUtils.checkNull(chart);
        this.chart = chart;
    }

    @Override
    public void addData(KavaAreaLineData data)
    {
        ValidationUtils.checkNull(data);
        this.data.add(data);
        Dataset dataset = new Dataset();
        String name = data.getName();

        dataset.setName(name);

        // KavaAreaLineData's constructor checked that both lists have the same size, so
        // yValues.get(i) stays in range.
        int size = data.getXValues().size();
        List<Long> xValues = data.getXValues();
        List<Float> yValues = data.getYValues();

        for (int i = 0; i < size; i++)
        {
            // x is read as a timestamp-style long and y as a float; each datum shares the chart's
            // globals.
            Datum datum = new Datum(xValues.get(i).longValue(), yValues.get(i).floatValue(), chart.getGlobals());

            dataset.addDatum(datum);
        }

        if (data.hasLook())
        {
            // The look is applied before the dataset reaches the chart.
            data.getLook().applyLook(dataset);
        }

        // Let the static dataset limit grow when more datasets
        // are added than it currently allows.
        if(datasetCount + 1 >= Chart.MAX_DATASETS)
        {
            Chart.MAX_DATASETS += 1;
        }

        chart.addDataset(dataset);
        // Must run before datasetCount++, because setDatasetType writes the slot at the current
        // count.
        setDatasetType(data.isLineData());
        datasetCount++;
    }

    private void setDatasetType(boolean isLineData)
    {
        // If the chart has no allocation array, the dataset keeps the chart's default draw type.
        if (chart.dataAllocation != null)
        {
            if (isLineData)
            {
                chart.dataAllocation[datasetCount] = 1;
            }
            else
            {
                chart.dataAllocation[datasetCount] = 0;
            }
        }
    }

    @Override
    public void clear()
    {
        chart.clearAllData();
        this.data.clear();
        // The counter restarts at zero so the next dataset's type goes into slot 0.
        datasetCount = 0;
    }

    @Override
    public void removeData(KavaAreaLineData data)
    {
        ValidationUtils.checkNull(data);

        // This will not work if the dataset names are not unique.
        // Currently we do not check that clients keep their
        // dataset names unique, however.
        chart.deleteDataset(data.getName());
        this.data.remove(data);
    }

    @Override
    public void applyChartLook(ChartLook<AreaLineChart> look)
    {
        ValidationUtils.checkNull(look);
        look.applyLook(chart);
    }

    public BufferedImage createChartImage()
    {
        Graphics graphics = null;
        Graphics2D graphics2d = null;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        Frame frame = new Frame();

        try
        {
            // The chart is sized to match the target image before it draws.
            chart.resize(width, height);

            // Necessary to generate the image
            frame.addNotify();

            // Component.createImage returns null until the component is displayable, which is why
            // addNotify runs first.
            Image frameImage = frame.createImage(width, height);
            graphics = frameImage.getGraphics();

            chart.drawGraph(graphics);
            graphics2d = image.createGraphics();
            // Copies the frame's offscreen image into an RGB BufferedImage that ImageIO can
            // encode.
            graphics2d.drawImage(frameImage, 0, 0, null);
        }
        finally
        {
            if (graphics != null) graphics.dispose();
            if (graphics2d != null) graphics2d.dispose();
            // Releases the frame's native peer even if drawing throws.
            if (frame != null) frame.removeNotify();
        }

        return image;
    }

    @Override
    public void setHeight(int height)
    {
        this.height = height;
    }

    @Override
    public int getHeight()
    {
        return height;
    }

    @Override
    public void setWidth(int width)
    {
        this.width = width;
    }

    @Override
    public int getWidth()
    {
        return width;
    }

    /**
     * Writes the given chart as an image to a file.
     * The file must have an image file extension such
     * as .png, or .jpg.
     */
    @Override
    public void writeChartImage(File file)
    {
        try
        {
            String imageType = getFileExtension(file.getName());
            // ImageIO.write returns false when no writer handles the format, for example "xyz".
            if (!ImageIO.write(createChartImage(), imageType, file))
                throw new IllegalArgumentException("No image writer for the file extension: " + imageType);
        }
        catch (IOException e)
        {
            // An IOException is printed and not rethrown, so the caller is not told that the write
            // failed.
            e.printStackTrace();
        }
    }

    private String getFileExtension(String filePath)
    {
        // Only the part after the last dot is the extension
        Pattern pattern = Pattern.compile("[.][^.]*$");
        Matcher matcher = pattern.matcher(filePath);

        // For "chart.v2.png" the match is ".png" and substring(1) gives "png"; a name with no dot,
        // such as "chart", throws.
        if (matcher.find()) return matcher.group().substring(1);
        else
            throw new IllegalArgumentException("The file name must have a file extension: .png, .jpg, .gif, etc");
    }

    @Override
    public List<KavaAreaLineData> getData()
    {
        return data;
    }

}
