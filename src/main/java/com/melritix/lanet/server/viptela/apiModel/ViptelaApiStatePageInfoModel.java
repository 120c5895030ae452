package com.melritix.lanet.server.viptela.apiModel;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Paging cursor of the vManage state endpoints (pageInfo of /dataservice/data/device/state/...).
 * The next page is requested with startId set to endId while moreEntries is true.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViptelaApiStatePageInfoModel {

    private String startId;
    private String endId;
    private Long count;
    /**
     * A missing key reads as false, so a response without it is taken as the last page.
     */
    private boolean moreEntries;

    public String getStartId() {
        return startId;
    }

    public void setStartId(String startId) {
        this.startId = startId;
    }

    public String getEndId() {
        return endId;
    }

    public void setEndId(String endId) {
        this.endId = endId;
    }

    public Long getCount() {
        return count;
    }

    public void setCount(Long count) {
        this.count = count;
    }

    public boolean getMoreEntries() {
        return moreEntries;
    }

    public void setMoreEntries(boolean moreEntries) {
        this.moreEntries = moreEntries;
    }

    @Override
    public String toString() {
        return "startId: " + startId + ", endId: " + endId + ", count: " + count + ", moreEntries: " + moreEntries;
    }
}
