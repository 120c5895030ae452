/*
 * Initializes application properties on a temporary directory and writes an akka.conf to the
 * resolved data directory. The file's block has a node id but no node name. The test then runs
 * node initialization and checks that the file still exists. It deletes the file at the end
 * because the data directory can lie outside the temporary one.
 */
package com.melritix.lanet.common.core.service;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationPropertiesTest {

    @Test
    void akkaConfWithoutNodeNameIsKept(@TempDir File dir) throws Exception {
        // The datadir option is set once per JVM, so the file goes where app.datadir resolves.
        ApplicationProperties.initialize(dir, dir);
        File dataDir = new File(ApplicationProperties.getProperty("app.datadir"));
        // The resolved data directory may not exist yet, so it is created before the file is
        // written.
        dataDir.mkdirs();
        File akkaConf = new File(dataDir, "akka.conf");
        Files.write(akkaConf.toPath(), "liveaction-node { node-id = \"0c9a3a7e-3c5e-4d4b-9b7e-2b8f0e6d1a11\" }\n".getBytes());

        ApplicationProperties.initializePropertiesOnNode(dir, dir);

        assertTrue(akkaConf.exists());
        akkaConf.delete();
    }
}
