/*
 * Checks that saving a dashboard does not overwrite a settings file the service cannot parse. The
 * test writes a truncated XML document where the service looks for its widget configuration. It
 * expects the save to throw PropNodeStoreException and then compares the file byte for byte with
 * what was written.
 */
package com.melritix.lanet.server.core.node.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritix.commons.propnode.PropNodeImpl;
import com.melritix.commons.propnode.store.PropNodeStoreException;
import com.melritix.lanet.commons.core.service.FileLocationsImpl;
import com.melritix.lanet.commons.core.widget.WidgetSettingsDto;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WidgetDashboardServiceImplTest {

    @TempDir
    File dir;

    @Test
    void saveLeavesAnUnreadableSettingsFileAlone() throws Exception {
        Path file = new File(dir, "widget.config.xml").toPath();
        // The element is left open, so the document cannot be parsed.
        String unreadable = "<users><alice";
        Files.write(file, unreadable.getBytes(StandardCharsets.UTF_8));
        WidgetDashboardServiceImpl service = new WidgetDashboardServiceImpl(new FileLocationsImpl(dir));

        assertThrows(PropNodeStoreException.class,
                () -> service.saveDashboard("bob", new WidgetSettingsDto(new PropNodeImpl("bob"), 100, 200)));
        // The file must still hold exactly the unparseable text.
        assertEquals(unreadable, new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }
}
