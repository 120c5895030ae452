/*
 * Mutable holder for schedule group responses whose list object is created once and afterwards
 * only refilled, so its identity never changes.
 */
package com.melritix.lanet.server.rest.responses;

import java.util.ArrayList;
import java.util.List;

/**
 * PoJo to serve as the response object for the Rest schedule groups call.
 */
public class MultipleScheduleGroupsResponse extends MetadataWrappedResponse {

    private List<ScheduleGroupResponse> scheduleGroups = new ArrayList<>();

    public MultipleScheduleGroupsResponse() {
    }

    public MultipleScheduleGroupsResponse(List<ScheduleGroupResponse> groups) {
        scheduleGroups.addAll(groups);
    }

    public List<ScheduleGroupResponse> getGroups() {
        return scheduleGroups;
    }

    public void setGroups(List<ScheduleGroupResponse> groups) {
        // Clearing and refilling the same list means a list obtained earlier from getGroups()
        // shows the new groups as well.
        scheduleGroups.clear();
        scheduleGroups.addAll(groups);
    }

}
