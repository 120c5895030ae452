package com.melritix.lanet.commons.ui.charts;

import com.ve.kavachart.chart.Datum;

/**
 * Identifies a Datum within an SDFDataset by the dataset's id, to allow keeping track of the SDF Dataset Datum
 * objects to update.
 *
 */
public class DatumIdentifier {
    private final String id;
    private final Datum datum;

    /**
     * Entry of the normalizer's x index: the owning dataset's id and the exact Datum object stored
     * in that dataset.
     */
    public DatumIdentifier(String id, Datum datum) {
        this.id = id;
        this.datum = datum;
    }

    public Datum getDatum() {
        return datum;
    }

    public String getId() {
        return id;
    }
}
