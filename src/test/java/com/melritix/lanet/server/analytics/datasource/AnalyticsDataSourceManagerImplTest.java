/*
 * Checks that the manager, backed by an in-memory store, accepts null interface entity tags and
 * reads them back as null.
 */
package com.melritix.lanet.server.analytics.datasource;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.melritix.commons.propnode.store.InMemoryPropNodeStore;

import org.junit.jupiter.api.Test;

class AnalyticsDataSourceManagerImplTest {

    @Test
    void theTagsCanBeSetToNull() throws Exception {
        AnalyticsDataSourceManagerImpl manager = new AnalyticsDataSourceManagerImpl(new InMemoryPropNodeStore());

        // Null itself is passed here, not an empty collection.
        manager.setInterfaceEntityTags(null);

        assertNull(manager.getInterfaceEntityTags());
        manager.close();
    }
}
