/*
 * Checks that setting the server name adds serverName to the general node without dropping the
 * timeZone already stored there. The store is seeded through perform and the name is set. The test
 * then polls every 10 ms for up to 10 s until serverName appears, and checks both values.
 */
package com.melritix.lanet.server.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.commons.propnode.store.InMemoryPropNodeStore;

import org.junit.jupiter.api.Test;

/**
 * The server name shares the "general" node of the config store with other settings.
 */
class ServerNameServiceTest {

    @Test
    void settingTheServerNameKeepsTheOtherGeneralSettings() throws Exception {
        InMemoryPropNodeStore store = new InMemoryPropNodeStore();
        // perform takes a function of the root node. It returns null here because only the write
        // matters.
        store.perform(root -> {
            root.getOrAddChild("general").putString("timeZone", "UTC");
            return null;
        });

        new ServerNameService(store).setServerName("collector-1");

        // The name is written on a background thread.
        long deadline = System.currentTimeMillis() + 10_000;
        // getOrAddChild keeps the poll from failing if general were missing. When the loop exits,
        // either the name is present or the deadline has passed.
        while (store.perform(root -> root.getOrAddChild("general").getString("serverName", null)) == null
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
        }
        assertEquals("collector-1", store.perform(root -> root.getChild("general").getString("serverName", null)));
        // timeZone must still read UTC, showing the write kept the existing entry.
        assertEquals("UTC", store.perform(root -> root.getChild("general").getString("timeZone", null)));
    }
}
