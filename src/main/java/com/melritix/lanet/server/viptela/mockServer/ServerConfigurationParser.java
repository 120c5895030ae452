/*
 * Loads the mock server's properties file and turns it into a ServerConfiguration. Each of the
 * four integer keys is read from the file and falls back to a fixed default when no value is
 * returned.
 */
package com.melritix.lanet.server.viptela.mockServer;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.service.ApplicationProperties;

import java.io.File;
import java.util.Properties;

public class ServerConfigurationParser {

    public static ServerConfiguration parse(File file) {
        ValidationUtils.checkNull(file);

        // The name "vManageMockServer" is passed to the loader together with the file.
        final Properties mockServerProperties = ApplicationProperties.loadPropertiesFromFile("vManageMockServer", file);

        // For example, a file holding only port=8443 gives polling 10, aggregation 5, port 8443
        // and maxTunnels 170000.
        return new ServerConfiguration(
            getPropertyOrDefault(mockServerProperties, "vManagePollingIntervalMinutes", 10),
            getPropertyOrDefault(mockServerProperties, "vEdgeAggregationIntervalMinutes", 5),
            getPropertyOrDefault(mockServerProperties, "port", 443),
            getPropertyOrDefault(mockServerProperties, "maxTunnels", 170_000)
        );
    }

    private static int getPropertyOrDefault(Properties properties, String propertyKey, int defaultValue) {
        ValidationUtils.checkNull(properties);
        ValidationUtils.checkNull(propertyKey);

        Integer intProperty = ApplicationProperties.getIntProperty(propertyKey, properties);

        // A null from getIntProperty selects the default; any returned value is used as is, with
        // no bounds check.
        return intProperty != null ? intProperty : defaultValue;
    }

}
