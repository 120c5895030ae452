package com.melritix.lanet.client.ui.ipsla.reporting.data;

import com.melritix.commons.util.ValidationUtils;

import java.awt.Color;
import java.util.List;

/**
 * Data row for IPSLA report panel.
 */
public class IpslaReportDataRow {

    /**
     * Holds "#rrggbb" with lowercase hex digits, e.g. Color(255, 8, 0) gives "#ff0800".
     */
    private final String hexLegendColor;
    private final List<String> cells;

    /**
     * Constructs a IpslaReportDataRow.
     * 
     * @param legendColor
     *            the legend color
     * @param cells
     *            the cell values
     */
    public IpslaReportDataRow(Color legendColor, List<String> cells) {
        ValidationUtils.checkNull(cells);
        // The list is kept by reference, not copied.
        this.cells = cells;

        // With no legend color the row uses white, written in uppercase unlike computed values.
        if (legendColor == null) {
            hexLegendColor = "#FFFFFF";
        } else {
            String red = getHexColorComponent(legendColor.getRed());
            String green = getHexColorComponent(legendColor.getGreen());
            String blue = getHexColorComponent(legendColor.getBlue());
            hexLegendColor = "#" + red + green + blue;
        }
    }

    /**
     * Convert a rgb component to hexadecimal color string form.
     * 
     * @param rgbValue
     *            the color to convert
     * @return The hexadecimal string form
     */
    private String getHexColorComponent(int rgbValue) {
        String hexValue = Integer.toHexString(rgbValue);
        // toHexString drops leading zeros, so values 0 to 15 get one added: 8 becomes "08".
        if (hexValue.length() == 1) {
            hexValue = "0" + hexValue;
        }
        return hexValue;
    }

    /**
     * Get the cell values for this data row.
     * 
     * @return the cell values for this data row
     */
    public List<String> getCells() {
        return cells;
    }

    /**
     * Get the legend color.
     * 
     * @return the legend color
     */
    public String getHexLegendColor() {
        return hexLegendColor;
    }
}
