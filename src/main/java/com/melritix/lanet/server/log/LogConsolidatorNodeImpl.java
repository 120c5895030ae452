/*
 * Both operations follow the same path: build a zip file path in the application data directory,
 * run an exporter task synchronously through call(), then hand the file and the task's success
 * flag to readAndDelete. That method returns the zip's bytes and removes the file on every
 * outcome, so each request leaves no temporary file behind.
 */
package com.melritix.lanet.server.log;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.common.main.LogZipupExporterTask;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.node.NodeId;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The node's side of {@link LogConsolidator}: zips this node's logs, or takes a packet capture here,
 * into a temporary file in the application data directory and answers with its content. A failure
 * is thrown to the caller as IllegalStateException.
 */
public class LogConsolidatorNodeImpl implements LogConsolidator {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The node name shows up in the log lines and feeds the default log zip file name.
     */
    private final String name;
    private final FileLocations fileLocations;

    public LogConsolidatorNodeImpl(String name, FileLocations fileLocations) {
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(fileLocations);
        this.name = name;
        this.fileLocations = fileLocations;
    }

    @Override
    public ByteBuffer retrieveRemoteLogFor(NodeId nodeId, String appVersion, List<LogZipupExporterTask.LogsSelector> logsSelectors) {
        ValidationUtils.checkAllNull(appVersion, logsSelectors);

        // A selector only goes into the file name when exactly one is given. With two selectors,
        // for example, null is passed and the default name does not single one out.
        LogZipupExporterTask.LogsSelector selector = logsSelectors.size() == 1 ? logsSelectors.get(0) : null;
        File zipFile = new File(fileLocations.getAppDataDir(), LogZipupExporterTask.getDefaultName(name, null, selector) + ".zip");
        LOGGER.info("Zipping the logs of node {} to {}", name, zipFile);
        LogZipupExporterTask task = new LogZipupExporterTask(zipFile.getPath(), fileLocations.getAppDataDir(),
                fileLocations.getSharedAppDataDir(), appVersion, logsSelectors, null);
        return readAndDelete(zipFile, task.call(), "log zip");
    }

    @Override
    public ByteBuffer retrieveRemoteTcpdump(NodeId nodeId, int timeoutSeconds, Ipv4Address deviceIp, String fileNameWithoutExtension,
            String networkInterface, int portNumber, String protocol) {
        // The zip file name is built from the caller's base name.
        File zipFile = new File(fileLocations.getAppDataDir(), fileNameWithoutExtension + ".zip");
        LOGGER.info("Capturing packets on node {} to {}", name, zipFile);
        TcpdumpExporterTask task = new TcpdumpExporterTask(zipFile, fileNameWithoutExtension, deviceIp, networkInterface, portNumber, protocol,
                timeoutSeconds);
        return readAndDelete(zipFile, task.call(), "tcpdump");
    }

    /**
     * created is the task's own success flag. The file's existence is checked as well.
     */
    private static ByteBuffer readAndDelete(File file, boolean created, String what) {
        try {
            // Both conditions are needed. A task that reports success without leaving the file
            // still fails, and it fails with a create error rather than a read error.
            if (!created || !file.exists()) {
                throw new IllegalStateException(String.format("failed to create the %s %s", what, file));
            }
            // The whole zip is read into memory before the file is removed.
            return ByteBufferUtils.toImmutableByteBuffer(file);
        } catch (IOException e) {
            throw new IllegalStateException(String.format("failed to read the %s %s", what, file), e);
        } finally {
            // This runs on success, on a create failure and on a read failure alike. A file that
            // cannot be deleted is only logged, so it never hides the result or the exception
            // already thrown.
            if (file.exists() && !file.delete()) {
                LOGGER.warn("Unable to delete {}", file);
            }
        }
    }
}
