package com.melritix.epic.impl.v3;

import com.melritix.epic.EpicQueryTracer;

import java.io.File;
import java.util.List;

/**
 * Read-side view of one unit index: data file, handler and compression ids, unit options, time
 * bounds and band lookups.
 */
interface UnitIndex<N, B, M> {
    // data file
    File getDataFile();

    // data handler
    int getDataHandlerId();
    /**
     * Applies to the whole unit. Band segments carry their own data handler id.
     */
    int getCompressionTypeId();

    // unit info
    UnitOptions getUnitOptions();
    long getStartTimeMillis();
    long getEndTimeMillis();

    // band
    List<BandIdentity<B>> getBandIdentities();

    /**
     * Get the band unit index with a given identity.
     *
     * @param bandIdentity  band identity
     * @param queryTracer   query tracer
     * @return band unit index; or null if the band unit index with the given identity does not exist
     */
    BandUnitIndex<N, B, M> getBandUnitIndex(BandIdentity<B> bandIdentity, EpicQueryTracer queryTracer);
}
