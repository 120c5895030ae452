package com.melritix.lanet.server.viptela.mockServer.models;

import net.jcip.annotations.Immutable;

/**
 * pageInfo of a mocked statistics page, in the shape the connector reads back
 * (ViptelaApiStatisticsPageInfoModel): the scroll id of the next page and whether there is one,
 * next to the queried window and the running and total record counts.
 */
@Immutable
public final class MockPageInfo {

    private final String startTime;
    private final String endTime;
    private final String scrollId;
    private final boolean hasMoreData;
    private final long count;
    private final long totalCount;

    public MockPageInfo(String startTime, String endTime, String scrollId, boolean hasMoreData, long count, long totalCount) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.scrollId = scrollId;
        this.hasMoreData = hasMoreData;
        this.count = count;
        this.totalCount = totalCount;
    }

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getScrollId() {
        return scrollId;
    }

    public boolean getHasMoreData() {
        return hasMoreData;
    }

    public long getCount() {
        return count;
    }

    public long getTotalCount() {
        return totalCount;
    }
}
