/*
 * Describes one legend entry of a QoS interface chart: name, average and peak as ready-made
 * strings plus a colour, all fixed at construction, and a colour file name that can be set later.
 */
package com.melritix.lanet.reporting.model.qos;

import com.melritix.commons.util.ValidationUtils;

import java.awt.Color;

public class QosInterfaceLegendRow {

    private final String name;
    private final String average;
    private final String peak;
    /**
     * Starts empty, so getColorFile returns "" until setColorFile is called; the setter checks its
     * argument with ValidationUtils.checkNull before replacing it.
     */
    private String colorFile = "";
    private final java.awt.Color color;

    public QosInterfaceLegendRow(String name, String average, String peak, Color color) {

        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(average);
        ValidationUtils.checkNull(peak);
        ValidationUtils.checkNull(color);

        this.name = name;
        this.average = average;
        this.peak = peak;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public String getAverage() {
        return average;
    }

    public String getPeak() {
        return peak;
    }

    public void setColorFile(String colorFile) {
        ValidationUtils.checkNull(colorFile);
        this.colorFile = colorFile;
    }

    public String getColorFile() {
        return colorFile;
    }

    public java.awt.Color getColor() {
        return color;
    }
}
