/*
 * Publishes the advisories collected by a DeviceDiscoveryConfigurationManager through an
 * AdvisoryForwarder, and does it inside the constructor. The constructor checks both
 * collaborators, stores them, then runs createAdvisory, so forwarding happens once per instance
 * and needs no further call. Each title/message pair becomes a durable, error-severity advisory
 * addressed to all users.
 */
package com.melritix.lanet.server.core.devicediscovery;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.DeliveryMode;

import java.util.List;

public class DeviceDiscoveryAdvisoryForwarder {
    private final DeviceDiscoveryConfigurationManager deviceDiscoveryConfigurationManager;
    private final AdvisoryForwarder advisoryForwarder;

    public DeviceDiscoveryAdvisoryForwarder(DeviceDiscoveryConfigurationManager deviceDiscoveryConfigurationManager,
                                            AdvisoryForwarder advisoryForwarder) {
        ValidationUtils.checkNull(deviceDiscoveryConfigurationManager);
        ValidationUtils.checkNull(advisoryForwarder);
        this.deviceDiscoveryConfigurationManager = deviceDiscoveryConfigurationManager;
        this.advisoryForwarder = advisoryForwarder;

        // Runs last because it reads both fields. Only the list returned at this moment is
        // forwarded.
        createAdvisory();
    }

    private void createAdvisory() {
        List<ImmutablePair<String, String>> allAdvisories = deviceDiscoveryConfigurationManager.getAllAdvisories();
        // The pair's first element is the title and its second the message. An empty list forwards
        // nothing.
        allAdvisories.forEach(pair -> forwardAdvisory(pair.getFirst(), pair.getSecond()));
    }

    private void forwardAdvisory(String title, String message)
    {
        AdvisoryParams advisoryParams = new AdvisoryParams(DeliveryMode.DURABLE, Long.MAX_VALUE, Severity.ERROR, title, message, null, null);
        advisoryForwarder.forwardAdvisory(advisoryParams, AdvisoryForwarder.Type.ALL_USERS);
    }
}
