/*
 * Turns an auto-discovery job payload into a JSON webhook body by wrapping the job's resource in a
 * DeviceDiscoveryJobResponse and writing it with the inherited OBJECT_MAPPER. Any other payload
 * type returns null, and so does a serialization failure, which is also logged as a warning.
 */
package com.melritix.lanet.server.core.notifications;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.devicediscovery.ServerAutoDiscoveryManagerImpl;
import com.melritix.lanet.server.rest.resources.DeviceDiscoveryJobResource;
import com.melritix.lanet.server.rest.responses.deviceDiscovery.DeviceDiscoveryJobResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AutoDiscoveryJobWebhookMessageTranslator extends WebhookMessageTranslator {
    private final static Logger LOGGER = LogManager.getLogger();
    public AutoDiscoveryJobWebhookMessageTranslator() {
        super(NotificationKeyType.AUTO_DISCOVERY);
    }

    @Override
    public String parseBodyFromPayload(Recipient recipient, Object payload) {
        // The recipient goes through ValidationUtils.checkNull even though the body is built from
        // the payload alone.
        ValidationUtils.checkNull(recipient);
        if (payload instanceof ServerAutoDiscoveryManagerImpl.AutoDiscoveryJobInfo) {
            try {
                ServerAutoDiscoveryManagerImpl.AutoDiscoveryJobInfo jobInfo = (ServerAutoDiscoveryManagerImpl.AutoDiscoveryJobInfo) payload;
                DeviceDiscoveryJobResource jobResource = jobInfo.getJobResource();
                // The second constructor argument is passed as null; the job resource is the only
                // input taken from the payload.
                final DeviceDiscoveryJobResponse response = new DeviceDiscoveryJobResponse(jobResource, null);
                return OBJECT_MAPPER.writeValueAsString(response);
            } catch (JsonProcessingException e) {
                LOGGER.warn("Failed to write json from AutoDiscoveryJobInfo", e);
            }
        }
        return null;
    }
}
