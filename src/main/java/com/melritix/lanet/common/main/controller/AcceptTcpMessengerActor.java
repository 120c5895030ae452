/*
 * Accepts a single inbound TCP connection and then relays messages over it. The constructor binds
 * through AkkaTcpManager and schedules an AcceptTimeout message. Bound is reported to the handler
 * as BoundMsg. The first Connected spawns a TcpMessengerActor child, unbinds the listener and
 * switches to the connected behavior. TransmitMsgRequest messages that arrive before a connection
 * wait in toTransmit and are flushed to the child once it exists. After that, requests go straight
 * to the child, and each MsgReceivedEvent is forwarded to the handler.
 */
package com.melritix.lanet.common.main.controller;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.io.Inet;
import akka.io.Tcp;
import akka.io.TcpMessage;
import akka.io.TcpSO;
import akka.japi.Procedure;

import com.melritix.commons.text.TimeIntervalFormat;
import com.melritix.lanet.common.main.controller.TcpMessengerActor.MsgReceivedEvent;
import com.melritix.lanet.common.main.controller.TcpMessengerActor.TransmitMsgRequest;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import scala.concurrent.duration.Duration;

/**
 * Actor that handles accepting a TCP connection and a connection wrapper for
 * accepted connections.
 */
final class AcceptTcpMessengerActor extends UntypedActor {
   /**
    * Keep-alive and no-delay options passed with the bind command; no-delay sends small messages
    * without Nagle batching.
    */
   private static final Iterable<Inet.SocketOption> SOCKET_OPTIONS = Arrays.asList(TcpSO.keepAlive(true),
                                                                                   TcpSO.tcpNoDelay(true));
   private final LoggingAdapter logger;
   private final long maxAcceptInterval;
   private final ActorRef tcpManager = AkkaTcpManager.get(getContext().system());
   private final ActorRef msgHandler;
   /**
    * Requests received before a connection exists; filled only in the unconnected behavior and
    * emptied once flushed to the child.
    */
   private final List<TransmitMsgRequest> toTransmit = new ArrayList<TcpMessengerActor.TransmitMsgRequest>();
   /**
    * Sender of Bound, the listener actor; null until Bound arrives, and used to unbind after the
    * first connection.
    */
   private ActorRef listener;

   /**
    * Sends the bind request with a backlog of 1 and schedules one AcceptTimeout; the replies to
    * both come back to onReceive.
    */
   private AcceptTcpMessengerActor(ActorRef msgHandler, InetSocketAddress address, long maxAcceptInterval) {
      if (msgHandler == null) {
         throw new IllegalArgumentException("msgHandler is null");
      }
      if (address == null) {
         throw new IllegalArgumentException("address is null");
      }
      if (maxAcceptInterval < 0) {
         throw new IllegalArgumentException("maxAcceptInterval is negative");
      }
      this.logger = Logging.getLogger(context().system(), this);
      this.msgHandler = msgHandler;
      this.maxAcceptInterval = maxAcceptInterval;

      // setup tcp listener
      tcpManager.tell(TcpMessage.bind(getSelf(), address, 1, SOCKET_OPTIONS, false), getSelf());

      // setup timeout
      getContext().system()
                  .scheduler()
                  .scheduleOnce(Duration.create(maxAcceptInterval, TimeUnit.MILLISECONDS),
                                getSelf(),
                                "AcceptTimeout",
                                context().dispatcher(),
                                getSelf());
   }

   public static Props props(ActorRef msgHandler, InetSocketAddress address, long maxAcceptInterval) {
      if (msgHandler == null) {
         throw new IllegalArgumentException("msgHandler is null");
      }
      if (address == null) {
         throw new IllegalArgumentException("address is null");
      }
      if (maxAcceptInterval < 0) {
         throw new IllegalArgumentException("maxAcceptInterval is negative");
      }
      return Props.create(AcceptTcpMessengerActor.class, msgHandler, address, maxAcceptInterval);
   }

   @Override
   public void onReceive(Object msg) throws Exception {
      // AcceptTimeout is honored only in this unconnected behavior. After become, the connected
      // procedure passes it to unhandled, so a late timeout no longer stops the actor. Example:
      // with maxAcceptInterval 60000, no connection within a minute stops the actor.
      if (msg.equals("AcceptTimeout")) {
         // timed out waiting for connection
         TimeIntervalFormat tif = new TimeIntervalFormat();
         logger.error("timed out waiting for incoming connection after " + tif.format(new Long(maxAcceptInterval)));
         getContext().stop(getSelf());
      } else if (msg instanceof Tcp.Bound) {
         logger.info("bound to address: " + ((Tcp.Bound) msg).localAddress());

         Tcp.Bound bound = (Tcp.Bound) msg;
         listener = getSender();
         msgHandler.tell(new BoundMsg(bound.localAddress()), getSelf());
      } else if (msg instanceof Tcp.CommandFailed) {
         // Covers a failed bind, for example when the address is in use; stopping lets a watching
         // parent see Terminated.
         logger.info("command failed: " + ((Tcp.CommandFailed) msg).cmd());
         context().stop(getSelf());
      } else if (msg instanceof Tcp.Connected) {
         logger.info("accepted connection");

         // create a new handler and release messages to be sent earlier
         final ActorRef connectionHandler = context().actorOf(TcpMessengerActor.props(getSender(), getSelf()),
                                                              "tcp-messenger");
         // The handler's Terminated reaches the connected procedure, which passes it to unhandled;
         // Akka then throws DeathPactException and the parent's default supervisor stops this
         // actor.
         context().watch(connectionHandler);
         // Register must be sent so that the connection delivers received data to the new handler.
         getSender().tell(TcpMessage.register(connectionHandler), getSelf());

         // switch to connected behavior
         getContext().become(connected(connectionHandler));
         msgHandler.tell(new ConnectedMsg(), getSelf());

         context().watch(connectionHandler);

         // stop listening for further connections
         listener.tell(TcpMessage.unbind(), getSelf());

         // send stored messages
         for (TransmitMsgRequest request : toTransmit) {
            // Queued requests go out in arrival order within this same message, so no later
            // request can overtake them.
            connectionHandler.tell(request, getSelf());
         }
         toTransmit.clear();
      } else if (msg instanceof TransmitMsgRequest) {
         // store message while waiting for client connection
         toTransmit.add((TransmitMsgRequest) msg);
      } else {
         unhandled(msg);
      }
   }

   /**
    * Behavior after connecting: nothing is queued any more, and AcceptTimeout, Bound and Connected
    * are passed to unhandled.
    */
   private Procedure<Object> connected(final ActorRef connectionHandler) {
      return new Procedure<Object>() {
         @Override
         public void apply(Object msg) throws Exception {
            if (msg instanceof TransmitMsgRequest) {
               connectionHandler.tell(msg, getSelf());
            } else if (msg instanceof MsgReceivedEvent) {
               // forward keeps the original sender, the messenger child, visible to the handler.
               msgHandler.forward(msg, context());
            } else {
               unhandled(msg);
            }
         }
      };
   }

   /**
    * Carries the address actually bound; when the request used port 0, this holds the port the
    * system chose.
    */
   public static final class BoundMsg {
      private final InetSocketAddress localAddress;

      public BoundMsg(InetSocketAddress localAddress) {
         if (localAddress == null) {
            throw new IllegalArgumentException("localAddress is null");
         }
         this.localAddress = localAddress;
      }

      public InetSocketAddress getLocalAddress() {
         return localAddress;
      }
   }

   public static final class ConnectedMsg {
   }
}
