/*
 * Checks that when stopMonitoring fails because lookup can no longer resolve an identity, that
 * identity stays monitored. An anonymous subclass resolves identities against a mutable set,
 * converts strings to identities unchanged, and leaves the subscription hooks empty. The test
 * starts monitoring "group" while the set holds it, then empties the set. It expects
 * stopMonitoring to throw NoSuchObjectException and isMonitored to remain true.
 */
package com.melritix.lanet.server.analytics.monitors;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.propnode.store.InMemoryPropNodeStore;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

class AbstractAnalyticsMonitoringManagerTest {

    @Test
    void aFailedStopKeepsTheIdentityMonitored() throws Exception {
        // A mutable copy, so clearing it later changes what lookup finds.
        Set<String> settings = new HashSet<>(Collections.singleton("group"));
        AbstractAnalyticsMonitoringManager<String, String> manager = new AbstractAnalyticsMonitoringManager<String, String>(
                new InMemoryPropNodeStore(), MonitoredSettingType.APPLICATION_GROUP, new AnalyticsIdentityConverter<String>() {
                    @Override
                    public String toIdentity(String string) {
                        return string;
                    }

                    @Override
                    public String toString(String identity) {
                        return identity;
                    }
                }) {
            @Override
            protected String lookup(String identity) throws NoSuchObjectException {
                // Throws for any identity not currently in settings; this is how the setting's
                // removal is simulated.
                if (!settings.contains(identity)) {
                    throw new NoSuchObjectException(identity);
                }
                return identity;
            }

            // Both subscription hooks do nothing, so no change notification reaches the manager
            // during the test.
            @Override
            protected void subscribeToSettingChanges() {
            }

            @Override
            protected void unsubscribeFromAnalyticsSettingsChanges() {
            }
        };
        // Succeeds because "group" is still in settings at this point.
        manager.startMonitoring(Collections.singleton("group"));
        settings.clear();

        assertThrows(NoSuchObjectException.class, () -> manager.stopMonitoring(Collections.singleton("group")));

        assertTrue(manager.isMonitored("group"));
        manager.close();
    }
}
