/*
 * Checks that building a FilterManager over a directory whose filters file cannot be parsed leaves
 * a byte-for-byte copy of that file under a .bak name.
 */
package com.melritix.lanet.commons.core.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.melritix.lanet.commons.core.service.FileLocationsImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilterManagerTest {

    @Test
    void anUnreadableFiltersFileIsKeptBeforeItCanBeOverwritten(@TempDir File dir) throws Exception {
        // The unclosed tag makes the file malformed XML.
        Files.write(new File(dir, FilterManager.FILTERS_XML_FILE).toPath(), "<filters".getBytes(StandardCharsets.UTF_8));

        new FilterManager(new FileLocationsImpl(dir));

        // The filter accepts the filters file name, a dot, anything, then .bak, so the test does
        // not depend on what sits in between. Exactly one such copy must exist.
        File[] kept = dir.listFiles((d, name) -> name.startsWith(FilterManager.FILTERS_XML_FILE + ".") && name.endsWith(".bak"));
        assertEquals(1, kept.length);
        assertEquals("<filters", new String(Files.readAllBytes(kept[0].toPath()), StandardCharsets.UTF_8));
    }
}
