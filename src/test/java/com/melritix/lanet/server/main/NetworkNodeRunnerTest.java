/*
 * Checks that a remote network node whose accept port is 0 comes out with its broker disabled.
 */
package com.melritix.lanet.server.main;

import static org.junit.jupiter.api.Assertions.assertFalse;

import com.melritix.lanet.common.core.service.ApplicationProperties;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NetworkNodeRunnerTest {

    @Test
    void aRemoteBrokerWithAnInvalidAcceptPortStaysDisabled(@TempDir File dataDir) throws Exception {
        File configDir = new File(dataDir, "config");
        configDir.mkdirs();
        // The node is enabled with the remote role and a central server, so the accept port of 0
        // is the only reason left for the broker to stay off.
        Files.writeString(new File(configDir, "application.properties").toPath(),
                "networknode.enabled=true\nnetworknode.name=node1\nnetworknode.role=remote\nnetworknode.accept.port=0\n"
                        + "networknode.central.server.address=10.0.0.1\nnetworknode.central.server.port=61616\n");
        // The properties are loaded from the config and data directories before the node config is
        // built, because that build reads them.
        ApplicationProperties.initialize(configDir, dataDir);

        assertFalse(NetworkNodeRunner.makeNetworkNodeConfig().isBrokerEnabled());
    }
}
