/*
 * Represents a chart point tagged as SdfDatumType.PLACEHOLDER, drawn as a marker filled with the
 * missing-data color. Unlike ErrorDatum, it draws no line to the base point.
 */
package com.melritix.lanet.commons.ui.charts;

import com.melritix.lanet.commons.core.colors.NFColorConstants;
import com.ve.kavachart.chart.Gc;
import com.ve.kavachart.chart.Globals;

import java.awt.Graphics;
import java.awt.Point;

/** A placeholder datum, rendered with the missing-data fill color. */
@SuppressWarnings("serial")
public class MissingDatum extends SdfDatum {
	/**
	 * The id argument is passed on as the Datum label.
	 */
	public MissingDatum(double x, double y, String id, int index, Globals globals) {
		super(x, y, id, index, globals, SdfDatumType.PLACEHOLDER);
	}

    @Override
    public void drawMarker(final Graphics g, final Point[] pointarr, final Point basePoint) {
        Gc gc = this.getGc();
        gc.setMarkerStyle(3);
        gc.setMarkerSize(11);
        gc.setFillColor(NFColorConstants.MISSING_DATA.getColor());
        gc.drawPolymarker(g, pointarr);
    }
}
