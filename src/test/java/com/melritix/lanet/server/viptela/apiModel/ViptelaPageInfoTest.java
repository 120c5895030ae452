/*
 * Serializes mock server responses with a plain Jackson mapper and reads them back through
 * ApiHttpUtils into the connector's page-info and row models. The statistics test checks that the
 * scroll id and the more-data flag survive the round trip. The state test checks that its one WAN
 * interface row keeps name, interface and color, and that the more-entries flag comes back false.
 * Together they tie the mock's JSON field names to those the connector's models accept.
 */
package com.melritix.lanet.server.viptela.apiModel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melritix.lanet.server.poller.vendorApiClient.ApiHttpUtils;
import com.melritix.lanet.server.viptela.mockServer.models.MockAppRouteStatsResponse;
import com.melritix.lanet.server.viptela.mockServer.models.MockPageInfo;
import com.melritix.lanet.server.viptela.mockServer.models.MockVManageControlWanInterfaceModel;
import com.melritix.lanet.server.viptela.mockServer.models.MockVManageControlWanInterfaceResponse;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The pages the vManage mock serves are read by the connector's models: rows under "data" and the
 * paging cursor under "pageInfo".
 */
class ViptelaPageInfoTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    @Test
    void statisticsPageCarriesScrollIdOfNextPage() throws Exception {
        String body = MAPPER.writeValueAsString(new MockAppRouteStatsResponse(Collections.emptyList(),
                new MockPageInfo("1000", "2000", "startDate_1000;endDate_2000;count_10;scrollId_1", true, 10, 25)));

        ViptelaApiStatisticsPageInfoModel pageInfo = ApiHttpUtils.parseJsonString(body, "pageInfo", ViptelaApiStatisticsPageInfoModel.class);

        assertEquals("startDate_1000;endDate_2000;count_10;scrollId_1", pageInfo.getScrollId());
        assertTrue(pageInfo.getHasMoreData());
    }

    @Test
    void lastStatePageEndsPagingAndGivesWanInterfaces() throws Exception {
        // The arguments go in as name, color, interface and host, as the asserts below show:
        // "mpls" comes back as the color and "ge0/0" as the interface name.
        MockVManageControlWanInterfaceModel row = new MockVManageControlWanInterfaceModel("vedge-1", "mpls", "ge0/0", "vedge-1-host");
        // The mock response embeds the connector's own state page-info model, so its JSON uses
        // whatever names that model writes. endId is set but not asserted.
        ViptelaApiStatePageInfoModel served = new ViptelaApiStatePageInfoModel();
        served.setEndId("endId");
        served.setMoreEntries(false);
        String body = MAPPER.writeValueAsString(new MockVManageControlWanInterfaceResponse(Collections.singletonList(row), served));

        List<ViptelaApiWanInterfaceModel> rows = ApiHttpUtils.parseJsonStringToList(body, "data", ViptelaApiWanInterfaceModel.class);
        ViptelaApiStatePageInfoModel pageInfo = ApiHttpUtils.parseJsonString(body, "pageInfo", ViptelaApiStatePageInfoModel.class);

        assertEquals(1, rows.size());
        assertEquals("vedge-1", rows.get(0).getVdeviceName());
        assertEquals("ge0/0", rows.get(0).getInterfaceName());
        assertEquals("mpls", rows.get(0).getColor());
        assertFalse(pageInfo.getMoreEntries());
    }
}
