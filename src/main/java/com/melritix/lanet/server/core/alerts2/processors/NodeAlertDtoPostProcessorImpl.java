package com.melritix.lanet.server.core.alerts2.processors;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.AlertIdentifierConfig;
import com.melritix.lanet.server.core.alerts2.AlertInternalState;
import com.melritix.lanet.server.core.alerts2.NodeAlertingRegistrationManager.NodeAlertingConfigurationListener;
import com.melritix.lanet.server.core.alerts2.identifiers.AlertIdentifierType;
import com.melritix.lanet.server.core.alerts2.persistence.NodeAlertingConfiguration;

import java.util.List;
import java.util.Set;

/**
 * Provides node-specific post-processing. Most importantly, this handles system-wide cooldown settings.
 *
 *
 */
public class NodeAlertDtoPostProcessorImpl implements AlertDtoPostProcessor, NodeAlertingConfigurationListener {

    /**
     * Volatile, so a set swapped in by updateConfiguration is seen by threads calling postProcess.
     * The set starts empty, so until the first configuration arrives every CLEARING alert is
     * cleared at once.
     */
    private volatile Set<AlertIdentifierType> alertsWithCooldown = CollectionUtils.emptyImmutableSet();

    @Override
    public AlertDto<?> postProcess(AlertDto<?> alert) {
        AlertInternalState currentState = alert.getState();
        // Currently, the only post-processing we want to do is to reset the state of a CLEARING alert to
        // INACTIVE_CLEARED, if there is no cooldown period configured. This has no affect with cooldown, so we will
        // check for this scenario and bail if we have a cooldown.
        if (AlertInternalState.CLEARING.equals(currentState) && !alertsWithCooldown.contains(alert.getType())) {
            // Reuses the last state-change time, so this step does not record a new transition
            // time.
            alert = alert.withState(AlertInternalState.INACTIVE_CLEARED, alert.getLastStateChangedTime());
        }
        return alert;
    }

    @Override
    public void updateConfiguration(NodeAlertingConfiguration configuration) {

        // This local shadows the field, which is only assigned at the end.
        ImmutableSetBuilder<AlertIdentifierType> alertsWithCooldown = new ImmutableSetBuilder<>();

        List<AlertIdentifierConfig> identifiers = configuration.getIdentifiers();

        for (AlertIdentifierConfig identifier : identifiers) {
            Integer coolDownMinutes = identifier.getCoolDownMinutes();
            // A null or zero cooldown counts as none. For example, null or 0 leaves the type out,
            // while 5 adds it.
            if (coolDownMinutes != null && coolDownMinutes > 0) {
                alertsWithCooldown.add(identifier.getAlertIdentifierType());
            }
        }

        // The set is built in full and then published in one write, so readers never see a partly
        // filled set.
        this.alertsWithCooldown = alertsWithCooldown.freeze();
    }
}
