/*
 * Server side contract for alert registration: it adds loading and saving of the configuration,
 * configuration listeners, conversion between REST request and response objects and
 * AlertIdentifierConfig, test events, alert definitions, the default configuration, and courier
 * ids.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.lanet.server.core.alerts2.persistence.AlertingConfigurationImpl;
import com.melritix.lanet.server.rest.requests.alerting.AlertIdentifierRequest;
import com.melritix.lanet.server.rest.responses.alerting.AlertIdentifierResponse;

import java.io.IOException;
import java.util.List;
import java.util.UUID;

import javax.xml.bind.JAXBException;

public interface ServerAlertingRegistrationManager extends AlertingRegistrationManager {
    /**
     * Callers must handle both the XML binding failure and the I/O failure that this method
     * declares.
     */
    void load() throws JAXBException, IOException;

    void save();

    void addListener(AlertingConfigurationListener alertingConfigurationListener);

    void removeListener(AlertingConfigurationListener alertingConfigurationListener);

    AlertIdentifierResponse createRestResponse(AlertIdentifierConfig alertIdentifierConfig);

    /**
     * Declares IllegalArgumentException for a request that cannot be turned into a config.
     */
    AlertIdentifierConfig createConfigFromRequest(AlertIdentifierRequest alertIdentifierRequest) throws IllegalArgumentException;

    void sendTestEvent(String alertTypeName, DefaultAlertLabel defaultAlertLabel, String message);

    List<AlertDefinition> getAlertDefinitions();

    AlertingConfigurationImpl getDefaultConfiguration();

    UUID createNewCourierID();
}
