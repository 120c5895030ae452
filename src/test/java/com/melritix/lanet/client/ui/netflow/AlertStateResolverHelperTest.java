/*
 * Checks that AlertStateResolverHelper compares an UnsignedInteger above Integer.MAX_VALUE against
 * an integer threshold as an unsigned number. A single trigger is set up with threshold 100,
 * comparison GT and a false flag in the third map. The alerts manager is a proxy whose every
 * method returns null.
 */
package com.melritix.lanet.client.ui.netflow;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.functor.ComparisonFunction;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.lanet.commons.core.alerts.AlertsManagerService;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfigImpl;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.Triggers;
import com.melritix.lanet.commons.syslog.SyslogSeverity;

import java.lang.reflect.Proxy;
import java.util.Collections;

import org.junit.jupiter.api.Test;

class AlertStateResolverHelperTest {

    @Test
    void unsignedValueAboveIntMaxCrossesIntegerThreshold() {
        final TriggerId id = Triggers.QOS_HIGH_MEMORY.getId();
        final AlertsManagerService alertsManager = (AlertsManagerService) Proxy.newProxyInstance(
                AlertsManagerService.class.getClassLoader(), new Class<?>[]{AlertsManagerService.class}, (proxy, method, args) -> null);
        // The three maps share the same trigger id key. Read as a signed int, new
        // UnsignedInteger(-1) would be -1, and -1 GT 100 is false, so ALERT_STATISTIC can only
        // come back if the helper uses the unsigned value.
        final AlertStateResolverHelper helper = new AlertStateResolverHelper(
                Collections.singletonMap(id, new TriggerConfigImpl(id, 100, true, SyslogSeverity.ALERT)),
                Collections.singletonMap(id, ComparisonFunction.GT),
                Collections.singletonMap(id, false), alertsManager);

        // 4294967295 as an UnsignedInteger is far above the threshold of 100.
        assertEquals(AlertState.ALERT_STATISTIC, helper.getAlertState(id, new UnsignedInteger(-1)));
    }
}
