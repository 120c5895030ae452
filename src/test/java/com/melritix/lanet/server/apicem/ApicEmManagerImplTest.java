/*
 * Checks that configuration-changed events schedule no device-id polling while DNA Center is
 * disabled. The config manager subclass does nothing on load and captures the listener the manager
 * registers, so the test can fire two CONFIG_CHANGED events by hand. Jobs go to a real
 * ServerApiPollManager, and the test counts them by the id of a job it adds afterwards.
 */
package com.melritix.lanet.server.apicem;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.server.apicem.ApicEmConfigListener.ApicEmConfigEvent;
import com.melritix.lanet.server.core.proxy.InternetProxyManager;
import com.melritix.lanet.server.viptela.ServerApiPollManager;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.Test;

/**
 * Device-id polling follows the dnac.enabled property, which is off unless set.
 */
class ApicEmManagerImplTest {

    @Test
    void configurationChangesScheduleNoPollingWhileDnacIsDisabled() throws Exception {
        AtomicReference<ApicEmConfigListener> listener = new AtomicReference<>();
        ApicEmConfigManager configManager = new ApicEmConfigManager(
                new ApicEmConfiguration("dnac.example", "admin", "secret".toCharArray()), new InternetProxyManager()) {
            @Override
            public void load() {
            }

            @Override
            public void addConfigListener(ApicEmConfigListener configListener) {
                listener.set(configListener);
            }
        };
        ServerApiPollManager pollManager = new ServerApiPollManager();
        ApicEmManagerImpl manager = new ApicEmManagerImpl(configManager, pollManager, new InternetProxyManager());
        // Loading the manager registers the listener; listener.get() returns null before this.
        manager.load();

        listener.get().configEvent(new ApicEmConfigEvent(ApicEmConfigEvent.ApicEmConfigEventType.CONFIG_CHANGED));
        listener.get().configEvent(new ApicEmConfigEvent(ApicEmConfigEvent.ApicEmConfigEventType.CONFIG_CHANGED));

        // Job ids count up from 0, so the next id tells how many jobs the manager added.
        assertEquals(0, pollManager.addNewJob(() -> null, value -> value, value -> { }, 60_000, 60_000));
        manager.close();
        pollManager.close();
    }
}
