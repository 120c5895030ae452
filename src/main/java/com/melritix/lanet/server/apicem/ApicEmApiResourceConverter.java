/*
 * Converts between the stored configuration and its REST request and response forms; the response
 * carries only hostname and username, so the password is never sent back.
 */
package com.melritix.lanet.server.apicem;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.rest.requests.ApicEmConfigRequest;
import com.melritix.lanet.server.rest.responses.ApicEmConfigResponse;

public class ApicEmApiResourceConverter {
    /**
     * A null configuration produces an empty response object instead of an error.
     */
    public static ApicEmConfigResponse convert(ApicEmConfiguration config) {
        if (config == null) {
            return new ApicEmConfigResponse();
        }
        return new ApicEmConfigResponse(config.getHostname(), config.getUsername());
    }

    /**
     * A null request is rejected; the password string is turned into a char array for the
     * configuration.
     */
    public static ApicEmConfiguration convert(ApicEmConfigRequest request) {
        ValidationUtils.checkNull(request);
        String password = request.getPassword();
        return new ApicEmConfiguration(request.getHostname(), request.getUsername(), password.toCharArray());
    }
}
