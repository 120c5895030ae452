/*
 * Contract for registering, updating, removing and looking up alert identifier configs and alert
 * couriers, and for replacing or reading the whole alerting configuration. Couriers can be
 * registered normally or as global couriers, and each kind has its own remove and list methods.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.lanet.server.core.alerts2.couriers.AlertCourierConfig;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.persistence.AlertingConfigurationImpl;

import java.util.List;
import java.util.UUID;

public interface AlertingRegistrationManager {

    interface AlertingConfigurationListener {
        void updateConfiguration(AlertingConfigurationImpl configuration);
    }

    void addAlertIdentifier(AlertIdentifierConfig alertIdentifierConfig);

    void addAlertIdentifiers(List<AlertIdentifierConfig> alertIdentifierConfigs);

    AlertIdentifierConfig updateAlertIdentifier(AlertIdentifierConfig alertIdentifierConfig);

    AlertIdentifierConfig removeAlertIdentifier(UUID uuid);

    AlertIdentifierConfig getAlertIdentifierConfig(UUID uuid);

    /**
     * This overload looks up by alert type rather than by UUID, so it returns a list.
     */
    List<AlertIdentifierConfig> getAlertIdentifierConfig(AlertIdentifierType alertType);

    List<AlertIdentifierConfig> getAlertIdentifierConfigs();

    void addAlertCourier(AlertCourierConfig alertCourierConfig);

    /**
     * Global couriers are kept apart from normal ones, with their own remove and list methods.
     */
    void addAsGlobalAlertCourier(AlertCourierConfig alertCourierConfig);

    AlertCourierConfig removeAlertCourier(UUID alertIdentifierId);

    AlertCourierConfig removeGlobalAlertCourier(UUID alertIdentifierId);

    List<AlertCourierConfig> getAlertCouriers();

    List<AlertCourierConfig> getGlobalAlertCouriers();

    AlertCourierConfig getAlertCourier(UUID alertCourierId);

    AlertCourierConfig updateAlertCourier(AlertCourierConfig alertCourierConfig);

    void setConfiguration(AlertingConfigurationImpl configuration);

    AlertingConfigurationImpl getConfiguration();

    void clear();

    void shutdown();
}
