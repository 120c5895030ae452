package com.melritix.lanet.server.akka.util;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.Envelope;
import com.melritix.lanet.server.akka.msg.AckMsg;
import com.melritix.lanet.server.akka.msg.BasicRequestMsg;
import com.melritix.lanet.server.akka.msg.BasicResponseMsg;
import com.melritix.lanet.server.akka.msg.RequestMsg;
import com.melritix.lanet.server.akka.msg.ResponseMsg;

import java.util.HashMap;
import java.util.Map;

/**
 * ActorServicesActor provides a registry for actor services
 * and manages the construction and lookup of services.
 */
public final class ActorServicesActor extends AbstractActor {
    /**
     * A child of this actor, created in the constructor. All registrations and lookups go through
     * it.
     */
    private final ActorRef registry;
    /**
     * Lookups waiting for the registry. Keys are the msgId sent to the registry, not the caller's,
     * so the reply's requestId finds the entry. An entry stays until a matching reply comes.
     */
    private final Map<Integer, Envelope<LookupServiceMsg>> lookupServiceRequestMap = new HashMap<>();
    /**
     * Proxy starts waiting for the registry to ack the proxy's registration.
     */
    private final Map<Integer, StartRequest<StartCachingProxyMsg>> startProxyRequestMap = new HashMap<>();
    /**
     * Service starts move through two steps under two keys. First the lookup result, then the ack
     * that completes them.
     */
    private final Map<Integer, StartRequest<StartServiceMsg>> startServiceRequestMap = new HashMap<>();

    /**
     * Props.create instantiates this class. Starting the registry here makes it a child, so it
     * stops with this actor.
     */
    private ActorServicesActor() {
        registry = startActor(RegistryActor.props(), "registry");
    }

    /**
     * Create a props for an actor of this type.
     *
     * @return a props for creating an actor of this type.
     */
    public static Props props() {
        return Props.create(ActorServicesActor.class);
    }

    @Override
    protected boolean handleMsg(final Object msg) throws Exception {
        // Answered at once; no registry round trip is needed.
        if (msg instanceof GetRegistryMsg) {
            GetRegistryMsg getMsg = (GetRegistryMsg) msg;
            respond(new GetRegistryResultMsg(nextMsgId(), getMsg.getMsgId(), registry));
            return true;
        }
        if (msg instanceof StartActorMsg) {
            StartActorMsg startMsg = (StartActorMsg) msg;
            // A null proposed name lets Akka choose one; otherwise the name is made unique among
            // this actor's children.
            ActorRef actorRef = startActor(startMsg.getProps(), startMsg.getProposedName());
            respond(new StartActorResultMsg(nextMsgId(), startMsg.getMsgId(), actorRef));
            return true;
        }

        if (msg instanceof LookupServiceMsg) {
            LookupServiceMsg lookupMsg = (LookupServiceMsg) msg;
            // getSender() must be captured now. When the registry's answer comes, the sender is
            // the registry, not the caller.
            Envelope<LookupServiceMsg> envelope = new Envelope<>(getSender(), lookupMsg);
            int msgId = nextMsgId();
            lookupServiceRequestMap.put(msgId, envelope);
            // The caller's own msgId stays in the envelope, so the final reply can carry it as
            // requestId.
            tell(registry, new RegistryActor.LookupRegistrationMsg(msgId, lookupMsg.getActorId()));
            return true;
        }

        if (msg instanceof StartCachingProxyMsg) {
            StartCachingProxyMsg startMsg = (StartCachingProxyMsg) msg;
            // For an actor id named "Foo" this gives "Foo-CachingProxy", or "Foo-CachingProxy2" if
            // that child name is taken.
            String proxyName = startMsg.getActorId().getName() + "-CachingProxy";
            // The proxy is started before it is registered. The caller is answered only once the
            // registry acks, in the AckMsg branch below.
            ActorRef proxy = startActor(CachingProxyActor.props(), proxyName);
            int msgId = nextMsgId();
            startProxyRequestMap.put(msgId, new StartRequest<>(getSender(), startMsg, proxy));
            tell(registry, new RegistryActor.AddRegistrationMsg(msgId, startMsg.getActorId(), proxy));
            return true;
        }


        if (msg instanceof StartServiceMsg) {
            StartServiceMsg startMsg = (StartServiceMsg) msg;
            int msgId = nextMsgId();
            // The service stays null until the lookup result shows whether a caching proxy is
            // already registered for this id.
            startServiceRequestMap.put(msgId, new StartRequest<>(getSender(), startMsg, null));
            // Looks up the id first instead of starting the actor at once, because an existing
            // proxy must receive the new service as its delegate.
            tell(registry, new RegistryActor.LookupRegistrationMsg(msgId, startMsg.getActorId()));
            return true;
        }

        if (msg instanceof RegistryActor.LookupRegistrationResultMsg) {
            RegistryActor.LookupRegistrationResultMsg resultMsg = (RegistryActor.LookupRegistrationResultMsg) msg;
            int requestId = resultMsg.getRequestId();

            Envelope<LookupServiceMsg> lookupRequest;
            // A lookup result answers either a LookupServiceMsg or the first step of a
            // StartServiceMsg. Whichever map holds the requestId tells which.
            if ((lookupRequest = lookupServiceRequestMap.remove(requestId)) != null) {
                LookupServiceMsg requestMsg = lookupRequest.getMsg();
                // The actor ref may be null when nothing is registered; LookupServiceResultMsg
                // accepts that.
                ResponseMsg response = new LookupServiceResultMsg(nextMsgId(), requestMsg.getMsgId(), requestMsg.getActorId(), resultMsg.getActorRef());
                tell(lookupRequest.getSender(), response);
                return true;
            }

            StartRequest<StartServiceMsg> startRequest;
            if ((startRequest = startServiceRequestMap.remove(requestId)) != null) {
                StartServiceMsg startMsg = startRequest.getRequestMsg();
                String actorName = startMsg.getProposedName();
                // Without a proposed name, the actor is named after its actor id.
                if (actorName == null) {
                    actorName = startMsg.getActorId().getName();
                }
                if (resultMsg.getActorRef() != null) {
                    // a caching proxy is already registered; hand it the new service as delegate
                    ActorRef proxy = resultMsg.getActorRef();
                    // The caller gets the proxy back, not the new actor, so messages keep flowing
                    // through the proxy.
                    startRequest.setService(proxy);
                    ActorRef service = startActor(startMsg.getProps(), actorName);
                    int msgId = nextMsgId();
                    // The same request is stored again under a new id. The AckMsg branch completes
                    // it when a reply with that id arrives.
                    startServiceRequestMap.put(msgId, startRequest);
                    tell(proxy, new CachingProxyActor.SetDelegateMsg(msgId, service));
                } else {
                    // No proxy is registered, so the new actor itself is registered and returned.
                    ActorRef service = startActor(startMsg.getProps(), actorName);
                    startRequest.setService(service);
                    int msgId = nextMsgId();
                    startServiceRequestMap.put(msgId, startRequest);
                    tell(registry, new RegistryActor.AddRegistrationMsg(msgId, startMsg.getActorId(), service));
                }
                return true;
            }

            // Still handled: the message type belongs to this actor even when no request matches.
            logger.warning("received lookup result for unknown request");
            return true;
        }

        if (msg instanceof AckMsg) {
            AckMsg ackMsg = (AckMsg) msg;
            int requestId = ackMsg.getRequestId();

            StartRequest<StartCachingProxyMsg> startProxyRequest;
            // The registry acked the proxy registration; the caller now gets the proxy ref.
            if ((startProxyRequest = startProxyRequestMap.remove(requestId)) != null) {
                StartCachingProxyMsg requestMsg = startProxyRequest.getRequestMsg();
                ResponseMsg response = new StartCachingProxyResultMsg(nextMsgId(), requestMsg.getMsgId(), requestMsg.getActorId(), startProxyRequest.getService());
                tell(startProxyRequest.getSender(), response);
                return true;
            }

            StartRequest<StartServiceMsg> startServiceRequest;
            // This ack comes from the registry or from the proxy. Both branches above set the
            // service first, so the non-null check in StartServiceResultMsg holds.
            if ((startServiceRequest = startServiceRequestMap.remove(requestId)) != null) {
                StartServiceMsg requestMsg = startServiceRequest.getRequestMsg();
                ResponseMsg response = new StartServiceResultMsg(nextMsgId(), requestMsg.getMsgId(), requestMsg.getActorId(), startServiceRequest.getService());
                tell(startServiceRequest.getSender(), response);
                return true;
            }

            logger.warning("received unexpected ack");
            return true;
        }

        // Any other message is not handled here.
        return false;
    }

    /**
     * props must not be null. A null name means Akka picks the name; any other name is first made
     * unique among this actor's children.
     */
    private ActorRef startActor(final Props props, final String name) {
        if (props == null) {
            throw new IllegalArgumentException("props is null");
        }
        return name != null ?
                getContext().actorOf(props, ActorUtils.getUniqueChildName(context(), name)) :
                getContext().actorOf(props);
    }

    /**
     * Keeps the original sender and request across the asynchronous steps, so the final reply goes
     * to the right actor with the right requestId.
     */
    private static final class StartRequest<T extends RequestMsg> {
        private final ActorRef sender;
        private final T requestMsg;
        /**
         * Not final: for service starts it stays null until the lookup result chooses between the
         * proxy and a new actor.
         */
        private ActorRef service;

        public StartRequest(final ActorRef sender, final T requestMsg, final ActorRef service) {
            if (sender == null) {
                throw new IllegalArgumentException("sender is null");
            }
            if (requestMsg == null) {
                throw new IllegalArgumentException("requestMsg is null");
            }
            this.sender = sender;
            this.requestMsg = requestMsg;
            this.service = service;
        }

        public ActorRef getSender() {
            return sender;
        }

        public T getRequestMsg() {
            return requestMsg;
        }

        public ActorRef getService() {
            return service;
        }

        public void setService(final ActorRef service) {
            this.service = service;
        }
    }

    /**
     * GetRegistryMsg is an immutable message class for getting the
     * actor registry.
     */
    public static final class GetRegistryMsg extends BasicRequestMsg {

        /**
         * Constructs a get registry message.
         *
         * @param msgId the message id.
         */
        public GetRegistryMsg(final int msgId) {
            super(msgId);
        }
    }

    /**
     * GetRegistryResultMsg is an immutable message class that returns the result
     * of getting the actor registry.
     */
    public static final class GetRegistryResultMsg extends BasicResponseMsg {
        private final ActorRef registry;

        /**
         * Constructs a get registry result message.
         *
         * @param msgId     the message id.
         * @param requestId the request id.
         * @param registry  the registry. An IllegalArgumentException will be thrown
         *                  if the registry id null.
         */
        public GetRegistryResultMsg(int msgId, int requestId, ActorRef registry) {
            super(msgId, requestId);
            if (registry == null) {
                throw new IllegalArgumentException("registry is null");
            }
            this.registry = registry;
        }

        /**
         * Gets the registry.
         *
         * @return the registry.
         */
        public ActorRef getRegistry() {
            return registry;
        }
    }

    /**
     * StartCachingProxyMsg is an immutable message class for starting a caching proxy
     * for the specified service. Once the proxy has been started, it can be used
     * to send start service messages for the proxied actor.
     */
    public static final class StartCachingProxyMsg extends BasicRequestMsg {
        private final ActorId actorId;

        /**
         * Constructs a start caching proxy message.
         *
         * @param msgId   the message id.
         * @param actorId the actor id.
         */
        public StartCachingProxyMsg(final int msgId, final ActorId actorId) {
            super(msgId);
            if (actorId == null) {
                throw new IllegalArgumentException("actorId is null");
            }
            this.actorId = actorId;
        }

        /**
         * Gets the actor id.
         *
         * @return the actor id.
         */
        public ActorId getActorId() {
            return actorId;
        }
    }

    /**
     * StartCachingProxyResultMsg is an immutable message class that returns the result
     * of starting a caching proxy.
     */
    public static final class StartCachingProxyResultMsg extends BasicResponseMsg {
        private final ActorId actorId;
        private final ActorRef service;

        /**
         * Constructs a start caching proxy result message.
         *
         * @param msgId     the message id.
         * @param requestId the request id.
         * @param actorId   the actor id.
         * @param service   the service. An IllegalArgumentException will be thrown
         *                  if the service id null.
         */
        public StartCachingProxyResultMsg(final int msgId, final int requestId, final ActorId actorId, final ActorRef service) {
            super(msgId, requestId);
            if (actorId == null) {
                throw new IllegalArgumentException("actorId is null");
            }
            if (service == null) {
                throw new IllegalArgumentException("actorRef is null");
            }
            this.actorId = actorId;
            this.service = service;
        }

        /**
         * Gets the actor id.
         *
         * @return the actor id.
         */
        public ActorId getActorId() {
            return actorId;
        }

        /**
         * Gets the service.
         *
         * @return the service.
         */
        public ActorRef getService() {
            return service;
        }
    }

    /**
     * StartActorMsg is an immutable message class for starting an actor.
     */
    public static final class StartActorMsg extends BasicRequestMsg {
        private final Props props;
        private final String proposedName;

        /**
         * Constructs a start actor message.
         *
         * @param msgId        the message id.
         * @param props        the props for the actor. An IllegalArgumentException will
         *                     be thrown if props is null.
         * @param proposedName the proposed name for the actor.
         */
        public StartActorMsg(final int msgId, final Props props, final String proposedName) {
            super(msgId);
            if (props == null) {
                throw new IllegalArgumentException("props is null");
            }
            this.props = props;
            this.proposedName = proposedName;
        }

        /**
         * Gets the props.
         *
         * @return the props.
         */
        public Props getProps() {
            return props;
        }

        /**
         * Gets the proposed actor name.
         *
         * @return the proposed actor name.
         */
        public String getProposedName() {
            return proposedName;
        }
    }

    /**
     * StartActorResultMsg is an immutable message class that returns the result
     * of starting an actor.
     */
    public static final class StartActorResultMsg extends BasicResponseMsg {
        private final ActorRef actorRef;

        /**
         * Constructs a start actor result message.
         *
         * @param msgId     the message id.
         * @param requestId the request id.
         * @param actorRef  the actor ref. An IllegalArgumentException will be thrown
         *                  if the actorRef null.
         */
        public StartActorResultMsg(final int msgId, final int requestId, final ActorRef actorRef) {
            super(msgId, requestId);
            if (actorRef == null) {
                throw new IllegalArgumentException("actorRef is null");
            }
            this.actorRef = actorRef;
        }

        /**
         * Gets the actor ref for the started actor.
         *
         * @return the actor ref.
         */
        public ActorRef getActorRef() {
            return actorRef;
        }
    }

    /**
     * StartServiceMsg is an immutable message class for starting a service
     * with the specified id.
     */
    public static final class StartServiceMsg extends BasicRequestMsg {
        private final ActorId actorId;
        private final Props props;
        private final String proposedName;

        /**
         * Constructs a start service message.
         *
         * @param msgId        the message id.
         * @param actorId      the actor id.
         * @param props        the props for the actor. An IllegalArgumentException will
         *                     be thrown if props is null.
         * @param proposedName the proposed name for the actor. If null, the actor name
         *                     is specified by actorId.
         */
        public StartServiceMsg(final int msgId, final ActorId actorId, final Props props, final String proposedName) {
            super(msgId);
            if (actorId == null) {
                throw new IllegalArgumentException("actorId is null");
            }
            if (props == null) {
                throw new IllegalArgumentException("props is null");
            }
            this.actorId = actorId;
            this.props = props;
            this.proposedName = proposedName;
        }

        /**
         * Gets the actor id.
         *
         * @return the actor id.
         */
        public ActorId getActorId() {
            return actorId;
        }

        /**
         * Gets the props.
         *
         * @return the props.
         */
        public Props getProps() {
            return props;
        }

        /**
         * Gets the proposed actor name.
         *
         * @return the proposed actor name.
         */
        public String getProposedName() {
            return proposedName;
        }
    }

    /**
     * StartServiceResultMsg is an immutable message class that returns the result
     * of starting a service.
     */
    public static final class StartServiceResultMsg extends BasicResponseMsg {
        private final ActorId actorId;
        private final ActorRef service;

        /**
         * Constructs a start service result message.
         *
         * @param msgId     the message id.
         * @param requestId the request id.
         * @param actorId   the actor id.
         * @param service   the service. An IllegalArgumentException will be thrown
         *                  if the service id null.
         */
        public StartServiceResultMsg(final int msgId, final int requestId, final ActorId actorId, final ActorRef service) {
            super(msgId, requestId);
            if (actorId == null) {
                throw new IllegalArgumentException("actorId is null");
            }
            if (service == null) {
                throw new IllegalArgumentException("actorRef is null");
            }
            this.actorId = actorId;
            this.service = service;
        }

        /**
         * Gets the actor id.
         *
         * @return the actor id.
         */
        public ActorId getActorId() {
            return actorId;
        }

        /**
         * Gets the service.
         *
         * @return the service.
         */
        public ActorRef getService() {
            return service;
        }
    }

    /**
     * LookupServiceMsg provides a lookup of an actor ref for the specified actor id.
     */
    public static final class LookupServiceMsg extends BasicRequestMsg {
        private final ActorId actorId;

        /**
         * Constructs a lookup service message.
         *
         * @param msgId   the message id.
         * @param actorId the actor id.
         */
        public LookupServiceMsg(final int msgId, final ActorId actorId) {
            super(msgId);
            if (actorId == null) {
                throw new IllegalArgumentException("actorId is null");
            }
            this.actorId = actorId;
        }

        /**
         * Gets the actor id.
         *
         * @return the actor id.
         */
        public ActorId getActorId() {
            return actorId;
        }
    }

    /**
     * LookupServiceResultMsg is an immutable message class that returns
     * the result of looking up a registration.
     */
    public static final class LookupServiceResultMsg extends BasicResponseMsg {
        private final ActorId actorId;
        private final ActorRef service;

        /**
         * Constructs a lookup service result message.
         *
         * @param msgId     the message id.
         * @param requestId the request id.
         * @param actorId   the actor id.
         * @param service   the service, or null if none is registered.
         */
        public LookupServiceResultMsg(final int msgId, final int requestId, final ActorId actorId, final ActorRef service) {
            super(msgId, requestId);
            if (actorId == null) {
                throw new IllegalArgumentException("actorId is null");
            }
            this.actorId = actorId;
            this.service = service;
        }

        /**
         * Gets the actor id.
         *
         * @return the actor id.
         */
        public ActorId getActorId() {
            return actorId;
        }

        /**
         * Gets the service.
         *
         * @return the service.
         */
        public ActorRef getService() {
            return service;
        }
    }
}
