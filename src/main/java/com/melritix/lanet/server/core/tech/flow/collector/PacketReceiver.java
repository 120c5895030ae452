/*
 * Listens for UDP datagrams on one port and hands each one to the supplied consumer as a Packet
 * holding the sender address, sender port, local port and payload. start registers a ReceiveTask
 * in receiveTaskRef. The task's constructor launches a dedicated thread whose run method binds the
 * socket and loops on receive until the shouldStop flag is set. stopAndWait detaches the
 * registered task, sets the flag, closes the socket to unblock a pending receive, and waits on a
 * latch that run releases in its finally block. If binding or socket setup fails, run logs the
 * error, sends an error advisory when a forwarder is present, and the thread ends.
 */
package com.melritix.lanet.server.core.tech.flow.collector;

import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.ex.ExceptionUtils;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.text.MetricSystemFormat;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.advisory.Severity;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.advisory.AdvisoryParams;
import com.melritix.lanet.server.core.advisory.AdvisoryParamsBuilder;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PacketReceiver {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * 65536 bytes exceeds the largest IPv4 UDP payload (65507 bytes), so this buffer never cuts a
     * datagram short.
     */
    private static final int PACKET_BUFFER_SIZE = 65536;

    private final String collectorName;
    private final int port;
    private final int receiveBufferSize;
    private final Consumer<Packet> packetProcessor;
    private final AdvisoryForwarder advisoryForwarder;

    /**
     * Holds the registered task, or null when stopped; start and stopAndWait change it atomically,
     * so concurrent calls leave at most one task registered.
     */
    private final AtomicReference<ReceiveTask> receiveTaskRef = new AtomicReference<>();

    public PacketReceiver(String collectorName,
                          int port,
                          int receiveBufferSize,
                          Consumer<Packet> packetProcessor,
                          AdvisoryForwarder advisoryForwarder) {
        ValidationUtils.checkNull(collectorName);
        ValidationUtils.checkNull(packetProcessor);
        // Zero or negative sizes are rejected; the value is only a minimum that run asks the
        // socket for.
        if (receiveBufferSize < 1) {
            throw new IllegalArgumentException("invalid receive buffer size: " + receiveBufferSize);
        }
        this.collectorName = collectorName;
        this.port = port;
        this.receiveBufferSize = receiveBufferSize;
        this.packetProcessor = packetProcessor;
        this.advisoryForwarder = advisoryForwarder;
    }

    public void start() {
        if (receiveTaskRef.get() == null) {
            ReceiveTask receiveTask = new ReceiveTask();
            // Only the caller whose compareAndSet succeeds keeps its task. A losing task has
            // already started its thread, so it must be stopped to end that thread and release its
            // socket.
            if (!receiveTaskRef.compareAndSet(null, receiveTask)) {
                // lost the race.  let the winner keep the running task.
                receiveTask.stopAndWait();
            }
        }
    }

    public void stopAndWait() {
        // getAndSet detaches the task before stopping it, so a second concurrent call sees null
        // and returns at once instead of stopping the same task twice.
        ReceiveTask receiveTask = receiveTaskRef.getAndSet(null);
        if (receiveTask != null) {
            receiveTask.stopAndWait();
        }
    }

    // NON-STATIC inner class
    private class ReceiveTask implements Runnable {

        /**
         * Written by the receive thread and read by stopAndWait on another thread, hence volatile;
         * it is null until run creates the socket.
         */
        private volatile DatagramSocket socket;
        private volatile boolean shouldStop = false;
        /**
         * Counted down once in run's finally, so stopAndWait returns whether the loop ended
         * normally or setup failed.
         */
        private final CountDownLatch stopped = new CountDownLatch(1);   // completed (stopped)

        public ReceiveTask() {
            String threadName = String.format("PacketReceiver.ReceiveTask[%s]", collectorName);
            Thread thread = new Thread(this, threadName);
            thread.setPriority(Thread.MAX_PRIORITY);
            // The thread starts inside the constructor, so creating a ReceiveTask is enough to
            // begin binding and receiving.
            thread.start();
        }

        public void stopAndWait() {
            shouldStop = true;
            // Closing the socket makes a blocked receive throw, which lets the loop re-check
            // shouldStop without waiting for another datagram.
            tryClose(socket);
            ThreadUtils.awaitUninterruptibly(stopped);
        }

        @Override
        public void run() {
            try {
                socket = new DatagramSocket(port);
                socket.setReuseAddress(true);
                // The size is only raised, never lowered. With an OS default of 212992 and a
                // request of 1048576 the request is applied, but a request of 65536 leaves 212992
                // in place. The OS may grant less than requested, so the log reads the actual size
                // back.
                if (socket.getReceiveBufferSize() < receiveBufferSize) {
                    socket.setReceiveBufferSize(receiveBufferSize);
                }
                LOGGER.info(String.format("%s buffer size: %s", collectorName,
                        new MetricSystemFormat("B", true).format(socket.getReceiveBufferSize())));
                // One DatagramPacket is reused for every receive, backed by a PACKET_BUFFER_SIZE
                // array.
                DatagramPacket packet = new DatagramPacket(new byte[PACKET_BUFFER_SIZE], PACKET_BUFFER_SIZE);
                while (!shouldStop) {
                    try {
                        socket.receive(packet);
                        // IOException and RuntimeException, including one thrown by packetProcessor,
                        // are caught per packet so the task keeps receiving.
                        packetProcessor.accept(new Packet(
                                new Ipv4Address(packet.getAddress().getAddress()),
                                packet.getPort(),
                                port,
                                ByteBufferUtils.toImmutableByteBuffer(packet.getData(), packet.getOffset(), packet.getLength())
                        ));
                    } catch (IOException e) {
                        // Once stopAndWait has closed the socket, receive throws; the flag keeps
                        // that expected exception out of the error log.
                        if (!shouldStop) {
                            LOGGER.error("io exception in packet receiver", e);
                        }
                    } catch (RuntimeException e) {
                        LOGGER.error("failed to process packet in packet receiver", e);
                    }
                }
                tryClose(socket);
            }
            catch (Exception e) {
                String title;
                String payload;
                // Bind failures get a specific message even when the BindException is nested. For
                // example, if another process holds the port, the title is "Unable to bind to
                // port." and the payload names the port and collector. Any other setup failure
                // uses the exception's own message as the payload.
                if (ExceptionUtils.containsNestedException(e, BindException.class)) {
                    title = "Unable to bind to port.";
                    payload = String.format("Port %s for \"%s\" is currently in use by another process.", port, collectorName);
                }
                else {
                    title = "Packet Receiver Failed";
                    payload = e.getMessage();
                }
                // The forwarder is optional; without it the failure is only logged.
                if (advisoryForwarder != null) {
                    AdvisoryParams params = AdvisoryParamsBuilder.create(ADVISORY_TOPIC, title)
                            .withPayload(payload)
                            .asDurableRepeating()
                            .asError()
                            .withSeverity(Severity.ERROR)
                            .finish();
                    advisoryForwarder.forwardAdvisory(params, AdvisoryForwarder.Type.ALL_USERS);
                }
                LOGGER.error(title + " " + payload, e);
                tryClose(socket);
            }
            finally {
                stopped.countDown();
            }
        }
    }

    /**
     * Used as the advisory topic for every setup failure, whichever title was chosen.
     */
    private static final String ADVISORY_TOPIC = "Packet Receiver Failed";

    /**
     * Tolerates null and swallows close errors, because it runs both on normal shutdown and after
     * a failed setup, where the socket may never have been created.
     */
    private static void tryClose(DatagramSocket socket) {
        if (socket == null) {
            return;
        }
        try {
            socket.close();
        } catch (Exception e) {
            // ignored
        }
    }
}
