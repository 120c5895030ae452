/*
 * Keys naming bar controls, used by NFBar to look up actions and toggle report controls.
 */
package com.melritix.lanet.client.ui.bar;

public enum NFBarComponents {
    ENABLE, PAUSE, DISPLAY_FILTER, DISPLAY_FILTER_COMBO, COLOR_MAPPING, COLOR_MAPPING_COMBO, END_POINT_COMBO, PLAYBACK, REPORT, DISSEMINATION, AGGREGATION, TIME_SERIES, POLLING_LABEL, HELP, CHART_TYPE, FILL_CHART, TECHNOLOGY_TYPE_COMBO
}
