package com.melritix.lanet.commons.ui.charts;

public enum SdfDatumType {
	NORMAL, // A regular datum
	/**
	 * Has no case in SdfDatasetNormalizer.createDatum, which throws for it.
	 */
	MARKED,
	ERROR, // An error datum that carries an error message
	PLACEHOLDER // A placeholder datum standing in for missing data
}
