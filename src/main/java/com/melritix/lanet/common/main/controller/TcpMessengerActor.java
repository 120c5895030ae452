/*
 * Carries Java objects in both directions over one Akka TCP connection. Each outbound
 * TransmitMsgRequest payload is serialized, prefixed with its 4-byte length and written on its
 * own, with every write tagged with an ack event. While a write waits for its ack, new requests
 * wait in sendQueue in arrival order. Inbound Tcp.Received bytes go through ReceiveBuffer, and
 * each decoded object is sent to msgHandler as a MsgReceivedEvent. A closed connection stops the
 * actor.
 */
package com.melritix.lanet.common.main.controller;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.io.Tcp;
import akka.io.TcpMessage;
import akka.util.ByteString;

import com.melritix.commons.io.IoUtils;
import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

final class TcpMessengerActor extends UntypedActor {
    private final LoggingAdapter logger = Logging.getLogger(context().system(), this);

    private final ActorRef tcpManager = AkkaTcpManager.get(getContext().system());
    private final ActorRef connection;
    private final ActorRef msgHandler;

    /**
     * True from a write until its ack comes back, so at most one write is ever in flight.
     */
    private boolean awaitingAck;
    private final List<Object> sendQueue = new ArrayList<>();
    private final ReceiveBuffer receiveBuffer = new ReceiveBuffer();
    /**
     * Compared by identity, so only acks for this actor's own writes match.
     */
    private final Tcp.Event ack = new Tcp.Event() {
    };

    private TcpMessengerActor(ActorRef connection, ActorRef msgHandler) {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }
        if (msgHandler == null) {
            throw new IllegalArgumentException("msgHandler is null");
        }
        this.connection = connection;
        this.msgHandler = msgHandler;
        context().watch(connection);
    }

    public static Props props(ActorRef connection, ActorRef msgHandler) {
        if (connection == null) {
            throw new IllegalArgumentException("connection is null");
        }
        if (msgHandler == null) {
            throw new IllegalArgumentException("msgHandler is null");
        }
        return Props.create(TcpMessengerActor.class, connection, msgHandler);
    }

    @Override
    public void onReceive(Object msg) throws Exception {
        if (msg instanceof TransmitMsgRequest) {
            Object m = ((TransmitMsgRequest) msg).getMsg();
            if (this.awaitingAck) {
                this.sendQueue.add(m);
            } else {
                this.transmit(m);
            }
        } else if (msg == ack) {
            // Each ack sends the next queued message that serializes; the flag stays clear only
            // once the queue is empty.
            if (this.awaitingAck) {
                this.awaitingAck = false;
                while (!this.awaitingAck && !this.sendQueue.isEmpty()) {
                    this.transmit(this.sendQueue.remove(0));
                }
            } else {
                logger.warning("received unexpected ack");
            }
        } else if (msg instanceof Tcp.Received) {
            ByteString data = ((Tcp.Received) msg).data();
            // One TCP read may yield zero, one or several objects. A partial frame stays in
            // receiveBuffer until later reads complete it, and a decoding error propagates out of
            // onReceive.
            for (Object o : this.receiveBuffer.receive(data.toArray())) {
                this.msgHandler.tell(new MsgReceivedEvent(o), this.getSelf());
            }
        } else if (msg instanceof Tcp.CommandFailed) {
            this.logger.error("unexpected command failed: " + ((Tcp.CommandFailed) msg).cmd());
        } else if (msg instanceof Tcp.ConnectionClosed) {
            this.logger.info("connection closed");
            this.context().stop(this.getSelf());
        } else {
            this.unhandled(msg);
        }
    }

    private void transmit(Object msg) {
        if (msg == null) {
            throw new IllegalArgumentException("msg is null");
        }
        byte[] data;
        try {
            data = IoUtils.toByteArray(msg);
        } catch (IOException ioe) {
            logger.error(ioe, "failed to transmit msg (not serializable?): " + msg);
            return;
        }
        // Example: 10 serialized bytes become a 14-byte write whose first four bytes hold 10, the
        // frame layout ReceiveBuffer reads; that decoder accepts only String payloads.
        CursorByteBuffer buffer = new ArrayExpandableByteBuffer(data.length+4);
        buffer.putInt(data.length);
        buffer.put(data);
        this.connection.tell(TcpMessage.write(
                ByteString.fromArray(buffer.toByteArray()),
                ack
        ), this.getSelf());
        this.awaitingAck = true;
    }

    @Override
    public void postStop() {
        this.tcpManager.tell(TcpMessage.close(), this.getSelf());
    }

    /**
     * Request to send msg to the peer; null is rejected at construction.
     */
    public static final class TransmitMsgRequest {
        private final Object msg;

        public TransmitMsgRequest(Object msg) {
            if (msg == null) {
                throw new IllegalArgumentException("msg is null");
            }
            this.msg = msg;
        }

        public Object getMsg() {
            return msg;
        }
    }

    /**
     * Wraps one object decoded from the peer for delivery to msgHandler.
     */
    public static final class MsgReceivedEvent {
        private final Object msg;

        public MsgReceivedEvent(Object msg) {
            if (msg == null) {
                throw new IllegalArgumentException("msg is null");
            }
            this.msg = msg;
        }

        public Object getMsg() {
            return msg;
        }
    }
}
