/*
 * Runs one packet-capture job at a time on a background thread and keeps each job's outcome by job
 * id so callers can poll for it. requestTcpdump claims the single job slot under
 * tcpdumpGenerationLock and starts a worker that calls getTcpdump. getTcpdump either runs the
 * capture on this node or fetches a zip from a started remote node through LogConsolidator. The
 * worker stores a FileJobResult in tcpdumpResults and frees the slot in its finally block. Results
 * are read by id or all together, removeTcpdumpResult drops an entry and its file, and the capture
 * directory is emptied at construction and at shutdown.
 */
package com.melritix.lanet.server.core.services;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ex.FileCreationJobRunningException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.server.core.node.services.LogConsolidatorServerActivator;
import com.melritix.lanet.server.core.service.FileJobResult;
import com.melritix.lanet.server.log.LogConsolidator;
import com.melritix.lanet.server.log.TcpdumpExporterTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TcpdumpManager {
    private static final Logger LOGGER = LogManager.getLogger();

    private final File tcpdumpDir;

    private final NodeManager nodeManager;

    private final LogConsolidator logConsolidator;

    /**
     * Guards the check-and-set of currentTcpdumpJobId, so at most one capture is in progress.
     */
    private final Object tcpdumpGenerationLock = new Object();

    /**
     * The worker thread writes this map while request threads read it, hence the concurrent map;
     * entries stay until removed explicitly or trimmed by deleteExtraTcpdumpResults.
     */
    private final Map<UUID, FileJobResult> tcpdumpResults = new ConcurrentHashMap<>();

    /**
     * Holds the running job's id, or null when idle; volatile so getActiveSessionIds can read it
     * without taking the lock.
     */
    @GuardedBy("tcpdumpGenerationLock")
    private volatile UUID currentTcpdumpJobId;

    public TcpdumpManager(File tcpdumpDir, NodeManager nodeManager, LogConsolidator logConsolidator) throws IOException {
        ValidationUtils.checkAllNull(tcpdumpDir, nodeManager, logConsolidator);
        this.tcpdumpDir = tcpdumpDir;
        this.nodeManager = nodeManager;
        this.logConsolidator = logConsolidator;
        // Creates the directory if needed and then deletes everything in it, so zips left from a
        // previous run never appear as results.
        FileUtils.ensureDir(this.tcpdumpDir, true);
        FileUtils.deleteChildrenRecursively(this.tcpdumpDir);
    }

    /**
     * Returns null only when the local export task reports failure. When the target node is remote
     * but not STARTED, nothing is written, yet the path is still returned; the worker then fails
     * with FileNotFoundException.
     */
    private File getTcpdump(final Ipv4Address deviceIp, final NodeId nodeId, final String networkInterface, final int portNumber, final String protocol, final int timeoutSeconds) throws IOException {
        ValidationUtils.checkNull(deviceIp);
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkEmptyString(networkInterface);

        NodeInfo nodeInfo = nodeManager.getNodeInfo(nodeId);

        // For example, port 443, interface eth0, a 30 second timeout and protocol tcp give
        // "<millis>_<formatted ip>_443_eth0_30_tcp.zip". Without a protocol, the name ends at
        // "_30".
        StringBuilder fileNameBuilder = new StringBuilder()
                .append(Instant.now().toEpochMilli())
                .append("_").append(deviceIp.format())
                .append("_").append(portNumber)
                .append("_").append(networkInterface)
                .append("_").append(timeoutSeconds);
        if (protocol != null) {
            fileNameBuilder.append("_").append(protocol);
        }
        String fileNameWithoutExtension = fileNameBuilder.toString();
        File tcpdumpZipFile = new File(tcpdumpDir, fileNameWithoutExtension.concat(".zip"));

        // On the local node the export runs synchronously in the calling thread, which is the
        // job's worker thread.
        if (this.nodeManager.getLocalNodeId().equals(nodeId)) {
            TcpdumpExporterTask tcpdumpExporterTask = new TcpdumpExporterTask(tcpdumpZipFile, fileNameWithoutExtension, deviceIp, networkInterface, portNumber, protocol, timeoutSeconds);
            if (!tcpdumpExporterTask.call()) {
                return null;
            }
        } else {
            if (nodeInfo.getState() == NodeState.STARTED) {
                LOGGER.info("Attempting to get tcpdump from remote node: {} - {} and write it to {}.", () -> nodeInfo.getName(), () -> nodeId, () -> tcpdumpZipFile);
                ByteBuffer byteBuffer = this.logConsolidator.retrieveRemoteTcpdump(nodeId, timeoutSeconds, deviceIp, fileNameWithoutExtension, networkInterface, portNumber, protocol);
                // The bytes received from the remote node become the zip file's contents.
                LogConsolidatorServerActivator.FileWriterHelper.writeReceivedFileContents(byteBuffer, tcpdumpZipFile);
                LOGGER.info("The tcpdump should be written to " + tcpdumpZipFile);
            }
        }
        return tcpdumpZipFile;
    }

    public UUID requestTcpdump(final Ipv4Address deviceIp, final NodeId nodeId, final String networkInterface, final int portNumber, final String protocol, final int timeoutSeconds) {
        ValidationUtils.checkNull(deviceIp);
        ValidationUtils.checkNull(nodeId);
        ValidationUtils.checkEmptyString(networkInterface);
        // The check and the assignment of the job id happen under one lock, so two concurrent
        // requests cannot both start; the second one throws.
        synchronized (tcpdumpGenerationLock) {
            if (currentTcpdumpJobId != null) {
                throw new FileCreationJobRunningException("Another tcpdump process is already running");
            }

            UUID fileJobId = UUID.randomUUID();
            currentTcpdumpJobId = fileJobId;

            ThreadManagement.performInThread(
                    () -> {
                        long startTimeMillis = System.currentTimeMillis();
                        ImmutableList<NodeId> nodeIds = CollectionUtils.toImmutableList(nodeId);
                        try {
                            File zipFile = getTcpdump(deviceIp, nodeId, networkInterface, portNumber, protocol, timeoutSeconds);
                            // A result is recorded at once. If any check below fails, the catch
                            // overwrites it with a result that has a null file and carries the
                            // exception.
                            tcpdumpResults.put(fileJobId, new FileJobResult(fileJobId, zipFile, startTimeMillis, nodeIds, null, null));
                            if (zipFile == null) {
                                throw new NullPointerException("Failed to execute tcpdump command");
                            }

                            if (!zipFile.exists()) {
                                throw new FileNotFoundException("Tcpdump file was not created at path " + zipFile.getPath());
                            }

                            if (!zipFile.canRead()) {
                                throw new AccessDeniedException("Enable to read tcpdump file at path " + zipFile.getPath() + " due to insufficient permission");
                            }
                            tcpdumpResults.put(fileJobId, new FileJobResult(fileJobId, zipFile, startTimeMillis, nodeIds, null, null));
                            // Older results are trimmed only after a successful capture, because
                            // failures skip this line.
                            deleteExtraTcpdumpResults();
                        } catch (Exception e) {
                            LOGGER.error("Tcpdump failure exception during create tcp file ", e);
                            tcpdumpResults.put(fileJobId, new FileJobResult(fileJobId, null, startTimeMillis, nodeIds, null, e));
                        } finally {
                            // The slot is cleared only if it still holds this job's id. If
                            // shutdown has already reset it and a newer job has claimed it, the
                            // newer id is left alone.
                            synchronized (tcpdumpGenerationLock) {
                                if (fileJobId.equals(currentTcpdumpJobId)) {
                                    currentTcpdumpJobId = null;
                                }
                            }
                        }
                    },
                    "TcpdumpManager.TcpdumpTask"
            );
            // This is always fileJobId: the worker's finally must take the same lock, so it cannot
            // clear the field before this method returns.
            return currentTcpdumpJobId;
        }
    }

    /**
     * Throws for ids that never existed and for ids already removed or trimmed.
     */
    public FileJobResult getTcpdumpResult(UUID fileJobId) throws NoSuchObjectException {
        ValidationUtils.checkNull(fileJobId);
        FileJobResult fileJobResult = this.tcpdumpResults.get(fileJobId);
        if (fileJobResult == null) {
            throw new NoSuchObjectException("No tcpdump result for job id: " + fileJobId);
        }
        return fileJobResult;
    }

    public List<FileJobResult> getAllTcpdumpResults() {
        return CollectionUtils.toImmutableList(tcpdumpResults.values());
    }

    /**
     * The list has at most one id, because only one capture can run at a time.
     */
    public List<UUID> getActiveSessionIds() {
        UUID fileJobId = currentTcpdumpJobId;
        return fileJobId != null ? CollectionUtils.toImmutableList(fileJobId) : CollectionUtils.emptyImmutableList();
    }

    /**
     * Returns the removed result, or null if the id had no entry.
     */
    public FileJobResult removeTcpdumpResult(UUID fileJobId) {
        ValidationUtils.checkNull(fileJobId);
        FileJobResult fileJobResult = this.tcpdumpResults.remove(fileJobId);
        LargeFileUtils.deleteFile(fileJobResult);
        return fileJobResult;
    }

    private void deleteExtraTcpdumpResults() {
        // The list is copied before it is handed to LargeFileUtils. Each chosen result is then
        // removed through removeTcpdumpResult, which also deletes its file.
        List<FileJobResult> resultsToDelete = LargeFileUtils.getExtraFilesToDelete(new ArrayList<>(tcpdumpResults.values()));
        if (resultsToDelete != null) {
            for (FileJobResult fileJobResult : resultsToDelete) {
                removeTcpdumpResult(fileJobResult.getFileJobId());
            }
        }
    }

    /**
     * Frees the job slot without stopping a running worker, and deletes the files on disk. Entries
     * in tcpdumpResults are kept.
     */
    public void shutdown() {
        synchronized (tcpdumpGenerationLock) {
            if (currentTcpdumpJobId != null) {
                currentTcpdumpJobId = null;
            }
            if (this.tcpdumpDir != null) {
                FileUtils.deleteChildrenRecursively(this.tcpdumpDir);
            }
        }
    }
}
