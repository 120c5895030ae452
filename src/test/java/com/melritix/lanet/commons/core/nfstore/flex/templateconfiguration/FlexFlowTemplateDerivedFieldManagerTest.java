/*
 * Checks which derived fields FlexFlowTemplateDerivedFieldManager reports for a set of present
 * fields, using the server network time average as the case.
 */
package com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.commons.core.formatter.IpAddressDisplayFormatter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.ui.netflow.renderer.FFIpAddressCellRenderer;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class FlexFlowTemplateDerivedFieldManagerTest {

    /**
     * Builds the ALL configuration, asks for the fields derivable from the given ids, and reports
     * whether the server network time average is among them. The average field is taken from that
     * same configuration, so the contains check compares like with like.
     */
    private static boolean derivesServerNetworkTimeAverage(InfoElementId... fields) {
        FlexFlowTemplateFieldViewComponents ipView = new FlexFlowTemplateFieldViewComponents(new IpAddressDisplayFormatter(), new FFIpAddressCellRenderer());
        FlexFlowTemplateConfiguration all = new FlexFlowTemplateConfigurationManager(ipView, ipView)
                .getFlexFlowTemplateConfiguration(FlexFlowTemplateConfigurationManager.ALL);
        return new FlexFlowTemplateDerivedFieldManager().getDerivedFields(all, Arrays.asList(fields))
                .contains(all.getFlexFlowTemplateField(SnmpInfoElements.LIVEACTION_ART_SERVER_NETWORK_TIME_AVG.getId()));
    }

    @Test
    void serverNetworkTimeAverageIsDerivedFromTheServerNetworkTimeSum() {
        // The server network time sum plus the new-connection count derives the average. With the
        // response time sum in its place and the same count, it must not be derived, so the
        // manager checks which sum is present, not just that some sum is.
        assertTrue(derivesServerNetworkTimeAverage(SnmpInfoElements.ART_SERVER_NETWORK_TIME_SUM.getId(), SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS.getId()));
        assertFalse(derivesServerNetworkTimeAverage(SnmpInfoElements.ART_SERVER_RESPONSE_TIME_SUM.getId(), SnmpInfoElements.ART_COUNT_NEW_CONNECTIONS.getId()));
    }
}
