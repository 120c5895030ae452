/*
 * Checks that the legacy restore for format 0.1 system view settings returns null instead of a
 * partial result when one attribute cannot be read. The XML is written into a JUnit temporary
 * folder under the file name the restore looks for. Every attribute holds a usable value except
 * nFlows.
 */
package com.melritix.lanet.client.ui.netflow.persistence.legacy;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.melritix.lanet.netflow.filters.display.NFDisplayFilterClientManager;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetflowSystemViewSettingsPersistence1802Test {

    /** Knows no filter names, so the 0.1 restore falls back to the no-filtering UUID. */
    private static final NFDisplayFilterClientManager NO_FILTERS = (NFDisplayFilterClientManager) Proxy.newProxyInstance(
            NFDisplayFilterClientManager.class.getClassLoader(), new Class<?>[]{NFDisplayFilterClientManager.class}, (proxy, method, args) -> null);

    @Test
    void aFormat01FileWithAnUnreadableFlowCountRestoresNothing(@TempDir Path folder) throws Exception {
        // nFlows holds the word ten instead of a number; the other attributes are valid, so this
        // one field decides the outcome.
        Files.write(folder.resolve("NetFlowSystemViewSettings.xml"), ("<netflow fileFormatVersion=\"0.1\">"
                + "<systemview fileFormatVersion=\"0.1\" mergeFlows=\"true\" displayFilter=\"None\" nFlowSet=\"TOP_N\" nFlows=\"ten\"/>"
                + "</netflow>").getBytes(StandardCharsets.UTF_8));

        // The folder is passed, not the file; the restore finds the file name by itself.
        assertNull(NetflowSystemViewSettingsPersistence1802.restoreSytemViewSettings(folder.toFile(), NO_FILTERS));
    }
}
