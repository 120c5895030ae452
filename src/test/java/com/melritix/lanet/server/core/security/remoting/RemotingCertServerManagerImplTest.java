/*
 * Checks that RemotingCertServerManagerImpl reports a node certificate it cannot write. The target
 * path lies in a folder that does not exist under the temporary directory, so generating the
 * certificate must throw IllegalArgumentException.
 */
package com.melritix.lanet.server.core.security.remoting;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.melritix.lanet.commons.node.NodeId;

import java.io.File;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RemotingCertServerManagerImplTest {

    @Test
    void aNodeCertificateThatCannotBeWrittenIsReported(@TempDir Path tempDir) {
        RemotingCertServerManagerImpl manager = new RemotingCertServerManagerImpl(tempDir.toFile());
        // The folder is never created, so nothing can be written to this file.
        File inMissingFolder = tempDir.resolve("no-such-folder").resolve("remoting.certs").toFile();

        assertThrows(IllegalArgumentException.class, () -> manager.generateNodeCertificate(new NodeId(UUID.randomUUID()), inMissingFolder));
    }
}
