/*
 * Represents a chart point tagged as SdfDatumType.ERROR, drawn as a red marker with a light gray
 * line to a base point. It also carries an optional error message.
 */
package com.melritix.lanet.commons.ui.charts;

import com.ve.kavachart.chart.Gc;
import com.ve.kavachart.chart.Globals;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;

@SuppressWarnings("serial")
public class ErrorDatum extends SdfDatum {

	private String errorMsg = null;

	public ErrorDatum(final double xValue, final double yValue, final Globals globals, final String errorMsg) {
		super(xValue, yValue, globals, SdfDatumType.ERROR);
		setErrorMsg(errorMsg);
	}

	/**
	 * This constructor sets no error message, so getErrorMsg returns null unless setErrorMsg is
	 * called later.
	 */
	public ErrorDatum(final double xValue, final double yValue, final double y2Value, final int setNumber, final Globals globals) {
		super(xValue, yValue, y2Value, setNumber, globals, SdfDatumType.ERROR);
	}

	public ErrorDatum(final double x, final double y, final String label, final int labelIndex, final Globals globals) {
		super(x, y, label, labelIndex, globals, SdfDatumType.ERROR);
		// The label is stored as the error message too, so both hold the same string.
		setErrorMsg(label);
	}

	@Override
	public void drawMarker(final Graphics g, final Point[] pointarr, final Point basePoint) {
	    Gc gc = this.getGc();
        gc.setMarkerStyle(3);
        gc.setMarkerSize(11);
        gc.setFillColor(Color.RED);
        gc.drawPolymarker(g, pointarr);

        // Draws a line from the marker to the base point.
        gc.setLineWidth(1);
        gc.setLineColor(new Color(210,210,210));
        // This reads pointarr[0], so the array must hold at least one point. The line is drawn
        // after the marker, so it paints over it.
        gc.drawLine(g, pointarr[0], basePoint);
	}

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

}
