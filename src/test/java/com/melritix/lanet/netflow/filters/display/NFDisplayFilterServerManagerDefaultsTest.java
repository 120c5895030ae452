package com.melritix.lanet.netflow.filters.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.NFDisplayFilterPersistence;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NFDisplayFilterServerManagerDefaultsTest {

    private static <T> T none(Class<T> type) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> null));
    }

    /**
     * On a first start (no user filters file) the three alerting filters come from the shipped
     * defaults and are saved to the user file the next start reads.
     */
    @Test
    void firstStartHasTheAlertingFiltersFromTheDefaults(@TempDir Path dataDir) throws InterruptedException {
        File dir = dataDir.toFile();
        FileLocations fileLocations = (FileLocations) Proxy.newProxyInstance(FileLocations.class.getClassLoader(),
                new Class<?>[]{FileLocations.class}, (proxy, method, args) -> dir);
        NFDisplayFilterServerManagerImpl manager = NFDisplayFilterServerManagerImpl.newInstance(fileLocations,
                none(HistoricalDeviceInfoService.class), none(CountryLookup.class));
        try {
            assertEquals(StandardNetflowFilterNames.CRITICAL_TRAFFIC_FILTER,
                    manager.getFilterName(UUID.fromString("9142036b-03a0-46d4-a598-b1b2aca59e48")));
            assertEquals(StandardNetflowFilterNames.VOICE_VIDEO_FILTER,
                    manager.getFilterName(UUID.fromString("a0c2b781-0664-4f8f-b3f7-9575bcc61dcb")));
            assertEquals(StandardNetflowFilterNames.VOICE_FOR_ALERTING_FILTER,
                    manager.getFilterName(UUID.fromString("66b4d81e-4849-4b14-994d-379b5bb63d5c")));
            // the filter the NetFlow views select by default
            assertTrue(manager.getRepositorySetCopy().getFilterRepository().containsEntry(NFDisplayFilterRepository.DEFAULT_FILTER_GROUP_UUID));

            // the save runs on the manager's own executor
            NFDisplayFilterRepositorySet saved = null;
            for (int i = 0; i < 100 && saved == null; i++) {
                Thread.sleep(100);
                saved = NFDisplayFilterPersistence.parseUserDisplayFiltersFile12(dir);
            }
            assertNotNull(saved);
            assertTrue(saved.getFilterRepository().containsEntry(UUID.fromString("9142036b-03a0-46d4-a598-b1b2aca59e48")));
        } finally {
            manager.shutdown();
        }
    }
}
