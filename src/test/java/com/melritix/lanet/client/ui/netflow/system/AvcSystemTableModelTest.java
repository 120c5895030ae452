/*
 * Checks that saving an AvcSystemTableModel with no rows to CSV still writes a header starting
 * with the Filter Name and Protocol columns. Every method of the services proxy returns null, and
 * the file is written to a JUnit temporary directory.
 */
package com.melritix.lanet.client.ui.netflow.system;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.nfstore.flex.technology.FlowTechnologyType;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AvcSystemTableModelTest {

    private static final ClientServices NO_SERVICES = (ClientServices) Proxy.newProxyInstance(
            ClientServices.class.getClassLoader(), new Class<?>[]{ClientServices.class}, (proxy, method, args) -> null);

    @Test
    void savingAnEmptyTableWritesTheHeader(@TempDir File dir) throws Exception {
        File file = new File(dir, "flows.csv");

        new AvcSystemTableModel(NO_SERVICES, FlowTechnologyType.AVC).saveToCsv(file);

        // The file is decoded as UTF-8 and only its start is checked, so columns after Protocol
        // can change without affecting this test.
        assertTrue(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).startsWith("Filter Name,Protocol,"));
    }
}
