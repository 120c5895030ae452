/*
 * Checks that creating an NFViewSettingsManagerImpl where no settings exist yet leads to default
 * settings being written to the application data folder. The FileLocations proxy answers every
 * call with the JUnit temporary directory, and every display filter manager method returns null.
 * The test then reads the saved file back through NFViewSettingsPersistence until a result appears
 * or ten seconds pass.
 */
package com.melritix.lanet.client.ui.netflow;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.melritix.lanet.client.ui.netflow.persistence.NFViewSettingsPersistence;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NFViewSettingsManagerImplTest {

    @TempDir
    File appDataDir;

    @Test
    void defaultSettingsAreSavedOnFirstStart() throws Exception {
        // Every FileLocations method returns the same directory, so any location the manager asks
        // for lies inside the temporary folder.
        final FileLocations fileLocations = (FileLocations) Proxy.newProxyInstance(
                FileLocations.class.getClassLoader(), new Class<?>[]{FileLocations.class}, (proxy, method, args) -> appDataDir);
        final NFDisplayFilterClientManager filterManager = (NFDisplayFilterClientManager) Proxy.newProxyInstance(
                NFDisplayFilterClientManager.class.getClassLoader(), new Class<?>[]{NFDisplayFilterClientManager.class}, (proxy, method, args) -> null);

        NFViewSettingsManagerImpl.newInstance(fileLocations, filterManager);

        // The save runs on the manager's own executor thread.
        final long deadline = System.currentTimeMillis() + 10000L;
        // Polls every 50 ms until the deadline. The assertion after the loop repeats the restore,
        // so a timeout fails the test instead of passing.
        while ((NFViewSettingsPersistence.restoreViewSettings(appDataDir) == null) && (System.currentTimeMillis() < deadline)) {
            Thread.sleep(50L);
        }
        assertNotNull(NFViewSettingsPersistence.restoreViewSettings(appDataDir));
    }
}
