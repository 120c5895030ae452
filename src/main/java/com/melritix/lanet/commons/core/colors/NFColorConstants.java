/*
 * Fixed colors for table rendering states such as blacklisted, aggregate or missing-data rows,
 * each exposed through getColor.
 */
package com.melritix.lanet.commons.core.colors;

import java.awt.Color;

public enum NFColorConstants {
    BLACKLIST(new Color(204, 0, 0)),

    TABLE_BACKGROUND(Color.WHITE),

    TABLE_AGGREGATE(new Color(230, 230, 255)),

    SIMILAR_ROW(new Color(255, 215, 0)),

    MISSING_DATA(new Color(139, 139, 137)),

    /**
     * Alpha 50 of 255 makes this red mostly transparent when painted.
     */
    THRESHOLD_EXCEEDED(new Color(255, 0, 0, 50)),

    MAPPED_ENTRY(new Color(145, 244, 255));

    private final Color color;

    NFColorConstants(Color color) {
        this.color = color;
    }

    public Color getColor() {
        return this.color;
    }
}
