/*
 * Stores a report row's cell strings along with its legend color, turned once at construction into
 * a "#rrggbb" string.
 */
package com.melritix.lanet.client.ui.netflow.reporting.data;

import com.melritix.commons.util.ValidationUtils;

import java.awt.Color;
import java.util.List;

/**
 * Holds the data of a row on the report results as well as its legend color.
 */
public class NFReportDataRow {

    private final String hexLegendColor;
    private final List<String> cells;

    public NFReportDataRow(Color legendColor, List<String> cells) {
        ValidationUtils.checkNull(cells);
        this.cells = cells;

        // A null legend color falls back to white instead of failing.
        if (legendColor == null) {
            hexLegendColor = "#FFFFFF"; //white

        } else {
            String red = getHexColorComponent(legendColor.getRed());
            String green = getHexColorComponent(legendColor.getGreen());
            String blue = getHexColorComponent(legendColor.getBlue());
            this.hexLegendColor = "#" + red + green + blue;
        }
    }

    /**
     * Turns a 0–255 color component into two lowercase hex digits by padding single digits: 10
     * gives "a", which becomes "0a", so Color(255, 10, 0) becomes "#ff0a00".
     */
    private String getHexColorComponent(int rgbValue) {
        String hexValue = Integer.toHexString(rgbValue);
        if (hexValue.length() == 1) {
            hexValue = "0" + hexValue;
        }
        return hexValue;
    }

    public List<String> getCells() {
        return cells;
    }

    public String getHexLegendColor() {
        return hexLegendColor;
    }

}
