/*
 * Wraps a list of saved report groups in a metadata-carrying response; the list is created once
 * and only ever refilled by copying, never replaced.
 */
package com.melritix.lanet.server.rest.responses.reporting.saved;

import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import java.util.ArrayList;
import java.util.List;

public class MultipleSavedReportGroupsResponse  extends MetadataWrappedResponse {
    private final List<SavedReportGroupResponse> scheduleGroups = new ArrayList<>();

    public MultipleSavedReportGroupsResponse(List<SavedReportGroupResponse> groups) {
        scheduleGroups.addAll(groups);
    }

    /**
     * Returns the live internal list, so a caller's edits change this response.
     */
    public List<SavedReportGroupResponse> getGroups() {
        return scheduleGroups;
    }

    public void setGroups(List<SavedReportGroupResponse> groups) {
        this.scheduleGroups.clear();
        this.scheduleGroups.addAll(groups);
    }
}
