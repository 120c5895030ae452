/*
 * Default colours for NetFlow table rows in four states: normal, blacklisted, aggregated and
 * similar. Each constant stores one colour given at construction, with backgrounds taken from
 * NFColorConstants and text fixed as black or white, and getDefaultColor returns that colour.
 */
package com.melritix.lanet.client.ui.netflow.device;

import com.melritix.lanet.commons.core.colors.NFColorConstants;

import java.awt.Color;

public enum NFTableColorSettings {
    NORMAL_BACKGROUND(NFColorConstants.TABLE_BACKGROUND.getColor()),
    NORMAL_TEXT(Color.BLACK),
    BLACKLISTED_BACKGROUND(NFColorConstants.BLACKLIST.getColor()),
    BLACKLISTED_TEXT(Color.WHITE),
    AGGREGATED_BACKGROUND(NFColorConstants.TABLE_AGGREGATE.getColor()),
    AGGREGATED_TEXT(Color.BLACK),
    SIMILAR_BACKGROUND(NFColorConstants.SIMILAR_ROW.getColor()),
    SIMILAR_TEXT(Color.BLACK);

    private final Color defaultColor;

    private NFTableColorSettings(Color defaultColor) {
        this.defaultColor = defaultColor;
    }

    public Color getDefaultColor() {
        return defaultColor;
    }
}
