/*
 * Mutable response for a Sankey result, bundling the request metadata, sub-time ranges, referenced
 * table data, the list of available application names and three flex search strings. The
 * constructor stores every argument as given, with no null checks and no copy of the list. Each
 * field has a matching getter and setter.
 */
package com.melritix.lanet.server.rest.responses;

import com.melritix.lanet.server.rest.responses.reporting.ReferencedTableData;

import java.util.List;

public class SankeyResultResponse extends MetadataWrappedResponse {
    private SankeyMetadataResponse metadata;
    /**
     * These three search strings are independent values, each set and read on its own; none is
     * derived from another here.
     */
    private String flexSearchString;
    private String pfrFlexSearchString;
    private String medianetFlexSearchString;

    /**
     * The list is held by reference, so changes made to the caller's list after construction show
     * up in this response.
     */
    private List<String> availableApplications;

    private SubTimeRangesResponse subTimeRanges;

    /**
     * The table data is kept as given; this class neither inspects nor validates it.
     */
    private ReferencedTableData data;

    public SankeyResultResponse(SankeyMetadataResponse metadata,
                                SubTimeRangesResponse subTimeRanges,
                                ReferencedTableData data,
                                List<String> availableApplications,
                                String flexSearchString,
                                String pfrFlexSearchString,
                                String medianetFlexSearchString) {
        this.metadata = metadata;
        this.flexSearchString = flexSearchString;
        this.subTimeRanges = subTimeRanges;
        this.data = data;
        this.availableApplications = availableApplications;
        this.flexSearchString = flexSearchString;
        this.pfrFlexSearchString = pfrFlexSearchString;
        this.medianetFlexSearchString = medianetFlexSearchString;
    }

    public SubTimeRangesResponse getSubTimeRanges() {
        return subTimeRanges;
    }

    public List<String> getAvailableApplications() {
        return availableApplications;
    }

    /**
     * Replaces the list reference, again without copying the list.
     */
    public void setAvailableApplications(List<String> availableApplications) {
        this.availableApplications = availableApplications;
    }

    public void setSubTimeRanges(SubTimeRangesResponse subTimeRanges) {
        this.subTimeRanges = subTimeRanges;
    }

    public String getFlexSearchString() {
        return flexSearchString;
    }

    public void setFlexSearchString(String flexSearchString) {
        this.flexSearchString = flexSearchString;
    }

    public String getPfrFlexSearchString() {
        return pfrFlexSearchString;
    }

    public void setPfrFlexSearchString(String pfrFlexSearchString) {
        this.pfrFlexSearchString = pfrFlexSearchString;
    }

    public String getMedianetFlexSearchString() {
        return medianetFlexSearchString;
    }

    public void setMedianetFlexSearchString(String medianetFlexSearchString) {
        this.medianetFlexSearchString = medianetFlexSearchString;
    }

    public SankeyMetadataResponse getMetadata() {
        return metadata;
    }

    public void setMetadata(SankeyMetadataResponse metadata) {
        this.metadata = metadata;
    }

    public ReferencedTableData getData() {
        return data;
    }

    public void setData(ReferencedTableData data) {
        this.data = data;
    }

}
