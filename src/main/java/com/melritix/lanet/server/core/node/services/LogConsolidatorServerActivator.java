/*
 * Starts the log consolidator actor on the server actor system and registers a LogConsolidator
 * proxy over it under LOG_CONSOLIDATOR_SID. doStart fetches the shared agg-tx helper actor and
 * passes it to AggTxLogConsolidatorActor.props when starting the service. It then wraps the new
 * actor in an InvocationSender. The nested FileWriterHelper is a static utility that writes a
 * received byte buffer to a local file.
 */
package com.melritix.lanet.server.core.node.services;

import akka.actor.ActorRef;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.log.AggTxLogConsolidatorActor;
import com.melritix.lanet.server.log.LogConsolidator;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LogConsolidatorServerActivator extends AutoBundleActivator {

    public LogConsolidatorServerActivator() {
        super(
                sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID),
                sids(ServerServicesSids.LOG_CONSOLIDATOR_SID)
        );
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        final ServerActorSystem serverActorSystem = this.get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        final ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);
        // startService has to come before the sender is built, because the sender needs the actor
        // reference it returns.
        final ActorRef logConsolidatorActor = serverActorSystem.startService(
                ServerActorIds.SERVER_LOG_CONSOLIDATOR_AID,
                AggTxLogConsolidatorActor.props(aggTxHelper)
        );
        final LogConsolidator logConsolidator = new InvocationSender<>(serverActorSystem.getActorSystem(), logConsolidatorActor, LogConsolidator.class).getSenderProxy();
        this.register(logConsolidator, ServerServicesSids.LOG_CONSOLIDATOR_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
    }

    public static class FileWriterHelper {
        private static final Logger LOGGER = LogManager.getLogger();

        /**
         * Both arguments are checked for null before the log line, which dereferences them. The
         * buffer's byte array is written whole, replacing any existing file contents.
         * Try-with-resources closes dos, bos and fos in that reverse order, so buffered bytes
         * reach the file stream before it closes. Any failure, including one during close, is
         * rethrown as IllegalArgumentException with the original as its cause.
         */
        public static void writeReceivedFileContents(final ByteBuffer fileContents, final File destFile) {
            ValidationUtils.checkNull(fileContents);
            ValidationUtils.checkNull(destFile);

            LOGGER.info("WRITING: " + fileContents.capacity() + " to " + destFile.getAbsolutePath());

            try (FileOutputStream fos = new FileOutputStream(destFile);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);
                    DataOutputStream dos = new DataOutputStream(bos)) {
                dos.write(fileContents.toByteArray());

            } catch (final Exception e) {
                throw new IllegalArgumentException("unhandled error: " + e.getMessage(), e);
            }
        }
    }

}
