/*
 * Exports a node connection file protected by one password, then imports it with a different one,
 * and checks that the ZipException thrown by the import says "wrong password" in its text. The
 * export uses a server data directory and a server certificate manager. The import uses a separate
 * node data directory and a node certificate manager. Both directories live under the JUnit
 * temporary directory.
 */
package com.melritix.lanet.server.management.nodeini;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.server.core.security.remoting.RemotingCertNodeManagerImpl;
import com.melritix.lanet.server.core.security.remoting.RemotingCertServerManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.UUID;
import java.util.zip.ZipException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TransferNodeConnManagerTest {

    /**
     * JUnit fills this with a fresh directory for each test and deletes it afterwards, so the two
     * data directories and the export file start empty every run.
     */
    @TempDir
    Path tempDir;

    /**
     * The node console tells a wrong password from other zip errors by the words "wrong password".
     */
    @Test
    void wrongPasswordIsReportedAsSuch() throws Exception {
        final File serverDataDir = Files.createDirectories(tempDir.resolve("server-data")).toFile();
        final File nodeDataDir = Files.createDirectories(tempDir.resolve("node-data")).toFile();
        // The file does not exist beforehand; exportNodeConn creates it, and the import reads that
        // same path.
        final File connFile = tempDir.resolve("edge." + TransferNodeConnManager.EXPORT_EXTENSTION).toFile();
        final TransferNodeConnManager manager = new TransferNodeConnManager();
        manager.exportNodeConn(null, connFile.getPath(), "right-password", serverDataDir, new RemotingCertServerManagerImpl(serverDataDir),
                new RemoteConfParams(new NodeId(UUID.randomUUID()), "edge", Collections.emptyList()));

        // Only the password differs from the export call, so a ZipException here comes from the
        // password check and not from a missing or different file.
        final ZipException e = assertThrows(ZipException.class, () -> manager.validateAndImportNodeConn(null, connFile, "wrong-password",
                new RemotingCertNodeManagerImpl(nodeDataDir), nodeDataDir));

        // toString carries the exception class name as well as the message, and the same string is
        // the failure message so a mismatch shows what was actually reported.
        assertTrue(e.toString().contains("wrong password"), e.toString());
    }
}
