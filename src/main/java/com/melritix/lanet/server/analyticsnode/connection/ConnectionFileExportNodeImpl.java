/*
 * Produces the connection file and returns its bytes by running the export tool against the app
 * data and config directories. It then reads analytics-node.conn from the app data directory into
 * a buffer and deletes the file. It is reached through reflective invocation from
 * AggRxConnectionFileExportActor; the interface fetch method is rejected here.
 */
package com.melritix.lanet.server.analyticsnode.connection;

import com.melritix.commons.io.FileManagement;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.FixedByteBuffer;
import com.melritix.lanet.analyticsnode.main.ExportAnalyticsNodeConnectionFile;
import com.melritix.lanet.analyticsnode.main.ExportAnalyticsNodeConnectionFileCommon;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.node.NodeId;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionFileExportNodeImpl implements ConnectionFileExport {

    private static final Logger LOGGER = LogManager.getLogger();
    private final FileLocations fileLocations;

    public ConnectionFileExportNodeImpl(FileLocations fileLocations) {
        this.fileLocations = fileLocations;
    }

    @Override
    public void fetchAnalyticsNodeConnectionFile(NodeId nodeId, String password, File destFile, long timeout) {
        throw new UnsupportedOperationException("unsupported!");
    }

    public ByteBuffer returningFetchedAnalyticsNode(String password) {
        // The password is passed as the last positional argument, after the two directory options.
        String[] args = new String[]{
                "-DataDir", fileLocations.getAppDataDir().getAbsolutePath(),
                "-ConfigDir", FileManagement.getConfigDir().getAbsolutePath(),
                password
        };
        try {
            ExportAnalyticsNodeConnectionFileCommon.doExport(false, ExportAnalyticsNodeConnectionFile.class, args);
            File stub = FileUtils.getFileForPath(fileLocations.getAppDataDir(), new String[]{"analytics-node.conn"});

            // A missing file raises IllegalArgumentException, which the outer catch then wraps in
            // a second one.
            if (!stub.exists()) {
                throw new IllegalArgumentException("File at " + stub.getAbsolutePath() + " does not exist...");
            }

            try (
                    FileInputStream fis = new FileInputStream(stub);
                    BufferedInputStream bis = new BufferedInputStream(fis);
                    DataInputStream dis = new DataInputStream(bis);) {

                // The array is sized to the whole file and readFully fills it, so a 2048-byte file
                // gives a 2048-byte buffer.
                byte[] bytearray = new byte[(int) stub.length()];
                dis.readFully(bytearray);

                return new FixedByteBuffer(bytearray);
            } finally {
                // Runs whether or not reading succeeded, so the exported file is removed after
                // each call.
                FileUtils.deleteRecursively(stub);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

}
