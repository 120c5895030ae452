/*
 * Turns delimiter-separated text into an HTML tooltip that fits on the screen. The parts are
 * rejoined with "; " on lines no wider than the screen width minus 100 pixels, and lines are
 * joined with ";<BR\>". Lines stop being added once one more line would pass the screen height
 * minus 100.
 */
package com.melritix.lanet.client.ui.alerts;

import com.melritix.commons.util.ValidationUtils;

import java.awt.FontMetrics;
import java.awt.GraphicsConfiguration;
import java.awt.Rectangle;
import java.util.regex.Pattern;

public class AlertUiUtils {

    private AlertUiUtils() {
    }

    public static String getHtmlTextSizedToScreen(String plainText, String delimiter, FontMetrics fontMetrics, GraphicsConfiguration gc) {
        ValidationUtils.checkNull(plainText);
        ValidationUtils.checkEmptyString(delimiter);
        ValidationUtils.checkNull(fontMetrics);
        ValidationUtils.checkNull(gc);

        Rectangle screenBounds = gc.getBounds();
        int screenWidth = screenBounds.width - 100;
        int screenHeight = screenBounds.height - 100;

        String[] parts = plainText.split(Pattern.quote(delimiter));
        StringBuilder tooltip = new StringBuilder("<HTML>");
        StringBuilder tooltipLine = new StringBuilder();
        int lineCount = 0;
        int lineHeight = fontMetrics.getHeight();

        for (String part : parts) {
            // The width test includes the "; " joiner even when the line is empty, so a line wraps
            // slightly early rather than late.
            if (fontMetrics.stringWidth(tooltipLine.toString() + "; " + part) > screenWidth) {
                lineCount++;
                // A length of 6 means only the opening tag has been written, so the first line
                // gets no leading break.
                if (tooltip.length() == 6) { //string length of <html>
                    tooltip.append(tooltipLine);
                } else {
                    tooltip.append(";<BR\\>").append(tooltipLine);
                }
                tooltipLine = new StringBuilder();
                // For example, with a 16-pixel line height and 980 usable pixels, the loop stops
                // when lineCount reaches 61, because 62 × 16 = 992 > 980. The part being processed
                // at that moment is then dropped.
                if (((lineCount + 1) * lineHeight) > screenHeight) {
                    break;
                }
            }
            if (tooltipLine.length() > 0) {
                tooltipLine.append("; ");
            }
            tooltipLine.append(part);
        }
        // Flushes the last partly filled line, which the loop itself never appends.
        if (tooltipLine.length() > 0) {
            if (tooltip.length() == 6) { //string length of <html>
                tooltip.append(tooltipLine);
            } else {
                tooltip.append(";<BR\\>").append(tooltipLine);
            }
        }
        tooltip.append("</HTML>");

        return tooltip.toString();
    }
}
