/*
 * Converts between REST request and response types and the CLI connection and test-property domain
 * objects, with three static convert overloads. An ad hoc request becomes CliConnectionSettings.
 * Settings become a response that carries no passwords. TestProperties become a response with one
 * entry per test.
 */
package com.melritix.lanet.server.rest;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.discovery.model.TestProperties;
import com.melritix.lanet.commons.core.tests.Test;
import com.melritix.lanet.server.rest.requests.cli.AdhocCliConnectionSettingsRequest;
import com.melritix.lanet.server.rest.responses.TestPropertiesResponse;
import com.melritix.lanet.server.rest.responses.cli.CliConnectionSettingsResponse;

import java.util.ArrayList;
import java.util.List;

public class RestCliConnectionSettingsConverter {

    public static CliConnectionSettings convert(String laUsername, AdhocCliConnectionSettingsRequest cliConnectionSettingsRequest, boolean monitorOnly) {
        ValidationUtils.checkNull(cliConnectionSettingsRequest);

        // A null enable password becomes an empty string; every other request field is passed
        // through as given.
        String enablePassword = cliConnectionSettingsRequest.getEnablePassword() == null ? "" : cliConnectionSettingsRequest.getEnablePassword();

        // The caller's username and the monitorOnly flag are stored alongside the request's
        // connection fields.
        return new CliConnectionSettings(cliConnectionSettingsRequest.getPort(), cliConnectionSettingsRequest.getType(), cliConnectionSettingsRequest.getUsername(), cliConnectionSettingsRequest.getPassword(), enablePassword, monitorOnly, laUsername);
    }

    public static CliConnectionSettingsResponse convert(CliConnectionSettings cliConnectionSettings) {
        ValidationUtils.checkNull(cliConnectionSettings);
        // The response exposes only the type's display name, the port and the username; the
        // passwords are not copied.
        return new CliConnectionSettingsResponse(cliConnectionSettings.getType().getDisplayName(), cliConnectionSettings.getPort(), cliConnectionSettings.getUsername());
    }

    /**
     * One TestResponse per test-map key, in the map's iteration order.
     */
    public static TestPropertiesResponse convert(TestProperties testProperties) {
        List<TestPropertiesResponse.TestResponse> testResponseList = new ArrayList<>();

        // Each test's value is looked up with get on the same map while its key set is being
        // iterated.
        for (Test test : testProperties.getTestMap().keySet()) {
            TestPropertiesResponse.TestResponse testResponse = new TestPropertiesResponse.TestResponse(
                    test.getId(),
                    test.getName(),
                    test.getDescription(),
                    test.isCritical(),
                    testProperties.getTestMap().get(test)
            );

            testResponseList.add(testResponse);
        }

        return new TestPropertiesResponse(testProperties.getTestStatus(), testProperties.getCriticalTestState(), testResponseList);
    }
}
