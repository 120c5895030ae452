/*
 * Starts the server-side connection file export actor and publishes it to other services as a
 * ConnectionFileExport. doStart first gets the shared agg-tx helper actor. It then starts an
 * InvocationActor around a FileWriterHelper and starts the export actor, passing it both
 * references. Finally it registers an InvocationSender proxy over that actor under
 * CONNECTION_FILE_EXPORT_SID. doStop closes the sender, so it depends on doStart having set it.
 * The nested helper writes a received byte buffer to a local file.
 */
package com.melritix.lanet.server.core.node.services;

import akka.actor.ActorRef;

import com.melritix.commons.io.IoUtils;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.service.registry.BundleContext;
import com.melritix.lanet.common.service.AutoBundleActivator;
import com.melritix.lanet.node.actor.NodeActorIds;
import com.melritix.lanet.server.akka.util.bridge.InvocationActor;
import com.melritix.lanet.server.akka.util.bridge.InvocationSender;
import com.melritix.lanet.server.analyticsnode.connection.AggTxConnectionFileExportActor;
import com.melritix.lanet.server.analyticsnode.connection.ConnectionFileExport;
import com.melritix.lanet.server.core.service.ServerServicesSids;
import com.melritix.lanet.server.node.actor.ServerActorIds;
import com.melritix.lanet.server.node.actor.ServerActorSystem;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionFileExportServerActivator extends AutoBundleActivator {

    /**
     * Assigned in doStart and closed in doStop; it stays null until doStart has run.
     */
    private InvocationSender<ConnectionFileExport> invocationSender;
    /**
     * The same instance backs the invoker actor started in doStart and lives as long as this
     * activator.
     */
    private FileWriterHelper helper;


    /**
     * The first sids list names the services read with get in doStart; the second names the
     * service registered there.
     */
    public ConnectionFileExportServerActivator() {
        super(
                sids(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID),
                sids(ServerServicesSids.CONNECTION_FILE_EXPORT_SID)
        );
    }

    @Override
    public void doStart(final BundleContext context) throws Exception {
        ServerActorSystem serverActorSystem = this.get(ServerServicesSids.SERVER_ACTOR_SYSTEM_SID);
        final ActorRef aggTxHelper = serverActorSystem.getService(ServerActorIds.SERVER_AGG_TX_HELPER_AID);

        this.helper = new FileWriterHelper();
        // The invoker has to exist before the export actor starts, because its reference is one of
        // that actor's props arguments.
        final ActorRef fileWriterHelperInvoker = serverActorSystem.startActor(
                InvocationActor.props(helper),
                "InvocationActor.ConnectionFileExportServerImpl.FileWriterHelper"
        );

        final ActorRef connectionFileExport = serverActorSystem.startService(
                ServerActorIds.SERVER_CONNECTION_FILE_EXPORT_AID,
                AggTxConnectionFileExportActor.props(aggTxHelper, NodeActorIds.NODE_CONNECTION_FILE_EXPORT_AID, fileWriterHelperInvoker)
        );

        // The sender targets the export actor started just above and exposes it through the
        // ConnectionFileExport interface.
        invocationSender = new InvocationSender<>(
                serverActorSystem.getActorSystem(),
                connectionFileExport,
                ConnectionFileExport.class
        );

        // This proxy, not the actor reference, is what gets registered, so callers only ever see
        // the interface.
        ConnectionFileExport senderProxy = invocationSender.getSenderProxy();

        this.register(senderProxy, ServerServicesSids.CONNECTION_FILE_EXPORT_SID);
    }

    @Override
    public void doStop(final BundleContext context) throws Exception {
        this.invocationSender.close(false);
    }

    public static class FileWriterHelper {
        private static final Logger LOGGER = LogManager.getLogger();

        /**
         * Writes the buffer's byte array into destFile, replacing any earlier contents, because
         * FileOutputStream opens the file for overwrite. The logged figure is the buffer's
         * capacity. Any failure, such as a missing parent directory, is rethrown as
         * IllegalArgumentException with the original exception as its cause.
         */
        public void writeReceivedFileContents(final ByteBuffer fileContents, final File destFile) {
            LOGGER.error("WRITING: " + fileContents.capacity() + " to " + destFile.getAbsolutePath());

            // The streams are declared outside the try so the finally block can close whichever of
            // them were opened. They are closed from the outermost inward, so the buffered bytes
            // are flushed into the file stream before that stream closes.
            FileOutputStream fos = null;
            BufferedOutputStream bos = null;
            DataOutputStream dos = null;

            try {
                // Create a file output stream for the new local file
                fos = new FileOutputStream(destFile);
                // Wrap it in buffered and data output streams so we can write bytes
                bos = new BufferedOutputStream(fos);
                dos = new DataOutputStream(bos);

                dos.write(fileContents.toByteArray());

            } catch (final Exception e) {
                throw new IllegalArgumentException("unhandled error: " + e.getMessage(), e);

            } finally {

                // Close the data output stream
                IoUtils.tryClose(dos);
                // Close the buffered output stream
                IoUtils.tryClose(bos);
                // Close the file output stream
                IoUtils.tryClose(fos);
            }
        }
    }

}
