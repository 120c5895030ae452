package com.melritix.lanet.commons.ui.charts;

import com.ve.kavachart.chart.Datum;
import com.ve.kavachart.chart.Globals;

import java.awt.Graphics;
import java.awt.Point;

/**
 * A {@link Datum} tagged with an {@link SdfDatumType}
 */
@SuppressWarnings("serial")
public class SdfDatum extends Datum {
	/**
	 * Final, so a datum cannot change type. The normalizer re-creates a datum of the same type
	 * when it moves one.
	 */
	private final SdfDatumType datumType;

	public SdfDatum(double x, double y, boolean setRefPoint, Globals globals, SdfDatumType datumType) {
		super(x, y, setRefPoint, globals);
		this.datumType = datumType;
	}

	public SdfDatum(double x, double y, Globals globals, SdfDatumType datumType) {
		super(x, y, globals);
		this.datumType = datumType;
	}

	public SdfDatum(double x, double y, double y2, int numPoints, Globals globals, SdfDatumType datumType) {
		super(x, y, y2, numPoints, globals);
		this.datumType = datumType;
	}

	/**
	 * The normalizer passes the datum's position in its dataset as the int argument.
	 */
	public SdfDatum(double x, double y, String label, int numPoints, Globals globals, SdfDatumType datumType) {
		super(x, y, label, numPoints, globals);
		this.datumType = datumType;
	}

	/**
	 * Draws the datum marker. This method should be overridden to change the way this datum gets rendered on screen.
	 * 
	 * @param g
	 *            - The Graphics object that will be used to render this datum.
	 * @param pointarr
	 *            - An array containing the datapoints for the datum.
	 * @param basePoint
	 *            - Starting point for a line segment.
	 */
	public void drawMarker(Graphics g, Point[] pointarr, Point basePoint) {
	}

	public SdfDatumType getDatumType() {
		return datumType;
	}
}
