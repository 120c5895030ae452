package com.melritix.lanet.commons.analytics;

import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.collection.ImmutableMapBuilder;
import com.melritix.commons.recordset.Recordset;
import com.melritix.commons.util.ValidationUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * A ReportResult is a container for a set of {@link ReportResultRecordset}, indexed both by their id and by their
 * {@link ReportResultRecordsetType}.
 * <p>
 *     Each id and each type appears at most once, and a {@link ReportResultRecordsetType#TABLE} result is always present.
 * </p>
 */
public final class ReportResult {

    /**
     * Both maps hold the same recordset objects. Ids and types are each unique, so the two maps
     * always have the same size.
     */
    private final ImmutableMap<Integer, ReportResultRecordset> idToResultRecordsets;
    private final ImmutableMap<ReportResultRecordsetType, ReportResultRecordset> typeToResultRecordsets;

    /**
     * Private constructor to force user to use the static factories.
     * Also doing proper sanity checks prior storing anything..
     */
    private ReportResult(final Collection<ReportResultRecordset> resultRecordsets) {
        // An empty collection is rejected before any map is built. Null is checked earlier by the
        // static factories.
        ValidationUtils.checkEmptyCollection(resultRecordsets);

        final ImmutableMapBuilder<Integer, ReportResultRecordset> idMapBuilder = new ImmutableMapBuilder<>();
        final ImmutableMapBuilder<ReportResultRecordsetType, ReportResultRecordset> typeMapBuilder = new ImmutableMapBuilder<>();

        for (final ReportResultRecordset resultRecordset : resultRecordsets) {
            // A non-null previous value means two recordsets share an id, and construction stops
            // at the first such duplicate. The id is checked before the type, so a recordset that
            // repeats both is reported by its id.
            final ReportResultRecordset previousIdIndexedResult = idMapBuilder.put(resultRecordset.getId(), resultRecordset);
            if(previousIdIndexedResult != null) {
                throw new IllegalArgumentException("Duplicate result exists for the same table id " + resultRecordset.getId());
            }
            final ReportResultRecordset previousTypeIndexedResult = typeMapBuilder.put(resultRecordset.getType(), resultRecordset);
            if(previousTypeIndexedResult != null) {
                throw new IllegalArgumentException("Duplicate result exists for the same table type " + resultRecordset.getType());
            }
        }

        // This runs after the loop, so duplicates are reported before a missing TABLE. Without
        // this check, getTableRecordset could return null.
        if(!typeMapBuilder.containsKey(ReportResultRecordsetType.TABLE)) {
            throw new IllegalArgumentException("Recordsets are missing the TABLE result");
        }

        // Both maps are frozen only after every check has passed, so rejected input never yields
        // an instance.
        idToResultRecordsets = idMapBuilder.freeze();
        typeToResultRecordsets = typeMapBuilder.freeze();
    }

    /**
     * Create a new ReportResult where the inlined {@link ReportResultRecordset} is the only non-empty result.
     */
    public static ReportResult newTableOnlyResult(final Recordset recordset) {
        ValidationUtils.checkNull(recordset);

        final List<ReportResultRecordset> singleRecordset =
                Collections.singletonList(new ReportResultRecordset(1, ReportResultRecordsetType.TABLE, recordset));
        return new ReportResult(singleRecordset);
    }

    /**
     * Creates a new ReportResult with a collection of resultRecordsets.
     * Cannot be null or empty and must at least contain the {@link ReportResultRecordsetType#TABLE} type.
     */
    public static ReportResult newResult(final Collection<ReportResultRecordset> resultRecordsets) {
        ValidationUtils.checkNull(resultRecordsets);

        return new ReportResult(resultRecordsets);
    }

    public Recordset getTableRecordset() {
        final ReportResultRecordset resultRecordset = typeToResultRecordsets.get(ReportResultRecordsetType.TABLE);
        // The constructor requires a TABLE entry and ReportResultRecordset rejects a null
        // recordset, so the null branch is never taken for this type.
        return resultRecordset != null ? resultRecordset.getRecordset() : null;
    }

    public Recordset getTimeSeriesRecordset() {
        // TIME_SERIES is optional, so this returns null when the result has no time series.
        final ReportResultRecordset resultRecordset = typeToResultRecordsets.get(ReportResultRecordsetType.TIME_SERIES);
        return resultRecordset != null ? resultRecordset.getRecordset() : null;
    }

    /**
     * Return the result table associated with the provided table id or null if the table id is unknown.
     */
    public ReportResultRecordset getResultRecordset(final int tableId) {
        ValidationUtils.checkNull(tableId);

        // The int is boxed to an Integer key. An unknown id returns null rather than throwing.
        return idToResultRecordsets.get(tableId);
    }

    /**
     * Return the unmodifiable collection of enclosed ReportResultRecordset results.
     */
    public Collection<ReportResultRecordset> getResultRecordsets() {
        return idToResultRecordsets.values();
    }
}
