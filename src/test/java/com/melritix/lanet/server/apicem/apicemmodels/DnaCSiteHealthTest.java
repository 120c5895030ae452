package com.melritix.lanet.server.apicem.apicemmodels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritix.lanet.server.poller.vendorApiClient.ApiHttpUtils;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Site health as DNA Center reports it: sites are keyed by name, and a site without a device
 * health figure has no score.
 */
class DnaCSiteHealthTest {

    private static final String BODY = "{\"response\":["
            + "{\"siteName\":\"West\",\"siteType\":\"area\",\"healthyNetworkDevicePercentage\":80,\"numberOfClients\":3},"
            + "{\"siteName\":\"East\",\"siteType\":\"area\",\"healthyNetworkDevicePercentage\":null}]}";

    @Test
    void siteScoreIsItsHealthyDevicePercentage() throws Exception {
        List<DnaCSiteHealth> sites = ApiHttpUtils.parseJsonStringToList(BODY, "response", DnaCSiteHealth.class);

        assertEquals("West", sites.get(0).getEntityKey());
        assertEquals(Long.valueOf(80), sites.get(0).getEntityHealthScore());
        assertThrows(DnaCEntityHealthScore.HealthScoreNotFoundException.class, sites.get(1)::getEntityHealthScore);
    }
}
