/*
 * Exposes a hidden POST /alerting/test/sendEvent endpoint. It reads a JSON key, severity and
 * internal state, applies defaults for missing severity and state, and asks the registration
 * manager to send a test event. It returns a plain text summary of what was sent.
 */
package com.melritix.lanet.server.rest.controllers.alerting;

import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.server.core.alerts2.AlertingStorageAndStatusManager;
import com.melritix.lanet.server.core.alerts2.DefaultAlertLabel;
import com.melritix.lanet.server.core.alerts2.ServerAlertingRegistrationManager;

import io.swagger.annotations.Api;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

@Api(value = "Alerting Test", hidden = true)
@Path("/alerting/test")
public class AlertingTestController {

    @Context
    ServerAlertingRegistrationManager serverAlertingRegistrationManager;

    @Context
    AlertingStorageAndStatusManager alertingStorageAndStatusManager;

    @Path("sendEvent")
    @Consumes(MediaType.APPLICATION_JSON)
    @POST
    public String sendEvent(TestEventRequest request) {
        String key = request.getKey();
        // A null or empty severity falls back to INFO. Any other value must match a
        // DefaultAlertLabel constant name exactly, including case, or valueOf throws
        // IllegalArgumentException.
        DefaultAlertLabel severity = StringUtils.isNullOrEmptyString(request.getSeverity()) ? DefaultAlertLabel.INFO : DefaultAlertLabel.valueOf(request.getSeverity());
        // A missing internal state is sent as an empty string. The key is passed on as given, even
        // when null.
        String internalState = request.getInternalState() == null ? "" : request.getInternalState();
        serverAlertingRegistrationManager.sendTestEvent(key, severity, internalState);
        return "Test event sent with key '" + key + "' and internal state '" + internalState + "' for severity " + severity + ".";
    }

    /**
     * Request body bound from JSON; any field absent from the body stays null.
     */
    public static class TestEventRequest {
        private String key;
        private String severity;
        private String internalState;

        public String getKey() {
            return key;
        }

        public void setKey(String key) {
            this.key = key;
        }

        public String getSeverity() {
            return severity;
        }

        public void setSeverity(String severity) {
            this.severity = severity;
        }

        public String getInternalState() {
            return internalState;
        }

        public void setInternalState(String internalState) {
            this.internalState = internalState;
        }
    }
}
