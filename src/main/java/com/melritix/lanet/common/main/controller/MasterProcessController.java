/*
 * Runs a slave process under an actor system and restarts it or ends it according to messages from
 * that process. The controller actor starts a SlaveProcessActor. That actor binds a loopback port
 * through AcceptTcpMessengerActor, launches the slave command with that port once Bound arrives,
 * and relays messages both ways over the accepted connection. When the slave actor terminates, the
 * controller uses its shutdown, restart and connected flags to decide whether to start a new one
 * or exit the JVM. A shutdown, local or requested by the slave, works by sending RequestShutdown
 * to the slave and waiting for its process to end.
 */
package com.melritix.lanet.common.main.controller;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.io.NullOutputStream;
import com.melritix.commons.text.StringUtils;
import com.melritix.lanet.common.main.controller.AcceptTcpMessengerActor.BoundMsg;
import com.melritix.lanet.common.main.controller.AcceptTcpMessengerActor.ConnectedMsg;
import com.melritix.lanet.common.main.controller.TcpMessengerActor.MsgReceivedEvent;
import com.melritix.lanet.common.main.controller.TcpMessengerActor.TransmitMsgRequest;
import com.typesafe.config.Config;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MasterProcessController {
   private static final Logger LOGGER = LogManager.getLogger();
   /**
    * One minute in milliseconds for the slave to connect before the accept actor stops.
    */
   private static final long MAX_CONNECTION_ACCEPT_INTERVAL = 1 * 60 * 1000;
   /**
    * Number of slave starts allowed without any connection before giving up.
    */
   private static final int MAX_CONNECTION_ATTEMPTS = 5;
   private final ActorSystem system;
   private final ActorRef controllerActor;

   /**
    * The controller actor starts the first slave from its own constructor, so constructing this
    * object alone begins the whole lifecycle.
    */
   public MasterProcessController(Config config, String slaveCommand, String[] slaveArgs, boolean pipeStreams) {
      try {
         this.system = ActorSystem.create("MasterProcess", config);
      } catch (Exception e) {
         throw new RuntimeException("failed to initialize actor system; possible firewall or dns configuration/reachability issue?",
                                    e);
      }
      this.controllerActor = system.actorOf(MasterControllerActor.props(slaveCommand, slaveArgs, pipeStreams),
                                            "controller");
   }

   public void requestShutdown() {
      // Sent with no sender; the flags change only on the controller actor's own thread.
      controllerActor.tell("Shutdown", null);
   }

   private static class MasterControllerActor extends UntypedActor {
      private final LoggingAdapter logger;
      private final String slaveCommand;
      private final String[] slaveArgs;
      /**
       * Current slave actor, replaced on each restart; Terminated from any other actor is not
       * treated as a slave exit.
       */
      private ActorRef slaveProcess;
      private final boolean pipeStreams;
      private boolean restartRequested;
      private boolean shutdownRequested;
      /**
       * Counts starts that ended without a connection; reset only on a requested restart.
       */
      private int connectAttempts;
      /**
       * Set by the Connected message from the slave actor; cleared only on a requested restart.
       */
      private boolean connected;

      private MasterControllerActor(String slaveCommand, String[] slaveArgs, boolean pipeStreams) {
         if (slaveCommand == null) {
            throw new IllegalArgumentException("slaveCommand is null");
         }
         if (slaveArgs == null) {
            throw new IllegalArgumentException("slaveArgs is null");
         }
         this.logger = Logging.getLogger(context().system(), this);
         this.slaveCommand = slaveCommand;
         this.slaveArgs = slaveArgs;
         this.pipeStreams = pipeStreams;
         startSlave();
      }

      public static Props props(String slaveCommand, String[] slaveArgs, boolean pipeStreams) {
         if (slaveCommand == null) {
            throw new IllegalArgumentException("slaveCommand is null");
         }
         if (slaveArgs == null) {
            throw new IllegalArgumentException("slaveArgs is null");
         }
         return Props.create(MasterControllerActor.class, slaveCommand, slaveArgs, pipeStreams);
      }

      private void startSlave() {
         logger.info("starting slave process");
         this.slaveProcess = context().actorOf(SlaveProcessActor.props(slaveCommand, slaveArgs, pipeStreams),
                                               "slave-process");
         // Watching delivers Terminated however the slave actor stops, which drives the restart
         // decision.
         getContext().watch(slaveProcess);
      }

      @Override
      public void onReceive(Object msg) throws Exception {
         if (msg instanceof Terminated && ((Terminated) msg).getActor().equals(slaveProcess)) {
            // slave terminated
            logger.debug("received terminated message; " + ((Terminated) msg).getActor());
            logger.debug("restartRequested: " + restartRequested);
            logger.debug("shutDownRequested: " + shutdownRequested);
            boolean startSlave;

            // Shutdown takes precedence, then a start that never connected, then a requested
            // restart. Example: starts that end unconnected raise connectAttempts to 1, 2, 3 and
            // 4, each restarting; on the fifth, 5 < 5 is false, so the JVM exits after five
            // starts.
            if (shutdownRequested) {
               startSlave = false;
            } else if (!connected) {
               connectAttempts++;
               logger.info(String.format("slave process did not connect (attempt %s of %s)",
                                         connectAttempts,
                                         MAX_CONNECTION_ATTEMPTS));
               startSlave = connectAttempts < MAX_CONNECTION_ATTEMPTS;
            } else if (restartRequested) {
               logger.info("slave process terminated; restarting slave");
               restartRequested = false;
               connected = false;
               connectAttempts = 0;
               startSlave = true;
            } else {
               // Slave terminated by itself, and not by administrator. We do not restart it.
               startSlave = false;
            }

            if (startSlave) {
               startSlave();
            } else {
               logger.info("slave process terminated; shutting down");
               LOGGER.info("END ##############################################################");
               // Exits the whole JVM with status 0 rather than stopping only the actor system.
               System.exit(0);
            }
         } else if (msg instanceof MsgReceivedEvent) {
            // event from slave
            Object text = ((MsgReceivedEvent) msg).getMsg();
            // A restart works as a shutdown of the current slave with restartRequested set, so the
            // Terminated branch starts a new one; a later shutdown request still overrides it.
            if (text.equals("RequestRestart")) {
               logger.info("received restart request from slave");
               restartRequested = true;
               slaveProcess.tell(new TransmitMsgRequest("RequestShutdown"), getSelf());
            } else if (text.equals("RequestShutdown")) {
               logger.info("received shutdown request from slave");
               // The guard sends RequestShutdown only once, even if several shutdown requests
               // arrive.
               if (!shutdownRequested) {
                  shutdownRequested = true;
                  slaveProcess.tell(new TransmitMsgRequest("RequestShutdown"), getSelf());
               }
            } else {
               logger.info("unhandled remote request: " + text);
            }
         } else if (msg.equals("Connected")) {
            // slave connected
            connected = true;
         } else if (msg.equals("Shutdown")) {
            // local shutdown request
            if (!shutdownRequested) {
               logger.info("received local shutdown request");
               shutdownRequested = true;
               slaveProcess.tell(new TransmitMsgRequest("RequestShutdown"), getSelf());
            }
         } else {
            unhandled(msg);
         }
      }
   }

   private static class SlaveProcessActor extends UntypedActor {
      private final LoggingAdapter logger;
      private final String slaveCommand;
      private final String[] slaveArgs;
      private final boolean pipeStreams;
      private final ActorRef slaveConnection;
      private Process process;

      private SlaveProcessActor(String slaveCommand, String[] slaveArgs, boolean pipeStreams) {
         if (slaveCommand == null) {
            throw new IllegalArgumentException("slaveCommand is null");
         }
         if (slaveArgs == null) {
            throw new IllegalArgumentException("slaveArgs is null");
         }
         this.logger = Logging.getLogger(context().system(), this);
         this.slaveCommand = slaveCommand;
         this.slaveArgs = slaveArgs;
         this.pipeStreams = pipeStreams;

         // Port 0 lets the system choose a free loopback port; the accept actor reports it with
         // BoundMsg and stops itself after a minute with no connection.
         this.slaveConnection = context().actorOf(AcceptTcpMessengerActor.props(getSelf(),
                                                                                new InetSocketAddress("127.0.0.1", 0),
                                                                                MAX_CONNECTION_ACCEPT_INTERVAL),
                                                  "tcp-accept");
         // This actor has no Terminated case. When the accept actor stops, Akka throws
         // DeathPactException and the controller's default supervisor stops this actor, after
         // which postStop destroys the process.
         context().watch(slaveConnection);
      }

      public static Props props(String slaveCommand, String[] slaveArgs, boolean pipeStreams) {
         if (slaveCommand == null) {
            throw new IllegalArgumentException("slaveCommand is null");
         }
         if (slaveArgs == null) {
            throw new IllegalArgumentException("slaveArgs is null");
         }
         return Props.create(SlaveProcessActor.class, slaveCommand, slaveArgs, pipeStreams);
      }

      @Override
      public void onReceive(Object msg) throws Exception {
         // The process starts only after BoundMsg, because the bound port is passed into the slave
         // command.
         if (msg instanceof BoundMsg) {
            int port = ((BoundMsg) msg).getLocalAddress().getPort();
            logger.info("bound to slave: " + port);
            startSlaveProcess(port);
         } else if (msg instanceof ConnectedMsg) {
            logger.info("connected to slave");
            context().parent().tell("Connected", self());
         } else if (msg instanceof MsgReceivedEvent) {
            context().parent().forward(msg, context());
         } else if (msg instanceof TransmitMsgRequest) {
            // Requests from the controller go to the accept actor, which queues them until the
            // slave connects.
            slaveConnection.forward(msg, context());
         } else if (msg.equals("ProcessTerminated")) {
            logger.info("received 'ProcessTerminated'. Stopping self: " + getSelf());
            // Stopping runs postStop and triggers the controller's Terminated handling.
            context().stop(getSelf());
         } else {
            unhandled(msg);
         }
      }

      private void startSlaveProcess(int controlPort) {
         // Captured in a local because the waiter thread below runs outside message processing,
         // where getSelf() is not meant to be called.
         final ActorRef self = getSelf();

         logger.debug("starting slave process on port: " + controlPort);
         List<String> command = MasterSlaveCommandUtils.createSlaveProcessCommand(slaveCommand,
                                                                                  controlPort,
                                                                                  slaveArgs);
         logger.info("Exec'ing slave process: " + StringUtils.join(command, " "));
         Process started = null;
         try {
            started = Runtime.getRuntime().exec(command.toArray(new String[command.size()]));
            logger.info("started slave process");
         } catch (Exception e) {
            logger.error(e, "failed to create slave process");
            // A failed exec is reported like a process exit, so the controller counts it as a
            // start that never connected.
            getSelf().tell("ProcessTerminated", null);
            return;
         } finally {
            // Set in finally so that process stays null when exec fails, leaving postStop nothing
            // to destroy.
            process = started;
         }

         CountDownLatch doneLatch;

         // Note: *must* pipe the streams, as the child process is blocked on writes
         // without a consumer draining its streams...
         if (pipeStreams) {
            // The latch handed to both pipes has a count of 2, one per stream, and the waiter
            // awaits it after the process exits.
            doneLatch = new CountDownLatch(2);
            IoUtils.pipeStream(process.getInputStream(), System.out, doneLatch);
            IoUtils.pipeStream(process.getErrorStream(), System.err, doneLatch);
         } else {
            // A zero-count latch lets the waiter's await return at once; both streams are still
            // drained into null outputs, as the note above requires.
            doneLatch = new CountDownLatch(0);
            IoUtils.pipeStream(process.getInputStream(), new NullOutputStream(), null);
            IoUtils.pipeStream(process.getErrorStream(), new NullOutputStream(), null);
         }

         // Blocks a separate thread on the process exit so the actor never blocks; its final tell
         // is how the actor learns the process ended.
         ThreadManagement.performInThread(new Runnable() {
            @Override
            public void run() {
               ThreadUtils.waitForUninterruptibly(process);
               ThreadUtils.awaitUninterruptibly(doneLatch);
               logger.info("process terminating; sending 'ProcessTerminated' message");
               self.tell("ProcessTerminated", null);
            }
         }, "SlaveProcess.waitForTask");
      }

      @Override
      public void postStop() {
         if (process != null) {
            // Kills the child whenever this actor stops, including a stop caused by supervision.
            process.destroy();
         }
      }
   }
}
