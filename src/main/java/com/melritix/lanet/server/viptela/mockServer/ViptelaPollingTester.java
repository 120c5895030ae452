/*
 * Times one getWanInterfaces call made through ViptelaApiConnector against a fixed host and
 * credentials. It then logs the number of records returned and the elapsed seconds.
 */
package com.melritix.lanet.server.viptela.mockServer;

import com.melritix.lanet.server.viptela.ViptelaApiConnector;
import com.melritix.lanet.server.viptela.ViptelaConfiguration;
import com.melritix.lanet.server.viptela.apiModel.ViptelaApiWanInterfaceModel;

import java.time.Duration;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is a utility to help test the polling functionality of {@link ViptelaApiConnector}.
 */
public class ViptelaPollingTester {
    private static final Logger LOGGER = LogManager.getLogger();

    public static void main(String[] args) throws Exception {
        ViptelaConfiguration configuration = new ViptelaConfiguration("203.0.113.11", "admin", "PASSWORD_PLACEHOLDER".toCharArray());
        long endTime = System.currentTimeMillis();
        long startTime = endTime - Duration.ofMinutes(5).toMillis();
        ViptelaApiConnector viptelaApiConnector = new ViptelaApiConnector(configuration, "polling tester", null);
        // The elapsed time is measured with nanoTime around the call only, and formattedTime
        // renders it as seconds with two decimals.
        long startPollingNanos = System.nanoTime();
        List<ViptelaApiWanInterfaceModel> polledData = viptelaApiConnector.getWanInterfaces();
        long endPollingNanos = System.nanoTime();
        LOGGER.info("Retrieved {} records in {} seconds", polledData.size(),
                ViptelaMockServerHelperUtils.formattedTime(endPollingNanos - startPollingNanos));
    }
}
