package com.melritix.lanet.common.main.controller;

import akka.actor.ActorRef;
import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.actor.Terminated;
import akka.actor.UntypedActor;
import akka.event.Logging;
import akka.event.LoggingAdapter;
import akka.japi.Procedure;

import com.melritix.commons.concurrent.EventDispatcher;
import com.typesafe.config.Config;

import java.net.InetSocketAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SlaveProcessController {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Upper bound for the connect retry interval handed to ConnectTcpMessengerActor.
     */
    private static final long MAX_CONNECT_RETRY_INTERVAL = 5000;

    private final ActorSystem system;
    private final ActorRef slaveController;
    /**
     * Handler callbacks go through this dispatcher's proxy rather than straight to the handler.
     * The handler is registered before the actor exists, so no callback can fire before it is
     * listening.
     */
    private final EventDispatcher<SlaveProcessHandler> handlerDispatcher = EventDispatcher.makeDispatcher(SlaveProcessHandler.class);

    public SlaveProcessController(SlaveOptions slaveOptions, Config config, SlaveProcessHandler handler) {
        if (slaveOptions == null) {
            throw new IllegalArgumentException("slaveOptions is null");
        }
        if (config == null) {
            throw new IllegalArgumentException("config is null");
        }
        if (handler == null) {
            throw new IllegalArgumentException("handler is null");
        }
        this.handlerDispatcher.addListener(handler);
        // initialize actor system
        try {
            // Any failure to create the actor system is rethrown unchecked, with a hint about
            // network setup.
            this.system = ActorSystem.create("SlaveProcess", config);
        } catch (Exception e) {
            throw new RuntimeException("failed to initialize actor system; possible firewall or dns configuration/reachability issue?", e);
        }
        // initialize actors
        this.slaveController = this.system.actorOf(
                SlaveControllerActor.props(handlerDispatcher.getDispatchingProxy(), slaveOptions.getControlPort()),
                "controller"
        );
    }

    public void requestRestart() {
        // A null sender means no actor receives replies to this message.
        this.slaveController.tell(MasterSlaveProtocol.REQUEST_RESTART_MSG, null);
    }

    public void requestShutdown() {
        this.slaveController.tell(MasterSlaveProtocol.REQUEST_SHUTDOWN_MSG, null);
    }

    private static class SlaveControllerActor extends UntypedActor {

        private final LoggingAdapter logger = Logging.getLogger(getContext().system(), this);
        private final SlaveProcessHandler handler;
        private final ActorRef connectionHandler;

        private SlaveControllerActor(SlaveProcessHandler handler, int port) {
            if (handler == null) {
                throw new IllegalArgumentException("handler is null");
            }
            this.handler = handler;
            this.connectionHandler = this.context().actorOf(
                    ConnectTcpMessengerActor.props(
                            this.getSelf(),
                            new InetSocketAddress("127.0.0.1", port),
                            MAX_CONNECT_RETRY_INTERVAL
                    ),
                    "tcp-connect"
            );
            // Watching the child makes its stop arrive here as a Terminated message.
            this.context().watch(this.connectionHandler);
        }

        /**
         * Akka matches the handler and port to the private constructor reflectively; the null
         * check here fails in the caller instead of later, when the actor is created.
         */
        public static Props props(SlaveProcessHandler handler, int port) {
            if (handler == null) {
                throw new IllegalArgumentException("handler is null");
            }
            return Props.create(SlaveControllerActor.class, handler, port);
        }

        @Override
        public void onReceive(Object msg) throws Exception {
            // In this initial state, a Terminated from the connect child means connecting was
            // given up, so init fails and the actor stops itself.
            if (msg instanceof Terminated &&
                    ((Terminated) msg).getActor().equals(this.connectionHandler)) {
                LOGGER.info("failed to connect to master");
                this.handler.initFailed();
                this.context().stop(this.getSelf());
            } else if (msg instanceof ConnectTcpMessengerActor.ConnectedMsg) {
                this.logger.info("connected to master");
                this.handler.initSuccessful();
                // become replaces this handler with connected(), so a later Terminated is read as
                // a lost connection instead of a failed init.
                this.getContext().become(connected());
            } else if (msg.equals(MasterSlaveProtocol.REQUEST_RESTART_MSG)) {
                // send immediate
                this.connectionHandler.tell(new TcpMessengerActor.TransmitMsgRequest(MasterSlaveProtocol.REQUEST_RESTART_MSG), this.getSelf());
            } else if (msg.equals(MasterSlaveProtocol.REQUEST_SHUTDOWN_MSG)) {
                // send immediate
                this.connectionHandler.tell(new TcpMessengerActor.TransmitMsgRequest(MasterSlaveProtocol.REQUEST_SHUTDOWN_MSG), this.getSelf());
            } else {
                this.unhandled(msg);
            }
        }

        /**
         * Only a shutdown request from the master is acted on; any other received message, a
         * restart request included, is just logged.
         */
        private Procedure<Object> connected() {
            return new Procedure<Object>() {
                @Override
                public void apply(Object msg) throws Exception {
                    if (msg instanceof Terminated &&
                            ((Terminated) msg).getActor().equals(SlaveControllerActor.this.connectionHandler)) {
                        LOGGER.info("connection to master lost; requesting immediate shutdown");
                        SlaveControllerActor.this.handler.requestImmediateShutdown();
                        SlaveControllerActor.this.context().stop(SlaveControllerActor.this.getSelf());
                    } else if (msg instanceof TcpMessengerActor.MsgReceivedEvent) {
                        Object o = ((TcpMessengerActor.MsgReceivedEvent) msg).getMsg();
                        if (o.equals(MasterSlaveProtocol.REQUEST_SHUTDOWN_MSG)) {
                            LOGGER.info("received shutdown request from master");
                            SlaveControllerActor.this.handler.requestShutdown();
                        } else {
                            SlaveControllerActor.this.logger.info("unhandled remote request: " + o);
                        }
                    } else if (msg.equals(MasterSlaveProtocol.REQUEST_RESTART_MSG)) {
                        // send immediate
                        SlaveControllerActor.this.connectionHandler.tell(new TcpMessengerActor.TransmitMsgRequest(MasterSlaveProtocol.REQUEST_RESTART_MSG), SlaveControllerActor.this.getSelf());
                    } else if (msg.equals(MasterSlaveProtocol.REQUEST_SHUTDOWN_MSG)) {
                        // send immediate
                        SlaveControllerActor.this.connectionHandler.tell(new TcpMessengerActor.TransmitMsgRequest(MasterSlaveProtocol.REQUEST_SHUTDOWN_MSG), SlaveControllerActor.this.getSelf());
                    } else {
                        SlaveControllerActor.this.unhandled(msg);
                    }
                }
            };
        }
    }
}
