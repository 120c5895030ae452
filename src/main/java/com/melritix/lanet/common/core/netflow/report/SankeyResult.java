/*
 * Holds the data for one Sankey chart: a core table, an optional reference table, the element that
 * links them, the top applications and three flex search strings. All fields are set once in the
 * constructor and read through getters.
 */
package com.melritix.lanet.common.core.netflow.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.resources.AggregationResultsResource;
import com.melritix.lanet.server.rest.resources.InfoElementResource;

import java.util.List;

/**
 * Contains the data necessary to create a sankey graph, represented by 2 {@link AggregationResultsResource}.
 */
public final class SankeyResult {

    private final AggregationResultsResource coreTable;
    /**
     * The only table that may be null, since the constructor does not check referenceData.
     */
    private final AggregationResultsResource referenceTable;
    private final InfoElementResource referenceIdInCoreTable;
    /**
     * Stored as passed, so later changes to the caller's list show through getTopApplications.
     */
    private final List<String> topApplications;
    /**
     * This and the next two search strings must be non-null but may be empty.
     */
    private final String basicAvcFlexSearchString;
    private final String pfrFlexSearchString;
    private final String medianetFlexSearchString;

    public SankeyResult(AggregationResultsResource coreData, AggregationResultsResource referenceData,
            InfoElementResource referenceIdInCoreTable, List<String> topApplications, String basicAvcFlexSearchString,
            String pfrFlexSearchString, String medianetFlexSearchString) {
        // Every argument except referenceData is checked for null before any field is set.
        ValidationUtils.checkNull(referenceIdInCoreTable);
        ValidationUtils.checkNull(coreData);
        ValidationUtils.checkNull(topApplications);
        ValidationUtils.checkNull(basicAvcFlexSearchString);
        ValidationUtils.checkNull(pfrFlexSearchString);
        ValidationUtils.checkNull(medianetFlexSearchString);

        this.coreTable = coreData;
        this.referenceTable = referenceData;
        this.referenceIdInCoreTable = referenceIdInCoreTable;
        this.topApplications = topApplications;
        this.basicAvcFlexSearchString = basicAvcFlexSearchString;
        this.pfrFlexSearchString = pfrFlexSearchString;
        this.medianetFlexSearchString = medianetFlexSearchString;
    }

    public String getBasicAvcFlexSearchString() {
        return basicAvcFlexSearchString;
    }

    public String getPfrFlexSearchString() {
        return pfrFlexSearchString;
    }

    public String getMedianetFlexSearchString() {
        return medianetFlexSearchString;
    }

    public List<String> getTopApplications() {
        return topApplications;
    }

    public AggregationResultsResource getCoreTable() {
        return coreTable;
    }

    /**
     * Represents the reference id in the core table.
     *
     * @return The InfoElementResource that is used as a reference id.
     */
    public InfoElementResource getReferenceIdInCoreTable() {
        return referenceIdInCoreTable;
    }

    /**
     * @return The table containing extra fields for each network reference element, possibly null.
     */
    public AggregationResultsResource getReferenceTable() {
        return referenceTable;
    }

}
