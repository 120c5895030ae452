/*
 * Tests two things: the display filter manager's defaults on a first start, and the migration of a
 * legacy 0.1 filters file. The first test routes every FileLocations call to an empty temp dir and
 * builds the manager. It checks the alerting filter names by fixed UUIDs and the default filter
 * group, then polls until the saved user file can be parsed. The other two tests write a legacy
 * file with legacyFile and read it through restoreDisplayFilters02.
 */
package com.melritix.lanet.netflow.filters.display;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;
import com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.NFDisplayFilterPersistence;
import com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy.FilterBy;
import com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy.FilterSettings;
import com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy.NFDisplayFilterPersistence18;
import com.melritix.lanet.server.core.tech.netflow.filter.display.persistence.legacy.NetflowDisplayFiltersMap;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NFDisplayFilterServerManagerDefaultsTest {

    /**
     * Every method of the returned proxy answers null, which is all these collaborators need here;
     * a method declared to return a primitive would throw NullPointerException when called on it.
     */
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
        // Every FileLocations method returns the temp dir, so every location the manager asks for
        // is that one directory; it starts empty, which makes this a first start.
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
            // Polls at most 100 times, 100 ms apart, about 10 s in all, and stops at the first
            // non-null parse; a null result is taken as not saved yet.
            for (int i = 0; i < 100 && saved == null; i++) {
                Thread.sleep(100);
                saved = NFDisplayFilterPersistence.parseUserDisplayFiltersFile12(dir);
            }
            assertNotNull(saved);
            assertTrue(saved.getFilterRepository().containsEntry(UUID.fromString("9142036b-03a0-46d4-a598-b1b2aca59e48")));
        } finally {
            // Shutting down in finally stops the manager even when an assertion above fails.
            manager.shutdown();
        }
    }

    private static File legacyFile(Path dataDir, String dscp) {
        FilterSettings settings = new FilterSettings();
        settings.setFilterName("Web");
        settings.addFilterBy(FilterBy.IPADDRESS);
        settings.setIpadString("10.1.1.1");
        settings.setDscp(dscp);
        NetflowDisplayFiltersMap map = NetflowDisplayFiltersMap.newInstance();
        map.put("Web", settings);
        NFDisplayFilterPersistence18.saveDisplayFilters01(dataDir.toFile(), map);
        return dataDir.toFile();
    }

    /** A 0.1 filter saved without a DSCP value still migrates. */
    @Test
    void legacyFilterWithoutDscpMigrates(@TempDir Path dataDir) throws Exception {
        // The empty DSCP string is the case under test; finding the entry by the name "Web" shows
        // the filter came through the migration.
        NFDisplayFilterRepositorySet set = NFDisplayFilterPersistence18.restoreDisplayFilters02(legacyFile(dataDir, ""));
        assertNotNull(set.getFilterRepository().getEntry("Web"));
    }

    /** Reading the migrated 0.2 file back gives the IP filter and no country filter. */
    @Test
    void migratedIpFilterReadsBackWithoutCountryFilter(@TempDir Path dataDir) throws Exception {
        File dir = legacyFile(dataDir, "46 (EF)");
        // This first restore does the migration; the asserts use the second restore, which reads a
        // directory that has already been through one restore.
        NFDisplayFilterPersistence18.restoreDisplayFilters02(dir);
        NFDisplayFilterSettingsEntry entry = (NFDisplayFilterSettingsEntry) NFDisplayFilterPersistence18.restoreDisplayFilters02(dir)
                .getFilterRepository().getEntry("Web").getFilterEntries().get(0);
        assertEquals("10.1.1.1", entry.getIpv4Filter().getSourceValuesString());
        // The legacy filter set only an IP address filter, so the migrated entry has no country
        // filter.
        assertNull(entry.getCountryFilter());
    }
}
