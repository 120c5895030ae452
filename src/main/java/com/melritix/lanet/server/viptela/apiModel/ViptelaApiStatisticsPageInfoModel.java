package com.melritix.lanet.server.viptela.apiModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Paging cursor of the vManage statistics endpoints (pageInfo of
 * /dataservice/data/device/statistics/...). The next page is requested with the scrollId alone
 * while hasMoreData is true.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViptelaApiStatisticsPageInfoModel {

    private String scrollId;
    /**
     * A missing key reads as false, so a response without it is taken as the last page.
     */
    private boolean hasMoreData;

    public String getScrollId() {
        return scrollId;
    }

    public void setScrollId(String scrollId) {
        this.scrollId = scrollId;
    }

    public boolean getHasMoreData() {
        return hasMoreData;
    }

    public void setHasMoreData(boolean hasMoreData) {
        this.hasMoreData = hasMoreData;
    }

    @Override
    public String toString() {
        return "scrollId: " + scrollId + ", hasMoreData: " + hasMoreData;
    }
}
