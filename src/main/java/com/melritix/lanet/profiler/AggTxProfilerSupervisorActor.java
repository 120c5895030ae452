/*
 * Coordinates one profiling run across several nodes: sends StartProfile to the profiler service
 * on each chosen node, gathers each ProfileCompleted, and writes successful results as entries of
 * a single zip file. Node metadata comes from NodeManager and its listener events, and per-node
 * service refs from AggTxHelperActor added and removed messages; a node needs both to be profiled.
 * Incoming InvocationMsg calls go to InvocationHandlers, whose profile method opens the writer,
 * sends the requests and removes each node from profilingNodeIds as its outcome arrives. When that
 * set empties, maybeFinishProfile closes the file and answers the caller; profileRunning permits
 * only one run at a time, and stop forwards StopProfile to nodes still awaited.
 */
package com.melritix.lanet.profiler;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.function.FunctionUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.node.NodeManagerEvent;
import com.melritix.lanet.commons.node.NodeManagerListener;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.msg.InvocationMsg;
import com.melritix.lanet.server.node.actor.AggTxHelperActor;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

public class AggTxProfilerSupervisorActor extends AbstractActor {

    /**
     * Node metadata by id, filled from the initial getNodeInfos result and from NODE_ADDED and
     * NODE_REMOVED events; the node name becomes the zip entry name.
     */
    private final Map<NodeId, NodeInfo> nodeInfoMap = new HashMap<>();
    /**
     * Profiler service actor per node, maintained from ServiceAddedMsg and ServiceRemovedMsg.
     */
    private final Map<NodeId, ActorRef> nodeServiceMap = new HashMap<>();
    /**
     * Nodes whose outcome the current run still awaits; the run finishes when this becomes empty,
     * and stop sends StopProfile to each node still here.
     */
    private final Set<NodeId> profilingNodeIds = new HashSet<>();
    /**
     * True from an accepted profile call until its final response is sent on every finishing path.
     */
    private boolean profileRunning;

    /**
     * Subscribes to profiler service changes on all nodes and to node events, then loads the
     * current node list.
     */
    private AggTxProfilerSupervisorActor(ActorRef aggTxHelperActor, NodeManager nodeManager) {
        ValidationUtils.checkNull(aggTxHelperActor);
        ValidationUtils.checkNull(nodeManager);

        // Watch the node profiler supervisor service on all nodes and keep track of them.
        tell(aggTxHelperActor, new AggTxHelperActor.WatchServiceMsg(nextMsgId(), NodeActorIds.NODE_PROFILER_SUPERVISOR_AID));

        // Keep track of nodes.
        asyncProxy(nodeManager).addNodeManagerListener(proxySendingInvocationsToSelf(NodeManagerListener.class));
        invokeAsync(nodeManager, NodeManager::getNodeInfos, (nodeInfos) -> {
            for (NodeInfo nodeInfo : nodeInfos) {
                nodeInfoMap.put(nodeInfo.getNodeId(), nodeInfo);
            }
        });
    }

    public static Props props(ActorRef aggTxHelperActor, NodeManager nodeManager) {
        return Props.create(AggTxProfilerSupervisorActor.class, aggTxHelperActor, nodeManager);
    }

    @Override
    protected boolean handleMsg(Object msg) {
        if (msg instanceof AggTxHelperActor.ServiceAddedMsg) {
            AggTxHelperActor.ServiceAddedMsg serviceAddMsg = AggTxHelperActor.ServiceAddedMsg.class.cast(msg);
            nodeServiceMap.put(serviceAddMsg.getNodeId(), serviceAddMsg.getService());
        } else if (msg instanceof AggTxHelperActor.ServiceRemovedMsg) {
            AggTxHelperActor.ServiceRemovedMsg serviceRemovedMsg = AggTxHelperActor.ServiceRemovedMsg.class.cast(msg);
            nodeServiceMap.remove(serviceRemovedMsg.getNodeId());
        } else if (msg instanceof InvocationMsg) {
            // A new handler object per invocation, bound to that message's sender, so each call's
            // response goes to its own caller.
            new InvocationHandlers(getSender(), InvocationMsg.class.cast(msg)).dispatchInvocation();
        } else {
            return false;
        }
        return true;
    }

    /**
     * Each method is invoked through invokeAsync with separate success and failure callbacks, and
     * the order is open, any number of addResult calls, then close, or delete after a failed
     * close.
     */
    private interface ProfilerResultsWriter {
        void open() throws IOException;

        void addResult(String name, ImmutableByteBuffer data) throws IOException;

        void close() throws IOException;

        void delete();
    }

    private static class ProfilerResultsWriterImpl implements ProfilerResultsWriter {

        private static final String ENTRY_FILENAME_SUFFIX = ".prof";

        private final File file;
        /**
         * Null when not open; open refuses to run twice and addResult fails with an IOException
         * until open succeeds.
         */
        private ZipOutputStream zout;

        public ProfilerResultsWriterImpl(File file) {
            ValidationUtils.checkNull(file);
            this.file = file;
        }

        @Override
        public synchronized void open() throws IOException {
            if (zout != null) {
                throw new RuntimeException("writer already open");
            }

            // FileOutputStream creates the file or truncates an existing one.
            zout = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        }

        @Override
        public synchronized void addResult(String name, ImmutableByteBuffer data) throws IOException {
            ValidationUtils.checkNull(name);
            ValidationUtils.checkNull(data);

            if (zout == null) {
                throw new IOException("writer not open");
            }

            // Characters other than letters, digits, '.', '_', '-' and ':' become '_', e.g. node
            // name "web 01/a" gives entry "web_01_a.prof"; two names that sanitize alike yield a
            // duplicate entry, which ZipOutputStream rejects with a ZipException.
            String filename = makeSafeFilename(name) + ENTRY_FILENAME_SUFFIX;
            zout.putNextEntry(new ZipEntry(filename));

            // The DataOutputStream is flushed but not closed, since closing it would close the zip
            // stream; the flush moves buffered bytes into the current entry before closeEntry.
            DataOutputStream dout = new DataOutputStream(zout);
            data.writeTo(dout);
            dout.flush();

            zout.closeEntry();
            zout.flush();
        }

        @Override
        public synchronized void close() throws IOException {
            if (zout != null) {
                try {
                    // Closing writes the zip's central directory; a ZipException is rethrown as an
                    // IOException and zout is cleared in finally, so a repeated close does
                    // nothing.
                    zout.close();
                } catch (ZipException ze) {
                    throw new IOException("", ze);
                } finally {
                    zout = null;
                }
            }
        }

        @Override
        public void delete() {
            // The boolean result of File.delete is ignored, so this reports no failure for a file
            // that could not be removed.
            file.delete();
        }

        private static String makeSafeFilename(String filename) {
            ValidationUtils.checkNull(filename);

            // This should catch any characters that are invalid across common file systems.
            return filename.replaceAll("[^a-zA-Z0-9\\.\\_\\-\\:]", "_");
        }
    }

    private class InvocationHandlers extends AbstractInvocationHandlers implements NodeManagerListener, ProfilerSupervisor {

        public InvocationHandlers(ActorRef sender, InvocationMsg invocationMsg) {
            super(sender, invocationMsg);
        }

        @Override
        public ProfilerSupervisorResult profile(File file, List<NodeId> nodeIds, long sampleIntervalMillis, Long durationMillis) throws ProfilerException {
            logger.info("starting profiler");
            // A set running flag means a run is in progress. This run is refused before any
            // file is opened.
            if (profileRunning) {
                respondWithFailureResult(new ProfilerException("profiler is already running"));
                logger.error("can't start profiler; profiler is already running!");
                return null;
            }

            ProfilerResultsWriter writer = new ProfilerResultsWriterImpl(file);
            // Set before the async open, so a second profile call arriving while the file is being
            // opened is already refused.
            profileRunning = true;

            invokeAsync(writer, (w) -> {
                        //
                        // Open the result file.
                        //
                        FunctionUtils.unchecked(() -> {
                            w.open();
                            return null;
                        });
                        return null;
                    },
                    (v) -> {
                        // Holds the first write or close failure; once set, later successful node
                        // results are not written and the run ends with a failure.
                        MutableSingleton<Throwable> writeExceptionHolder = new MutableSingleton<>();

                        // Duplicates are dropped, e.g. [A, A, B] becomes {A, B}, so each node gets
                        // one StartProfile and is counted once.
                        Set<NodeId> uniqueNodeIds = new HashSet<>(nodeIds);
                        // All nodes enter the set before any is handled, so maybeFinishProfile
                        // called inside the loop cannot see an empty set until the last node is
                        // accounted for.
                        profilingNodeIds.addAll(uniqueNodeIds);

                        Map<NodeId, String> nodeErrors = new HashMap<>();

                        //
                        // Send StartProfile to nodes.
                        //
                        for (NodeId nodeId : uniqueNodeIds) {

                            NodeInfo nodeInfo = nodeInfoMap.get(nodeId);
                            ActorRef service = nodeServiceMap.get(nodeId);

                            // A node lacking either metadata or a service is recorded as
                            // unavailable and counted down at once; if every node is unavailable,
                            // the last one finishes the run before any message is sent.
                            if (nodeInfo == null || service == null) {
                                nodeErrors.put(nodeId, "node unavailable");
                                profilingNodeIds.remove(nodeId);
                                maybeFinishProfile(writer, writeExceptionHolder, nodeErrors);
                                continue;
                            }

                            //
                            // Send StartProfile to node.
                            //
                            int msgId = nextMsgId();
                            // The fresh msgId lets onResponseOrUnreachable match this node's
                            // ProfileCompleted to its request.
                            tell(service, new AggRxProfilerSupervisorActor.StartProfile(msgId, sampleIntervalMillis, durationMillis));

                            //
                            // Wait for ProfileCompleted or Unreachable.
                            //
                            logger.info("waiting for profiler result from node: " + nodeId);

                            // Every branch of the callback removes the node and calls
                            // maybeFinishProfile, so each outcome counts toward finishing the run.
                            onResponseOrUnreachable(
                                    msgId,
                                    service,
                                    (msg) -> {
                                        if (msg instanceof Unreachable) {
                                            logger.info("node unreachable, no longer waiting for profiler result from node: " + nodeId);
                                            nodeErrors.put(nodeId, "node unavailable");
                                            profilingNodeIds.remove(nodeId);
                                            maybeFinishProfile(writer, writeExceptionHolder, nodeErrors);
                                        } else if (msg instanceof AggRxProfilerSupervisorActor.ProfileCompleted) {
                                            logger.info("received profiler result from node: " + nodeId);
                                            AggRxProfilerSupervisorActor.ProfileCompleted profileCompleted = AggRxProfilerSupervisorActor.ProfileCompleted.class.cast(msg);
                                            if (profileCompleted.isSuccess()) {
                                                // After an earlier write failure the file will be
                                                // reported as failed anyway, so this result is
                                                // dropped without writing.
                                                if (writeExceptionHolder.get() != null) {
                                                    logger.info("node profiler result was successful, but ignoring due to previous error");
                                                    profilingNodeIds.remove(nodeId);
                                                    maybeFinishProfile(writer, writeExceptionHolder, nodeErrors);
                                                } else {
                                                    // Write the result file.
                                                    logger.info("node profiler result was successful; writing to result file");
                                                    invokeAsync(
                                                            writer,
                                                            (w) -> {
                                                                FunctionUtils.unchecked(() -> {
                                                                    // The entry is named after the node's name captured
                                                                    // when the request was sent.
                                                                    w.addResult(nodeInfo.getName(), AggRxProfilerSupervisorActor.ProfileCompleted.class.cast(msg).getData());
                                                                    return null;
                                                                });
                                                                return null;
                                                            },
                                                            (result) -> {
                                                                logger.info("wrote node result to file for node: " + nodeId);
                                                                profilingNodeIds.remove(nodeId);
                                                                maybeFinishProfile(writer, writeExceptionHolder, nodeErrors);
                                                            },
                                                            (throwable) -> {
                                                                logger.error(throwable, "failed to write result file " + file + " for node: " + nodeId);
                                                                // Recording the failure makes later successful
                                                                // results skip writing and turns the final response
                                                                // into a failure.
                                                                writeExceptionHolder.set(throwable);
                                                                profilingNodeIds.remove(nodeId);
                                                                maybeFinishProfile(writer, writeExceptionHolder, nodeErrors);
                                                            }
                                                    );
                                                }
                                            } else {
                                                // A node-side failure only adds its message to
                                                // nodeErrors; the overall run can still succeed with
                                                // the other nodes' results.
                                                String errorMessage = profileCompleted.getException().getMessage();
                                                if (errorMessage == null) {
                                                    errorMessage = "unknown error";
                                                }
                                                logger.error(profileCompleted.getException(), "profiling failed for node: " + nodeId);
                                                nodeErrors.put(nodeId, errorMessage);
                                                profilingNodeIds.remove(nodeId);
                                                maybeFinishProfile(writer, writeExceptionHolder, nodeErrors);
                                            }
                                        } else {
                                            logger.warning("ignoring unexpected response type: " + msg.getClass());
                                            profilingNodeIds.remove(nodeId);
                                            maybeFinishProfile(writer, writeExceptionHolder, nodeErrors);
                                        }
                                    }
                            );
                        }
                        // With an empty node list the loop never calls maybeFinishProfile, so it
                        // is called here, closing an empty zip and answering with no node errors.
                        if (uniqueNodeIds.isEmpty()) {
                            maybeFinishProfile(writer, writeExceptionHolder, nodeErrors);
                        }
                    },
                    (throwable) -> {
                        logger.error(throwable, "failed to open profiler result file");
                        // The open failed before any node was added to profilingNodeIds, so
                        // clearing the flag and answering is all the cleanup needed.
                        profileRunning = false;
                        respondWithFailureResult(new ProfilerException("failed to write result file", throwable));
                    }
            );

            return null; // the response is sent asynchronously
        }

        private void maybeFinishProfile(ProfilerResultsWriter writer, MutableSingleton<Throwable> writeExceptionHolder, Map<NodeId, String> nodeErrors) {
            ValidationUtils.checkNull(writer);
            ValidationUtils.checkNull(writeExceptionHolder);
            ValidationUtils.checkNull(nodeErrors);

            // Returns until every node of the run has been removed; only the call that empties the
            // set closes the file and responds.
            if (!profilingNodeIds.isEmpty()) {
                return;
            }

            //
            // Close the results file.
            //
            invokeAsync(
                    writer,
                    (w) -> {
                        FunctionUtils.unchecked(() -> {
                            w.close();
                            return null;
                        });
                        return null;
                    },
                    (v) -> {
                        // The file closed; a recorded write failure still makes the response a
                        // failure, otherwise the caller gets the per-node error messages keyed by
                        // node id.
                        profileRunning = false;
                        if (writeExceptionHolder.get() != null) {
                            respondWithFailureResult(new ProfilerException("failed to write result file", writeExceptionHolder.get()));
                        } else {
                            respondWithSuccessResult(new ProfilerSupervisorResult(nodeErrors));
                        }
                    },
                    (throwable) -> {
                        // An earlier write failure is kept as the reported cause in preference to
                        // the close failure.
                        if (writeExceptionHolder.get() == null) {
                            writeExceptionHolder.set(throwable);
                        }

                        //
                        // Delete results file because we failed to close it.
                        //
                        invokeAsync(
                                writer,
                                (w) -> {
                                    FunctionUtils.unchecked(() -> {
                                        w.delete();
                                        return null;
                                    });
                                    return null;
                                },
                                (v) -> {
                                    // The flag is cleared on each of the three finishing paths so
                                    // a new run can start.
                                    profileRunning = false;
                                    respondWithFailureResult(new ProfilerException("failed to write result file", writeExceptionHolder.get()));
                                },
                                (throwable2) -> {
                                    if (writeExceptionHolder.get() == null) {
                                        writeExceptionHolder.set(throwable);
                                    }
                                    profileRunning = false;
                                    respondWithFailureResult(new ProfilerException("failed to write result file", writeExceptionHolder.get()));
                                }
                        );
                    }
            );
        }

        @Override
        public void nodeManagerEvent(NodeManagerEvent event) {
            // Node event types other than added and removed are ignored.
            switch (event.getType()) {
                case NODE_ADDED:
                    nodeInfoMap.put(event.getNodeId(), event.getNodeInfo());
                    break;

                case NODE_REMOVED:
                    nodeInfoMap.remove(event.getNodeId());
            }
        }

        @Override
        public void stop() {
            // Each awaited node is asked to stop; its ProfileCompleted then comes back through the
            // same callbacks in profile, so the run still finishes and writes those results.
            if (!profilingNodeIds.isEmpty()) {
                AggRxProfilerSupervisorActor.StopProfile stop = new AggRxProfilerSupervisorActor.StopProfile();
                for (NodeId nodeId : profilingNodeIds) {
                    ActorRef service = nodeServiceMap.get(nodeId);
                    if (service != null) {
                        tell(service, stop);
                    } else {
                        logger.warning("can't find remote service to stop profiling for: " + nodeId);
                    }
                }
            }
            // The stop call is answered at once, before the profile call's own response.
            respondWithSuccessResult(null);
        }
    }
}
