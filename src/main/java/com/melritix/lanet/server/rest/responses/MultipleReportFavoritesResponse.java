/*
 * Immutable JSON wrapper for a list of report favorite responses, created by Jackson from a
 * "reportFavorites" array.
 */
package com.melritix.lanet.server.rest.responses;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.melritix.commons.collection.CollectionUtils;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class MultipleReportFavoritesResponse extends MetadataWrappedResponse {

    private final List<ReportFavoriteResponse> reportFavorites;

    @JsonCreator
    public MultipleReportFavoritesResponse(@JsonProperty("reportFavorites") final List<ReportFavoriteResponse> reportFavorites) {
        // Non-null input is copied into a snapshot that rejects null elements; a null list takes
        // CollectionUtils.emptyImmutableList() instead of Guava's ImmutableList.of(), which the
        // sibling wrappers use.
        this.reportFavorites = reportFavorites != null ? ImmutableList.copyOf(reportFavorites) : CollectionUtils.emptyImmutableList();
    }

    public List<ReportFavoriteResponse> getReportFavorites() {
        return reportFavorites;
    }

}
