/*
 * Holds one page of app-route statistics: the list, its paging object and a header that stays the
 * empty string because no code here changes it.
 */
package com.melritix.lanet.server.viptela.mockServer.models;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiAppRouteStatisticsModel;

import java.util.List;

public class MockAppRouteStatsResponse {

    private String header = "";
    private List<ViptelaApiAppRouteStatisticsModel> data;
    private MockPageInfo pageInfo;


    public MockAppRouteStatsResponse(List<ViptelaApiAppRouteStatisticsModel> data, MockPageInfo pageInfo) {
        // The list goes through CollectionUtils.toImmutableList before being kept; the fields are
        // not final, but no setter exists to replace them.
        this.data = CollectionUtils.toImmutableList(data);
        this.pageInfo = pageInfo;
    }

    public String getHeader() {
        return header;
    }

    public List<ViptelaApiAppRouteStatisticsModel> getData() {
        return data;

    }

    public MockPageInfo getPageInfo() {
        return pageInfo;
    }
}
