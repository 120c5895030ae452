/*
 * Builds the colors service over a FileLocations proxy that answers every call with an empty temp
 * directory. No saved palette exists there, so loading falls back to the bundled one.
 */
package com.melritix.lanet.server.core.colors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.melritix.lanet.commons.core.service.FileLocations;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ColorsServiceImplTest {

    /** Without a saved palette the bundled one is read: unknown names get their hashed Class_n color. */
    @Test
    void bundledPaletteGivesEveryClassColor(@TempDir Path dataDir) {
        File dir = dataDir.toFile();
        // The handler returns the same directory for any FileLocations method, whatever it asks
        // for.
        FileLocations fileLocations = (FileLocations) Proxy.newProxyInstance(FileLocations.class.getClassLoader(),
                new Class<?>[]{FileLocations.class}, (proxy, method, args) -> dir);
        ColorsServiceImpl service = new ColorsServiceImpl(fileLocations);

        service.loadColors();

        // Class_0 through Class_19 must all resolve, which covers the twenty slots a default color
        // is taken from.
        for (int i = 0; i < 20; i++) {
            assertNotNull(service.getColor("Class_" + i), "Class_" + i);
        }
        // "ab".hashCode() % 20 == 5
        assertEquals(service.getColor("Class_5"), service.getDefaultColor("ab"));
    }
}
