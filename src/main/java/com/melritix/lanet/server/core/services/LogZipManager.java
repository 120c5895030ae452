/*
 * Runs one background job at a time that gathers log zips from a list of nodes and bundles them
 * into a single timestamped zip in logZipDir. Remote nodes are fetched in parallel through the log
 * consolidator, and the local server's logs come from LargeFileUtils. requestNodeLogs claims the
 * single job slot (currentLogZipFileId) under logZipCreationLock and starts a worker thread, which
 * frees the slot in its finally block. A node that fails adds a text file to the bundle and an
 * entry to the error map. Finished jobs become FileJobResults in a concurrent map that callers
 * query, list or remove, and extra results are pruned after each successful job.
 */
package com.melritix.lanet.server.core.services;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.parallel.KeyedResult;
import com.melritix.commons.concurrent.parallel.Parallel;
import com.melritix.commons.ex.FileCreationJobRunningException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.io.FileUtils;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.main.AppVersionManager;
import com.melritix.lanet.common.main.LogZipupExporterTask;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.main.SDFLoggerUtil;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeState;
import com.melritix.lanet.commons.util.SystemLogUtils;
import com.melritix.lanet.server.core.node.services.LogConsolidatorServerActivator;
import com.melritix.lanet.server.core.service.FileJobResult;
import com.melritix.lanet.server.log.LogConsolidator;
import com.melritix.lanet.server.management.backup.ZipArchiverImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipOutputStream;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogZipManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * A node with this name is skipped by the remote fetch, and its directory under appData/nodes
     * survives the cleanup in aggregateZipFiles.
     */
    private static final String LOCAL_NODE_NAME = "Local";

    private final AppVersionManager appVersionManager;
    private final FileLocations fileLocations;

    private final LogConsolidator logConsolidator;

    private final File logZipDir;

    private final NodeManager nodeManager;

    /**
     * Guards the check-and-set of currentLogZipFileId in requestNodeLogs, the worker's finally
     * block and shutdown, so two jobs can never both claim the slot.
     */
    private final Object logZipCreationLock = new Object();

    // completed log zip file results, keyed by job id
    private final Map<UUID, FileJobResult> logZipFileResults = new ConcurrentHashMap<>();
    // current zip file being generated. Protected by logZipCreationLock
    @GuardedBy("logZipCreationLock")
    private volatile UUID currentLogZipFileId;

    /**
     * Creates an instance of {@code LogZipManager}.
     *
     * @param appVersionManager    A non-null AppVersionManager.
     * @param fileLocations        A non-null FileLocations.
     * @param logConsolidator      A non-null LogConsolidator.
     * @param logZipDir            A non-null File.
     * @param nodeManager          A non-null NodeManager.
     * @throws IOException
     */
    public LogZipManager(final AppVersionManager appVersionManager, final FileLocations fileLocations, final LogConsolidator logConsolidator, final File logZipDir, final NodeManager nodeManager) throws IOException {
        super();
        ValidationUtils.checkAllNull(appVersionManager, fileLocations, logConsolidator, logZipDir, nodeManager);
        this.appVersionManager = appVersionManager;
        this.fileLocations = fileLocations;
        this.logConsolidator = logConsolidator;
        this.logZipDir = logZipDir;
        this.nodeManager = nodeManager;
        // The results map starts empty, so any zip left in the directory from an earlier run has
        // no entry pointing at it and is deleted.
        FileUtils.ensureDir(this.logZipDir, true);
        FileUtils.deleteChildrenRecursively(this.logZipDir);
    }

    /**
     * Returns the job id at once, while the zip is still being built. Callers poll
     * getLogZipFileResult with that id, which throws NoSuchObjectException until the worker stores
     * a result. nodeIds must be non-empty, and a second request throws while a job holds the slot.
     */
    public UUID requestNodeLogs(List<NodeId> nodeIds, final List<LogZipupExporterTask.LogsSelector> logsSelectors, final String webLogsUrl) throws FileCreationJobRunningException {
        ValidationUtils.checkEmptyCollection(nodeIds);
        ValidationUtils.checkNull(logsSelectors);

        synchronized (logZipCreationLock) {
            if (currentLogZipFileId != null) {
                throw new FileCreationJobRunningException("Another Log zip creation process is already running");
            }

            final UUID fileJobId = UUID.randomUUID();
            currentLogZipFileId = fileJobId;
            // Remote fetch tasks on the Parallel threads and the local-log step on the worker
            // thread all write here at the same time.
            final Map<NodeId, String> nodeErrors = Collections.synchronizedMap(new HashMap<>());
            ThreadManagement.performInThread(() -> {
                final long startTimeMillis = System.currentTimeMillis();
                // The name is the timestamp followed by "_logs", and it is made unique inside
                // logZipDir, so two jobs started in the same millisecond still get different
                // files.
                final File logFile = getUniqueFile(startTimeMillis);
                try {
                    // Vector's synchronized add lets the parallel node tasks append to these lists
                    // concurrently.
                    final Vector<File> zipList = new Vector<>();
                    final Vector<File> errorTextFileList = new Vector<>();

                    // Each node task catches its own IOException and records it in nodeErrors, so
                    // one failing node does not stop the others. A node named LOCAL_NODE_NAME is
                    // skipped inside getRemoteNodeLogs, because the local logs are collected
                    // below.
                    final Parallel<NodeId, Void> parallel = Parallel.run(nodeIds, nodeId -> {
                        try {
                            return getRemoteNodeLogs(nodeId, zipList, errorTextFileList, nodeErrors);
                        } catch (IOException e) {
                            String errorMessage = "Unable to get the logs from the node due to " + e.getMessage();
                            LOGGER.error(errorMessage);
                            nodeErrors.put(nodeId, errorMessage);
                        }
                        return null;
                    });

                    // The local logs are collected on the worker thread while the remote fetches
                    // are still running.
                    if (isListContainsLocalNode(nodeIds)) {
                        try {
                            File zipFile = LargeFileUtils.getServerLogs(appVersionManager, fileLocations, logsSelectors, webLogsUrl);
                            if (zipFile != null && zipFile.exists()) {
                                zipList.add(zipFile);
                            } else {
                                // The error text file goes into both lists: zipList puts the
                                // message inside the bundle, and errorTextFileList makes sure
                                // aggregateZipFiles deletes it afterwards.
                                Path errorTextFile = new File(SDFLoggerUtil.getLogDir(fileLocations.getAppDataDir()), "server-log.txt").toPath();
                                String errorMessage = "The logs could not be retrieved from the server";

                                zipList.add(SystemLogUtils.writeOutputToFile(errorMessage, errorTextFile.toString()));
                                errorTextFileList.add(errorTextFile.toFile());
                                nodeErrors.put(nodeManager.getLocalNodeId(), errorMessage);
                            }
                        } catch (IOException ioe) {
                            Path errorTextFile = new File(SDFLoggerUtil.getLogDir(fileLocations.getAppDataDir()), "server-log.txt").toPath();
                            zipList.add(SystemLogUtils.writeOutputToFile(ioe.getMessage(), errorTextFile.toString()));
                            errorTextFileList.add(errorTextFile.toFile());
                            nodeErrors.put(nodeManager.getLocalNodeId(), ioe.getMessage());
                        }
                    }

                    // wait for all remote node requests to finish
                    for (final KeyedResult<NodeId, Void> result : parallel) {
                    }

                    // This runs only after the wait loop above, so zipList can no longer grow
                    // while it is being archived.
                    aggregateZipFiles(logFile, zipList, errorTextFileList);
                    logZipFileResults.put(fileJobId, new FileJobResult(
                            fileJobId,
                            logFile,
                            startTimeMillis,
                            CollectionUtils.toImmutableList(nodeIds),
                            CollectionUtils.toImmutableMap(nodeErrors),
                            null));
                    // Pruning runs after the new result is stored, so the new result is counted
                    // among the candidates.
                    deleteExtraLogZipFileResults();
                } catch (final Exception e) {
                    // Any failure, including a failed archive, still stores a result, with a null
                    // file and the exception. A poller therefore always gets an outcome instead of
                    // NoSuchObjectException forever.
                    logZipFileResults.put(fileJobId, new FileJobResult(
                            fileJobId,
                            null,
                            startTimeMillis,
                            CollectionUtils.toImmutableList(nodeIds),
                            CollectionUtils.toImmutableMap(nodeErrors),
                            e));
                } finally {
                    // The slot is cleared only if it still holds this job's id. If shutdown
                    // cleared it and a new job then started, the newer job's id is left alone.
                    synchronized (logZipCreationLock) {
                        if (fileJobId.equals(currentLogZipFileId)) {
                            currentLogZipFileId = null;
                        }
                    }
                }
            }, "LogZipManager.LogZipGenerationTask");

            // The worker cannot clear the slot before this lock is released, because its finally
            // block needs the same lock, so this value equals fileJobId.
            return currentLogZipFileId;
        }
    }

    /**
     * Always returns null, which only fits the Parallel task signature. An unknown id records
     * "Invalid Node Id" and adds nothing to the bundle. A node named LOCAL_NODE_NAME adds nothing.
     * A STARTED node is fetched into nodes/<name>/logs/<name>-log.zip. Any other state adds an
     * error text file. An IOException from the fetch or the write reaches the caller's lambda.
     */
    private Void getRemoteNodeLogs(final NodeId nodeId, final Vector<File> zipList, final Vector<File> errorTextFileList, final Map<NodeId, String> nodeErrors) throws IOException {
        ValidationUtils.checkAllNull(nodeId, zipList, errorTextFileList, nodeErrors);
        final NodeInfo nodeInfo = nodeManager.getNodeInfo(nodeId);
        if (nodeInfo != null) {
            final String nodeName = nodeInfo.getName();
            if (!nodeName.equals(LOCAL_NODE_NAME)) {
                if (nodeInfo.getState() == NodeState.STARTED) {
                    final File nodeStub = new File(getNodeLogsDir(fileLocations.getAppDataDir(), nodeName),
                            nodeName + "-log.zip");
                    LOGGER.info("Attempting to get remote logs from " + nodeName + "-" + nodeId + " and write it to " + nodeStub + ".");
                    final ByteBuffer byteBuffer = logConsolidator.retrieveRemoteLogFor(nodeId, appVersionManager.getVersionString(), LargeFileUtils.getSupportedLogTypes(false));
                    LOGGER.info("[REMOTE_LOGS_CONSOLIDATION] [STEP 2/2] [START] Writing file contents to " + nodeStub.getAbsolutePath());
                    LogConsolidatorServerActivator.FileWriterHelper.writeReceivedFileContents(byteBuffer, nodeStub);
                    LOGGER.info("[REMOTE_LOGS_CONSOLIDATION] [STEP 2/2] [STOP] Wrote file contents to " + nodeStub.getAbsolutePath());
                    // If the write left no file behind, a text file with an error message is
                    // zipped in its place, so the node still shows up in the bundle.
                    if (nodeStub.getParentFile().isDirectory() && nodeStub.exists()) {
                        zipList.add(nodeStub);
                    } else {
                        Path errorTextFile = Paths.get(getNodeLogsDir(fileLocations.getAppDataDir(), nodeName) + "/"
                                + nodeName + "-log.txt");
                        String errorMessage = "The logs could not be retrieved from node " + nodeName;

                        zipList.add(SystemLogUtils.writeOutputToFile(errorMessage, errorTextFile.toString()));
                        errorTextFileList.add(errorTextFile.toFile());
                        nodeErrors.put(nodeId, errorMessage);
                    }
                } else {
                    Path errorTextFile = Paths.get(getNodeLogsDir(fileLocations.getAppDataDir(), nodeName) + "/"
                            + nodeName + "-log.txt");
                    String errorMessage = " The logs could not be retrieved from the " + nodeName + " node because the node is down or disconnected.";
                    zipList.add(SystemLogUtils.writeOutputToFile(errorMessage, errorTextFile.toString()));
                    errorTextFileList.add(errorTextFile.toFile());
                    nodeErrors.put(nodeId, errorMessage);
                }
            }
        } else {
            // An unknown node leaves no trace in the zip itself; it appears only in the result's
            // error map.
            LOGGER.info("Invalid Node Id : {}", nodeId);
            nodeErrors.put(nodeId, "Invalid Node Id");
        }
        return null;
    }

    /**
     * Creates a single zip of the provided zip files.
     *
     * @param logFile
     * @param zipList
     * @param errorTextFileList
     */
    private void aggregateZipFiles(final File logFile, final List<File> zipList, final List<File> errorTextFileList) throws IOException {
        // The finally block deletes the inputs whether archiving succeeds or throws. It also
        // deletes every entry under appData/nodes except one named LOCAL_NODE_NAME, which removes
        // the per-node stubs that getNodeLogsDir created.
        ValidationUtils.checkNull(logFile);
        ValidationUtils.checkNull(zipList);
        ValidationUtils.checkNull(errorTextFileList);

        // The resources close in reverse order (zipper, zos, fos), so the archiver and the zip
        // stream flush before the file is closed.
        try (FileOutputStream fos = new FileOutputStream(logFile); //
             ZipOutputStream zos = new ZipOutputStream(fos); //
             ZipArchiverImpl zipper = new ZipArchiverImpl(zos)) {
            zipper.addFiles(zipList);
        } finally {
            for (File textFile : errorTextFileList) {
                FileUtils.deleteRecursively(textFile);
            }

            for (File zipFile : zipList) {
                FileUtils.deleteRecursively(zipFile);
            }

            for (File file : createFileList(new File(fileLocations.getAppDataDir(), "nodes"))) {
                if (!Objects.equals(file.getName(), LOCAL_NODE_NAME))
                    FileUtils.deleteRecursively(file);
            }
        }
    }

    /**
     * listFiles returns null when the directory is missing or cannot be read, and that case yields
     * an empty list, so the cleanup loop simply does nothing.
     */
    private static List<File> createFileList(final File nodesDir) {
        final List<File> allNodesDir = new ArrayList<>();
        final File[] children = nodesDir.listFiles();

        if (children != null) {
            Collections.addAll(allNodesDir, children);
        }
        return allNodesDir;
    }

    /**
     * A helper method to check if nodeId list contains the local node
     *
     * @param nodeIdList
     * @return true if list contains the local node otherwise false
     */
    private boolean isListContainsLocalNode(final List<NodeId> nodeIdList) {
        final NodeId localNodeId = nodeManager.getLocalNodeId();
        return nodeIdList.stream().anyMatch(node -> node.equals(localNodeId));
    }

    /**
     * Gets the currently active session ids.
     *
     * @return A List of UUID.
     */
    public List<UUID> getActiveSessionIds() {
        // The volatile field is read once, so the null check and the returned value see the same
        // id even if the worker clears the field at the same moment.
        UUID logZipFileId = currentLogZipFileId;
        return (logZipFileId != null) ? CollectionUtils.toImmutableList(logZipFileId) : CollectionUtils.emptyImmutableList();
    }

    /**
     * Gets the file results of the requested 'sessionId'.
     *
     * @param sessionId A UUID.
     * @return A FileJobResult.
     * @throws NoSuchObjectException if there is no zip file available with the given sessionId.
     */
    public FileJobResult getLogZipFileResult(final UUID sessionId) throws NoSuchObjectException {
        ValidationUtils.checkNull(sessionId);
        // An id has an entry only after its job has finished, so an id that is still running, was
        // removed or was pruned throws here.
        final FileJobResult result = logZipFileResults.get(sessionId);
        if (result == null) {
            throw new NoSuchObjectException("No Log zip file available for job Id : " + sessionId);
        }
        return result;
    }

    /**
     * @return An unmodifiable List of all log zip file results that have completed.
     */
    public List<FileJobResult> getAllLogZipFileResults() {
        // Makes a snapshot copy, so results added or removed later do not change the returned
        // list.
        return CollectionUtils.toImmutableList(logZipFileResults.values());
    }

    /**
     * Removes the log zip file results for the given 'sessionId' and returns them.
     *
     * @param sessionId A UUID.
     * @return The removed FileJobResult.
     */
    public FileJobResult removeLogZipFileResult(UUID sessionId) {
        ValidationUtils.checkNull(sessionId);
        // The entry is removed from the map before its file is handed to LargeFileUtils for
        // deletion.
        FileJobResult result = logZipFileResults.remove(sessionId);
        LargeFileUtils.deleteFile(result);
        return result;
    }

    /**
     * Remove stale data.
     */
    private void deleteExtraLogZipFileResults() {
        // The values are copied into a list so that LargeFileUtils works on a fixed snapshot. A
        // null return means there is nothing to prune.
        List<FileJobResult> resultsToDelete = LargeFileUtils.getExtraFilesToDelete(new ArrayList<>(logZipFileResults.values()));
        if (resultsToDelete != null) {
            for (FileJobResult obj : resultsToDelete) {
                removeLogZipFileResult(obj.getFileJobId());
            }
        }
    }


    /**
     * Gets the directory where we save remote node log files
     *
     * @return the directory where remote node logs are located
     */
    private File getNodeLogsDir(File dataDir, String nodeName) throws IOException {
        ValidationUtils.checkAllNull(dataDir, nodeName);
        // For example, dataDir "/data" and node "edge1" give /data/nodes/edge1/logs, which is
        // created if it is absent.
        File nodeLogsDir = FileUtils.getFileForPath(dataDir, "nodes", nodeName, "logs");
        FileUtils.ensureDir(nodeLogsDir, true);
        return nodeLogsDir;
    }

    /**
     * Clears the active job and deletes all temporary files.
     */
    public void shutdown() {
        // Clearing the slot lets a new request start, but a running worker keeps going. When it
        // finishes, its finally block finds a different id and leaves the slot alone. Every child
        // of logZipDir is deleted, including the files of completed results.
        synchronized (logZipCreationLock) {
            if (currentLogZipFileId != null) {
                // we cannot do much for a thread creating the zip, but
                // at least set it as done so we can clear its lingering temp file.
                currentLogZipFileId = null;
            }
            if (logZipDir != null) {
                FileUtils.deleteChildrenRecursively(logZipDir);
            }
        }
    }

    private File getUniqueFile(final long epochMillis) {
        // The base name comes from createFilename, and FileUtils makes it unique within logZipDir
        // with a ".zip" suffix.
        return FileUtils.getUniqueFile(logZipDir, createFilename(epochMillis), ".zip");
    }

    private static String createFilename(final long epochMillis) {
        return LargeFileUtils.createFilenameTimestamp(epochMillis) + "_logs";
    }
}
