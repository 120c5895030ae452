/*
 * Finds which context-specific variant of an alert trigger applies to a data record. It asks the
 * alerts manager for candidate context trigger ids, builds alert data for each one in turn, and
 * returns the first candidate that the custom checker accepts. The checker is created once in the
 * constructor from the config, entity properties and historical device info, and is reused for
 * every lookup.
 */
package com.melritix.lanet.server.poller;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.alerts.AlertsManagerImpl;
import com.melritix.lanet.commons.core.alerts.alert.AlertDirection;
import com.melritix.lanet.commons.core.alerts.alert.ContextualAlertData;
import com.melritix.lanet.commons.core.alerts.alert.ContextualAlertDataImpl;
import com.melritix.lanet.commons.core.alerts.trigger.ContextTriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerContext;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.tagging.UserDefinedEntityProperties;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;

import java.util.List;

public class ContextualAlertsHelper {

    private final AlertsManager alertsManager;
    private final AlertsManagerImpl.CustomAlertChecker customAlertsChecker;

    public ContextualAlertsHelper(AlertsManager alertsManager, SdfConfigManager sdfConfigManager,
                                  UserDefinedEntityProperties userDefinedEntityProperties, HistoricalDeviceInfoService historicalDeviceInfoService) {
        ValidationUtils.checkNull(alertsManager);
        this.alertsManager = alertsManager;
        // Only alertsManager is null-checked. The other three arguments go to
        // createCustomAlertChecker as given.
        this.customAlertsChecker = alertsManager.createCustomAlertChecker(sdfConfigManager, userDefinedEntityProperties, historicalDeviceInfoService);
    }


    /**
     * Returns null when the candidate list is empty or no candidate is accepted. When several
     * would be accepted, list order decides which one wins. fieldValues is not validated and may
     * be empty.
     */
    public ContextualAlertData getContextualAlertOrNull(TriggerId triggerId, TriggerContext triggerContext,
                                                        AlertDirection direction, DataRecord alertRecord, Object... fieldValues) {
        ValidationUtils.checkNull(triggerId);
        ValidationUtils.checkNull(triggerContext);
        ValidationUtils.checkNull(direction);
        ValidationUtils.checkNull(alertRecord);

        List<ContextTriggerId> potentialContextTriggerIds = alertsManager.getPotentialContextTriggerIds(triggerId, triggerContext);
        for (ContextTriggerId contextTriggerId : potentialContextTriggerIds) {
            // A new data object is built for each candidate because it embeds that candidate's
            // contextTriggerId, which the checker evaluates.
            ContextualAlertDataImpl contextualAlertData = new ContextualAlertDataImpl(contextTriggerId, direction, alertRecord, fieldValues);
            boolean isRelevantContextualAlertData = customAlertsChecker.isRelevantData(contextTriggerId, contextualAlertData);
            if (isRelevantContextualAlertData) {
                return contextualAlertData;
            }
        }

        return null;
    }
}
