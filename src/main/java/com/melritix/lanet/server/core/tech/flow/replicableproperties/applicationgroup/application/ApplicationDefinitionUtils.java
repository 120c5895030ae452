/*
 * Builds three default application definitions, one for each application source element. Each is
 * flagged true and given a text identifier. All three share one threshold list of
 * application-delay warning and error settings, and every setting is zero.
 */
package com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.application;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.ApplicationThreshold;
import com.melritix.lanet.server.core.tech.flow.replicableproperties.applicationgroup.SlaWarningErrorValues;

import java.util.ArrayList;
import java.util.List;

public class ApplicationDefinitionUtils {

    /**
     * Returns a new mutable list on every call, so callers can add or remove definitions without
     * affecting later calls.
     */
    public static List<ApplicationDefinition<?>> getDefaultApplicationDefinitions() {

        List<ApplicationDefinition<?>> definitionTypes = new ArrayList<>();
        String defaultAppName = "";
        UnsignedInteger defaultIntValue = new UnsignedInteger(0);

        // This one list instance is passed to all three definitions below. Whether a change to one
        // definition's thresholds shows in the others depends on whether ApplicationDefinition
        // copies it.
        List<ApplicationThreshold<?>> applicationThresholds = new ArrayList<>();
        applicationThresholds.add(new ApplicationThreshold(SnmpInfoElements.LIVEACTION_ART_CLIENT_NETWORK_TIME_AVG,
                new SlaWarningErrorValues("Application Delay", defaultIntValue, defaultIntValue, true)));
        applicationThresholds.add(new ApplicationThreshold(SnmpInfoElements.LIVEACTION_ART_CLIENT_NETWORK_TIME_AVG,
                new SlaWarningErrorValues("Application Delay", defaultIntValue, defaultIntValue, true)));

        definitionTypes.add(new ApplicationDefinition(SnmpInfoElements.LIVEACTION_APPLICATION_NBAR, defaultAppName,
                applicationThresholds, true, new ApplicationDefinitionIdentifier("NBAR Application")));
        definitionTypes.add(new ApplicationDefinition(SnmpInfoElements.LIVEACTION_APPLICATION_IANA, defaultAppName,
                applicationThresholds, true, new ApplicationDefinitionIdentifier("IANA Application")));
        definitionTypes.add(new ApplicationDefinition(SnmpInfoElements.LIVEACTION_APPLICATION_CUSTOM, defaultAppName,
                applicationThresholds, true, new ApplicationDefinitionIdentifier("Custom Application")));

        return definitionTypes;
    }
}
