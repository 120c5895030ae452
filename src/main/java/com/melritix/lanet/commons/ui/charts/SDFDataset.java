/*
 * Extends the charting library's Dataset with a string id kept apart from its name, so the dataset
 * can be looked up by that id. Each constructor hands its data arguments unchanged to the matching
 * Dataset constructor and then stores the id, which setID can change later.
 */
package com.melritix.lanet.commons.ui.charts;

import com.ve.kavachart.chart.Dataset;
import com.ve.kavachart.chart.Globals;

/**
 * A {@link Dataset} that can be identified by a string
 */
@SuppressWarnings("serial")
public class SDFDataset extends Dataset {
	private String id;

	/**
	 * This is the only constructor that leaves the Dataset's name and data to the default
	 * constructor. SdfDatasetNormalizer creates datasets this way and then sets the name to the
	 * same string as the id.
	 */
	public SDFDataset(String id) {
		this.id = id;
	}

	public SDFDataset(String name, double[] yarr, boolean setRefPoint, Globals globals, String id) {
		super(name, yarr, setRefPoint, globals);
		this.id = id;
	}

	public SDFDataset(String name, double[] xarr, double[] yarr, double[] y2arr, double[] y3arr, int numPoints,
			Globals globals, String id) {
		super(name, xarr, yarr, y2arr, y3arr, numPoints, globals);
		this.id = id;
	}

	public SDFDataset(String name, double[] xarr, double[] yarr, double[] y2arr, int numPoints, Globals globals,
			String id) {
		super(name, xarr, yarr, y2arr, numPoints, globals);
		this.id = id;
	}

	public SDFDataset(String name, double[] xarr, double[] yarr, double[] y2arr, String[] labels, int numPoints,
			Globals globals, String id) {
		super(name, xarr, yarr, y2arr, labels, numPoints, globals);
		this.id = id;
	}

	public SDFDataset(String name, double[] xarr, double[] yarr, Globals globals, String id) {
		super(name, xarr, yarr, globals);
		this.id = id;
	}

	public SDFDataset(String name, double[] xarr, double[] yarr, int numPoints, Globals globals, String id) {
		super(name, xarr, yarr, numPoints, globals);
		this.id = id;
	}

	public SDFDataset(String name, double[] xarr, double[] yarr, String[] labels, int numPoints, Globals globals,
			String id) {
		super(name, xarr, yarr, labels, numPoints, globals);
		this.id = id;
	}

	public SDFDataset(String name, double[] yarr, int numPoints, Globals globals, String id) {
		super(name, yarr, numPoints, globals);
		this.id = id;
	}

	public SDFDataset(String name, double[] yarr, String[] labels, boolean setRefPoint, Globals globals, String id) {
		super(name, yarr, labels, setRefPoint, globals);
		this.id = id;
	}

	public SDFDataset(String name, double[] yarr, String[] labels, int numPoints, Globals globals, String id) {
		super(name, yarr, labels, numPoints, globals);
		this.id = id;
	}

	public String getID() {
		return id;
	}

	/**
	 * This only replaces the field. Maps that already hold this dataset under the old id, such as
	 * the normalizer's map keyed by id and its DatumIdentifier entries, keep using the old id.
	 */
	public void setID(String id) {
		this.id = id;
	}
}
