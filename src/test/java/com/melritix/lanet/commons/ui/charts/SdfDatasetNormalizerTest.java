package com.melritix.lanet.commons.ui.charts;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ve.kavachart.chart.Datum;

import org.junit.jupiter.api.Test;

class SdfDatasetNormalizerTest {

    /**
     * A removed dataset leaves nothing behind: a new dataset under the same id takes a point at an
     * x the old one had, and other datasets get no point at an x only it had.
     */
    @Test
    void aRemovedDatasetLeavesNoXValuesBehind() {
        SdfDatasetNormalizer normalizer = new SdfDatasetNormalizer();
        normalizer.updateDataset("A", 10, 1f);
        normalizer.updateDataset("B", 10, 1f);
        normalizer.updateDataset("B", 20, 2f);
        normalizer.removeDataset("B");

        normalizer.updateDataset("B", 10, 5f);
        normalizer.insertMissingData();

        assertEquals(1, normalizer.getDataset("A").getData().size());
        assertEquals(1, normalizer.getDataset("B").getData().size());
        assertEquals(5.0, ((Datum) normalizer.getDataset("B").getData().get(0)).getY());
    }
}
