/*
 * Converts alert identifier configs to REST responses and back, and reports which config request
 * class a converter accepts, so callers can pick the converter that matches a request.
 */
package com.melritix.lanet.server.core.alerts2.json;

import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.rest.requests.alerting.AlertIdentifierConfigRequest;
import com.melritix.lanet.server.rest.requests.alerting.AlertIdentifierRequest;
import com.melritix.lanet.server.rest.responses.alerting.AlertIdentifierResponse;

public interface AlertIdentifierJsonConverter {

    AlertIdentifierResponse convertToResponse(AlertIdentifierConfig config);

    AlertIdentifierConfig convertFromRequest(AlertIdentifierRequest request) throws IllegalArgumentException;

    Class<? extends AlertIdentifierConfigRequest> getRequestClass();

}
