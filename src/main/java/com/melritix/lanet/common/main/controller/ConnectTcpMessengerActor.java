/*
 * Opens one outbound TCP connection and then relays messages over it, mirroring the accept side.
 * The constructor sends a connect command through AkkaTcpManager. Each CommandFailed retries at
 * once until maxRetryInterval has passed since construction, after which the actor stops. On
 * Connected it spawns a TcpMessengerActor child, tells the handler with ConnectedMsg, switches
 * behavior and flushes requests queued in toTransmit. From then on, requests go to the child and
 * received events go to the handler.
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

import com.melritix.lanet.common.main.controller.TcpMessengerActor.MsgReceivedEvent;
import com.melritix.lanet.common.main.controller.TcpMessengerActor.TransmitMsgRequest;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Actor that manages the client side of a master/slave connection. When
 * connected, sends a ConnectedMsg to its message handler. When connecting
 * fails within a certain interval from start, retries the connection.
 */
final class ConnectTcpMessengerActor extends UntypedActor {
   private static final Iterable<Inet.SocketOption> SOCKET_OPTIONS = Arrays.asList(TcpSO.keepAlive(true),
                                                                                   TcpSO.tcpNoDelay(true));
   private final LoggingAdapter logger;
   /**
    * Wall-clock time at construction in milliseconds, the base for the retry deadline.
    */
   private final long startTime;
   private final ActorRef tcpManager;
   private final ActorRef msgHandler;
   private final InetSocketAddress address;
   private final long maxRetryInterval;
   private final List<TransmitMsgRequest> toTransmit;

   private ConnectTcpMessengerActor(ActorRef msgHandler, InetSocketAddress address, long maxRetryInterval) {
      this.logger = Logging.getLogger(context().system(), this);
      this.startTime = System.currentTimeMillis();
      this.tcpManager = AkkaTcpManager.get(getContext().system());
      this.toTransmit = new ArrayList<TcpMessengerActor.TransmitMsgRequest>();

      if (msgHandler == null) {
         throw new IllegalArgumentException("msgHandler is null");
      }
      if (address == null) {
         throw new IllegalArgumentException("address is null");
      }
      if (maxRetryInterval < 0) {
         throw new IllegalArgumentException("maxRetryInterval is negative");
      }

      this.msgHandler = msgHandler;
      this.address = address;
      this.maxRetryInterval = maxRetryInterval;

      logger.info("connecting to " + address);
      // Connects with no local address and no timeout; the reply, Connected or CommandFailed,
      // comes to onReceive.
      tcpManager.tell(TcpMessage.connect(address, null, SOCKET_OPTIONS, null, false), getSelf());
   }

   public static Props props(ActorRef msgHandler, InetSocketAddress address, long maxRetryInterval) {
      if (msgHandler == null) {
         throw new IllegalArgumentException("msgHandler is null");
      }
      if (address == null) {
         throw new IllegalArgumentException("address is null");
      }
      if (maxRetryInterval < 0) {
         throw new IllegalArgumentException("maxRetryInterval is negative");
      }
      return Props.create(ConnectTcpMessengerActor.class, msgHandler, address, maxRetryInterval);
   }

   @Override
   public void onReceive(Object msg) throws Exception {
      if (msg instanceof Tcp.CommandFailed) {
         // Gives up only once the deadline has passed. Example: with maxRetryInterval 5000, a
         // failure 6000 ms after start gives 5000 < 6000 and the actor stops, while a failure at
         // 3000 ms retries. Retries are sent immediately, with no delay between attempts.
         if ((startTime + maxRetryInterval) < System.currentTimeMillis()) {
            logger.error(String.format("failed to connect to %s", address));
            getContext().stop(getSelf());
         } else {
            logger.error(String.format("retrying connection to %s", address));
            tcpManager.tell(TcpMessage.connect(address, null, SOCKET_OPTIONS, null, false), getSelf());
         }
      } else if (msg instanceof Tcp.Connected) {
         logger.info(String.format("connected to %s", address));

         // create a new handler and release messages to be sent earlier
         final ActorRef connectionHandler = context().actorOf(TcpMessengerActor.props(getSender(), getSelf()),
                                                              "tcp-messenger");
         // The handler's Terminated reaches the connected procedure, which passes it to unhandled;
         // Akka then throws DeathPactException and the parent's default supervisor stops this
         // actor.
         context().watch(connectionHandler);
         // Register must be sent so that the connection delivers received data to the new handler.
         getSender().tell(TcpMessage.register(connectionHandler), getSelf());

         // setup behavior
         getContext().become(connected(connectionHandler));
         msgHandler.tell(new ConnectedMsg(), getSelf());

         // send stored messages
         for (TransmitMsgRequest request : toTransmit) {
            // Requests are flushed in arrival order within this same message, so no later request
            // can overtake them.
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
    * Connected behavior; CommandFailed and Connected now go to unhandled, so no further retries
    * happen.
    */
   private Procedure<Object> connected(final ActorRef connectionHandler) {
      return new Procedure<Object>() {
         @Override
         public void apply(Object msg) throws Exception {
            if (msg instanceof TransmitMsgRequest) {
               connectionHandler.tell(msg, getSelf());
            } else if (msg instanceof MsgReceivedEvent) {
               msgHandler.forward(msg, context());
            } else {
               unhandled(msg);
            }
         }
      };
   }

   /**
    * Marker sent to the handler once connected; it is a separate type from
    * AcceptTcpMessengerActor.ConnectedMsg, so a handler matches the one for the side it created.
    */
   public static final class ConnectedMsg {
   }
}
