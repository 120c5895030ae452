package com.melritix.lanet.commons.analytics;

import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;

import net.jcip.annotations.Immutable;

/**
 * Type and recordset are never null. ReportResult relies on this when it indexes by type and
 * returns recordsets.
 */
@Immutable
public final class ReportResultRecordset {

    private final int id;
    private final ReportResultRecordsetType type;
    private final Recordset recordset;

    /**
     * @param id unique ID of this table of results
     * @param type type of the underlying records. Used for indexing
     * @param recordset the actual records
     */
    public ReportResultRecordset(final int id, final ReportResultRecordsetType type, final Recordset recordset) {
        // The id is not validated here. Uniqueness is enforced only when recordsets are combined
        // in a ReportResult.
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(recordset);

        this.id = id;
        this.type = type;
        this.recordset = recordset;
    }

    public int getId() {
        return id;
    }

    public ReportResultRecordsetType getType() {
        return type;
    }

    public Recordset getRecordset() {
        return recordset;
    }
}
