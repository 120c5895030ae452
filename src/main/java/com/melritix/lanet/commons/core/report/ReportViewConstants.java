/*
 * Shared static values for drawing report views: fonts, chart colors and a ten-color palette, line
 * strokes, number and date formats, action labels and window sizes. The private constructor keeps
 * the class from being instantiated, and the static block finishes setting up DECIMAL_FORMAT when
 * the class loads. The format objects are single shared instances, and Java documents
 * SimpleDateFormat and DecimalFormat as unsynchronized, so use across threads needs outside
 * locking or a clone.
 */
package com.melritix.lanet.commons.core.report;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Stroke;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class ReportViewConstants {

    // Font name
    public static final String FONT_NAME = "Verdana";

    // Fonts for chart and group controls
    public static final Font HEADER_FONT = new Font(FONT_NAME, Font.BOLD, 26);
    public static final Font SELECTED_TIME_LABEL_FONT = new Font(FONT_NAME, Font.BOLD, 14);
    /**
     * Unlike the other fonts here, this one uses the logical SansSerif family instead of
     * FONT_NAME.
     */
    public static final Font TIME_LABEL_FONT = new Font("SansSerif", Font.PLAIN, 14);
    public static final Font FLOW_COUNT_FONT = new Font(FONT_NAME, Font.PLAIN, 14);

    public static final Font BASE_FILTER_FONT = new Font(FONT_NAME, Font.PLAIN, 14);

    // Fonts for table rows
    public static final Font TABLE_FONT = new Font(FONT_NAME, Font.PLAIN, 11);
    /**
     * Same family, style and size as TABLE_FONT.
     */
    public static final Font DEFAULT_REPORT_FONT = new Font(FONT_NAME, Font.PLAIN, 11);

    public static final Font FILTER_LABEL_FONT = new Font(FONT_NAME, Font.PLAIN, 12);

    // General background color
    public static final Color BACKGROUND_COLOR = Color.WHITE;

    // Colors for chart elements
    public static final Color AREA_CHART_COLOR = new Color(187, 215, 253);
    public static final Color AREA_CHART_OUTLINE_COLOR = new Color(39, 129, 250);
    public static final Color AREA_CHART_OUTLINE_COLOR_SD = new Color(250, 129, 250);
    public static final Color AREA_CHART_OUTLINE_COLOR_DS = new Color(39, 250, 200);


    // Scrolling increment for scroll panes
    public static final int VERTICAL_SCROLL_INCREMENT = 16;


    public static final int DEVICE_COMBO_WIDTH = 300;

    public static final Font THRESHOLD_COMPONENT_FONT = new Font(FONT_NAME, Font.BOLD, 14);
    public static final Font THRESHOLD_TITLE_FONT = new Font(FONT_NAME, Font.BOLD, 12);
    public static final Font THRESHOLD_ITEM_FONT = new Font(FONT_NAME, Font.PLAIN, 12);

    // Fonts for chart labels

    public static final Font CHART_LABEL_FONT = new Font(FONT_NAME, Font.BOLD, 16);

    public static final Font CHART_SMALL_LABEL_FONT = new Font(FONT_NAME, Font.PLAIN, 11);

    public static final String CHART_NO_DATA_MESSAGE = "There is no data to display";
    public static final Font CHART_NO_DATA_FONT = new Font(FONT_NAME, Font.PLAIN, 12);


    public static final Stroke CHART_LINE_STROKE = new BasicStroke(2.0f);

    /**
     * Two units wide with a repeating dash pattern of 6 on, 3 off, 2 on, 3 off, a 14-unit cycle
     * starting at phase 0. The join is bevel, not miter, so the zero miter limit is allowed.
     */
    public static final Stroke CHART_LINE_STROKE_DASHED =
            new BasicStroke(2.0f, BasicStroke.CAP_BUTT,
                    BasicStroke.JOIN_BEVEL, 0.0f,
                    new float[]{6, 3, 2, 3}, 0.0f);

    // Number formats for chart labels

    public static final NumberFormat WHOLE_NUMBER_FORMAT = new DecimalFormat("#,###");
    /**
     * Always shows two decimals and groups thousands, so 1234.5 prints as 1,234.50, with separator
     * symbols from the default locale.
     */
    public static final NumberFormat FLOAT_FORMAT = new DecimalFormat("#,##0.00");


    public static String SAVE_ACTION = "Save";
    public static String SAVE_AS_ACTION = "Save As";
    public static String RESET_ZOOM = "Reset Zoom";

    public static String SHOW_TS_REPORT = "Show Time Series Report";


    public static final Color COLOR_1 = new Color(0, 255, 255);
    public static final Color COLOR_2 = new Color(204, 0, 51);
    public static final Color COLOR_3 = new Color(255, 153, 0);
    public static final Color COLOR_4 = new Color(141, 77, 9);
    public static final Color COLOR_5 = new Color(51, 51, 255);
    public static final Color COLOR_6 = new Color(153, 153, 0);
    public static final Color COLOR_7 = new Color(153, 153, 255);
    public static final Color COLOR_8 = new Color(120, 72, 178);
    public static final Color COLOR_9 = new Color(51, 255, 51);
    public static final Color COLOR_10 = new Color(255, 102, 255);

    /**
     * Ten entries in the order COLOR_1 to COLOR_10, so valid indexes run from 0 to 9. The array
     * itself is mutable, and writing into it changes the palette for every user.
     */
    public static final Color[] COLORS = {COLOR_1, COLOR_2, COLOR_3, COLOR_4, COLOR_5,
            COLOR_6, COLOR_7, COLOR_8, COLOR_9, COLOR_10
    };

    // Format for a date
    public static final String HEADER_DATE_FORMAT = "MM/dd/yy";

    // Format for a time
    public static final String HEADER_TIME_FORMAT = "hh:mm:ss a";

    // Format for a date and time
    public static final SimpleDateFormat HEADER_DATE_TIME_FORMAT = new SimpleDateFormat(HEADER_DATE_FORMAT + ", " + HEADER_TIME_FORMAT);

    /**
     * Abbreviated month name, day without zero padding, and a twelve-hour clock with an AM/PM
     * marker.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d, hh:mm a");

    /**
     * Year, then month and day without zero padding, separated by slashes.
     */
    public static final SimpleDateFormat SERVER_REPORT_DATE_FORMAT = new SimpleDateFormat("yyyy/M/d");

    // The number format for floating-point values
    public static final DecimalFormat DECIMAL_FORMAT = (DecimalFormat) DecimalFormat.getInstance();

    static {
        // Setting both limits to 2 fixes output at exactly two decimals, so 3 prints as 3.00.
        // Grouping and separator symbols come from the default locale through getInstance.
        DECIMAL_FORMAT.setMaximumFractionDigits(2);
        DECIMAL_FORMAT.setMinimumFractionDigits(2);
    }

    // Various window size defaults
    public static final int DEFAULT_WINDOW_WIDTH = 1280;
    /**
     * Default opening size. The minimums below let a window shrink to 500 by 200.
     */
    public static final int DEFAULT_WINDOW_HEIGHT = 720;


    public static final int MIN_WINDOW_WIDTH = 500;
    public static final int MIN_WINDOW_HEIGHT = 200;

    // Prevents class from being instantiated
    private ReportViewConstants() {
    }
}
