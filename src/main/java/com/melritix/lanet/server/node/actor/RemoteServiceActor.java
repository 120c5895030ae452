/*
 * Tracks the services that a remote peer publishes in its registry and tells local watchers when
 * the peer or a service appears or disappears. The constructor asks a reference actor to watch the
 * registry reference. Each ReferenceChangedMsg switches registries: it unwatches the old one,
 * sends removal events for the peer and its known services, clears the service table, watches the
 * new one and announces the peer. Registration messages fill serviceMap, and only those from the
 * current registry are applied. Watchers subscribe to the peer or to single service ids, every
 * request is acked, and watchers reported as unreachable are dropped.
 */
package com.melritix.lanet.server.node.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.drawbridge.reachwatch.Unreachable;
import com.melritix.lanet.server.akka.AbstractActor;
import com.melritix.lanet.server.akka.ActorId;
import com.melritix.lanet.server.akka.msg.BasicEventMsg;
import com.melritix.lanet.server.akka.msg.BasicRequestMsg;
import com.melritix.lanet.server.akka.msg.BasicResponseMsg;
import com.melritix.lanet.server.akka.msg.EventMsg;
import com.melritix.lanet.server.akka.util.ReferenceActor;
import com.melritix.lanet.server.akka.util.RegistryActor;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class RemoteServiceActor extends AbstractActor {

    /**
     * Null until a ReferenceChangedMsg supplies a non-null reference, and null again whenever the
     * reference is withdrawn; null means no peer is present.
     */
    private ActorRef /* Registry */ remotePeerRegistry;
    private final Set<ActorRef> remotePeerWatchers = new HashSet<>();
    /**
     * Watchers per service id; an entry may exist for an id not yet in serviceMap and is removed
     * once its set becomes empty.
     */
    private final Map<ActorId, Set<ActorRef>> serviceWatcherMap = new HashMap<>();
    /**
     * Holds only services reported by the current remotePeerRegistry and is cleared on every
     * registry switch.
     */
    private final Map<ActorId, ActorRef> serviceMap = new HashMap<>();

    private RemoteServiceActor(final ActorRef remoteRegistryReference) {
        ValidationUtils.checkNull(remoteRegistryReference);

        // Subscribes to the reference actor so registry changes arrive as ReferenceChangedMsg.
        this.tell(remoteRegistryReference, new ReferenceActor.WatchReferenceMsg(this.nextMsgId()));
    }

    public static Props props(final ActorRef remoteRegistryReference) {
        ValidationUtils.checkNull(remoteRegistryReference);

        return Props.create(RemoteServiceActor.class, remoteRegistryReference);
    }

    @Override
    protected boolean handleMsg(final Object msg) {
        // An unreachable watcher is dropped from the peer set and from every service set. The
        // iterator lets emptied sets be removed during the loop without a
        // ConcurrentModificationException.
        if (msg instanceof Unreachable) {
            final ActorRef actorRef = ((Unreachable) msg).actorRef();

            this.remotePeerWatchers.remove(actorRef);

            final Iterator<Map.Entry<ActorId, Set<ActorRef>>> iter = this.serviceWatcherMap.entrySet().iterator();

            while (iter.hasNext()) {
                final Map.Entry<ActorId, Set<ActorRef>> entry = iter.next();
                final Set<ActorRef> watchers = entry.getValue();

                watchers.remove(actorRef);

                if (watchers.isEmpty()) iter.remove();
            }

            return true;

        } else if (msg instanceof ReferenceActor.ReferenceChangedMsg) {
            final ActorRef oldRemotePeerRegistry = this.remotePeerRegistry;

            this.remotePeerRegistry = ((ReferenceActor.ReferenceChangedMsg) msg).getActorRef();

            // An unchanged reference does nothing, so watchers get no duplicate removed and added
            // events.
            if (!Objects.equals(oldRemotePeerRegistry, this.remotePeerRegistry)) {
                if (oldRemotePeerRegistry != null) {
                    this.tell(oldRemotePeerRegistry, new RegistryActor.UnwatchRegistryMsg(this.nextMsgId()));

                    // One event instance is built and sent to all peer watchers.
                    if (!this.remotePeerWatchers.isEmpty()) {
                        final Object event = new RemotePeerRemovedMsg(this.nextMsgId());

                        for (final ActorRef watcher : this.remotePeerWatchers) {
                            this.tell(watcher, event);
                        }
                    }

                    // Every known service with watchers gets one ServiceRemovedMsg, sent before
                    // the table is cleared so the service reference is still available.
                    for (final Map.Entry<ActorId, ActorRef> entry : this.serviceMap.entrySet()) {
                        final ActorId serviceId = entry.getKey();
                        final Set<ActorRef> watchers = this.serviceWatcherMap.get(serviceId);

                        if (watchers != null) {
                            final EventMsg event = new ServiceRemovedMsg(this.nextMsgId(), serviceId, entry.getValue());

                            for (final ActorRef watcher : watchers) {
                                this.tell(watcher, event);
                            }
                        }
                    }
                }

                // Cleared even when there was no old registry; the table is refilled only by
                // registration messages from the new registry.
                this.serviceMap.clear();

                // When the new reference is null, watchers have just received RemotePeerRemovedMsg
                // and get no added event.
                if (this.remotePeerRegistry != null) {
                    this.tell(this.remotePeerRegistry, new RegistryActor.WatchRegistryMsg(this.nextMsgId()));

                    final Object event = new RemotePeerAddedMsg(this.nextMsgId());

                    for (final ActorRef watcher : this.remotePeerWatchers) {
                        this.tell(watcher, event);
                    }
                }
            }

            return true;

        } else if (msg instanceof LookupRemoteServiceMsg) {
            final LookupRemoteServiceMsg lookupMsg = (LookupRemoteServiceMsg) msg;
            // service is null when the id is unknown; a response is still sent, and it echoes the
            // request's msg id, actor id and data.
            final ActorRef service= this.serviceMap.get(lookupMsg.getActorId());

            this.respond(new LookupRemoteServiceResultMsg(this.nextMsgId(), lookupMsg.getMsgId(), lookupMsg.getActorId(), lookupMsg.getData(), service));

            return true;

        } else if (msg instanceof WatchRemotePeerMsg) {
            final WatchRemotePeerMsg watchMsg = (WatchRemotePeerMsg) msg;
            final ActorRef watcher = this.getSender();

            // A repeated watch from the same sender makes add return false: it sends no second
            // reachability watch and no second event, and it is still acked.
            if (this.remotePeerWatchers.add(watcher)) {
                this.watchReachable(watcher, true);

                if (this.remotePeerRegistry != null) {
                    // A watcher that joins while a registry is present learns about the peer at
                    // once instead of waiting for the next switch.
                    this.tell(watcher, new RemotePeerAddedMsg(this.nextMsgId()));
                }
            }

            this.ack(watchMsg);

            return true;
        } else if (msg instanceof UnwatchRemotePeerMsg) {
            final UnwatchRemotePeerMsg unwatchMsg = (UnwatchRemotePeerMsg) msg;
            final ActorRef watcher = this.getSender();

            // A watcher removed while the peer is present receives a final RemotePeerRemovedMsg,
            // which closes its view of the peer.
            if (this.remotePeerWatchers.remove(watcher)) {
                if (this.remotePeerRegistry != null) {
                    this.tell(watcher, new RemotePeerRemovedMsg(this.nextMsgId()));
                }
            }

            this.ack(unwatchMsg);

            return true;
        } else if (msg instanceof WatchServiceMsg) {
            final WatchServiceMsg watchMsg = (WatchServiceMsg) msg;
            final ActorRef watcher = this.getSender();
            final ActorId serviceId = watchMsg.getServiceId();
            Set<ActorRef> watchers = this.serviceWatcherMap.get(serviceId);

            // The watcher set for an id is created on the first watch, even if the service is not
            // known yet.
            if (watchers == null) {
                watchers = new HashSet<>();

                this.serviceWatcherMap.put(serviceId, watchers);
            }

            if (watchers.add(watcher)) {
                this.watchReachable(watcher, true);

                final ActorRef service = this.serviceMap.get(serviceId);

                // When the service is already known, the new watcher is told right away; otherwise
                // it waits for a RegistrationAddedMsg.
                if (service != null) {
                    this.tell(watcher, new ServiceAddedMsg(this.nextMsgId(), serviceId, service));
                }
            }

            this.ack(watchMsg);

            return true;
        } else if (msg instanceof UnwatchServiceMsg) {
            final UnwatchServiceMsg unwatchMsg = (UnwatchServiceMsg) msg;
            final ActorRef watcher = this.getSender();
            final ActorId serviceId = unwatchMsg.getServiceId();
            final Set<ActorRef> watchers = this.serviceWatcherMap.get(serviceId);

            if (watchers != null && watchers.remove(watcher)) {
                // The emptied set is removed, keeping serviceWatcherMap free of ids with no
                // watchers.
                if (watchers.isEmpty()) this.serviceWatcherMap.remove(serviceId);

                final ActorRef service = this.serviceMap.get(serviceId);

                if (service != null) {
                    this.tell(watcher, new ServiceRemovedMsg(this.nextMsgId(), serviceId, service));
                }
            }

            this.ack(unwatchMsg);

            return true;

        } else if (msg instanceof RegistryActor.RegistrationAddedMsg) {
            // Messages from any sender other than the current registry, including a registry
            // replaced earlier, are ignored but still reported as handled.
            if (this.getSender().equals(this.remotePeerRegistry)) {
                final RegistryActor.RegistrationAddedMsg addedMsg = (RegistryActor.RegistrationAddedMsg) msg;
                // The key is cast to ActorId, so a registration with any other key type throws
                // ClassCastException.
                final ActorId serviceId = (ActorId) addedMsg.getKey();
                final ActorRef service = addedMsg.getActorRef();

                // An overwrite only logs a warning; the new reference replaces the old one and
                // watchers are still notified.
                if (this.serviceMap.put(serviceId, service) != null)
                    this.logger.warning("received service added event, but service already exists for serviceId");

                final Set<ActorRef> watchers = this.serviceWatcherMap.get(serviceId);

                if (watchers != null) {
                    final EventMsg event = new ServiceAddedMsg(this.nextMsgId(), serviceId, service);

                    for (final ActorRef watcher : watchers) {
                        this.tell(watcher, event);
                    }
                }
            }

            return true;
        } else if (msg instanceof RegistryActor.RegistrationRemovedMsg) {
            if (this.getSender().equals(this.remotePeerRegistry)) {
                final RegistryActor.RegistrationRemovedMsg removedMsg = (RegistryActor.RegistrationRemovedMsg) msg;
                final ActorId serviceId = (ActorId) removedMsg.getKey();
                final ActorRef service = removedMsg.getActorRef();

                // A missing entry only logs a warning; watchers are still notified, using the
                // service reference carried by the message.
                if (this.serviceMap.remove(serviceId) == null)
                    this.logger.warning("missing entry for remote service");


                final Set<ActorRef> watchers = this.serviceWatcherMap.get(serviceId);

                if (watchers != null) {
                    final EventMsg event = new ServiceRemovedMsg(this.nextMsgId(), serviceId, service);

                    for (final ActorRef watcher : watchers) {
                        this.tell(watcher, event);
                    }
                }
            }

            return true;
        } else if (msg instanceof RegistryActor.RegistryStateMsg) {
            final RegistryActor.RegistryStateMsg stateMsg = (RegistryActor.RegistryStateMsg) msg;

            if (this.getSender().equals(this.remotePeerRegistry)) {
                // The state is merged into serviceMap: entries missing from the message are kept,
                // and each listed service produces one ServiceAddedMsg for its watchers. For
                // example, a state with services A and B where only B is watched sends one event.
                for (final Map.Entry<Object, ActorRef> entry : stateMsg.getActorMap().entrySet()) {
                    final ActorId serviceId = (ActorId) entry.getKey();
                    final ActorRef service = entry.getValue();

                    if (this.serviceMap.put(serviceId, service) != null)
                        this.logger.warning("received duplicate service added event");

                    final Set<ActorRef> watchers = this.serviceWatcherMap.get(serviceId);

                    if (watchers != null) {
                        final EventMsg event = new ServiceAddedMsg(this.nextMsgId(), serviceId, service);

                        for (final ActorRef watcher : watchers) {
                            this.tell(watcher, event);
                        }
                    }
                }
            }

            return true;
        }

        // Unmatched messages return false so AbstractActor can handle them.
        return false;
    }

    /**
     * Request to look up a service by id; data is opaque and returned unchanged in the result.
     */
    public static final class LookupRemoteServiceMsg extends BasicRequestMsg {

        private final ActorId actorId;
        private final Object data;

        public LookupRemoteServiceMsg(final int msgId, final ActorId actorId, final Object data) {
            super(msgId);

            ValidationUtils.checkNull(actorId);

            this.actorId = actorId;
            this.data = data;
        }

        public ActorId getActorId() {
            return this.actorId;
        }

        public Object getData() {
            return this.data;
        }
    }

    /**
     * Reply to LookupRemoteServiceMsg; service is null when no current registry entry exists for
     * actorId.
     */
    public static final class LookupRemoteServiceResultMsg extends BasicResponseMsg {

        private final ActorId actorId;
        private final Object data;
        private final ActorRef service;

        public LookupRemoteServiceResultMsg(final int msgId, final int requestId, final ActorId actorId, final Object data, final ActorRef service) {
            super(msgId, requestId);

            ValidationUtils.checkNull(actorId);

            this.actorId = actorId;
            this.data = data;
            this.service = service;
        }

        public ActorId getActorId() {
            return this.actorId;
        }

        public Object getData() {
            return this.data;
        }

        public ActorRef getService() {
            return this.service;
        }
    }

    public static final class WatchRemotePeerMsg extends BasicRequestMsg {

        public WatchRemotePeerMsg(final int msgId) {
            super(msgId);
        }
    }

    public static final class UnwatchRemotePeerMsg extends BasicRequestMsg {

        public UnwatchRemotePeerMsg(final int msgId) {
            super(msgId);
        }
    }

    /**
     * Sent on a registry switch to a non-null reference, and to a new watcher when a registry is
     * already present.
     */
    public static final class RemotePeerAddedMsg extends BasicEventMsg {

        public RemotePeerAddedMsg(final int msgId) {
            super(msgId);
        }
    }

    /**
     * Sent on a registry switch away from a non-null reference, and to a watcher that unwatches
     * while a registry is present.
     */
    public static final class RemotePeerRemovedMsg extends BasicEventMsg {

        public RemotePeerRemovedMsg(final int msgId) {
            super(msgId);
        }
    }

    public static final class WatchServiceMsg extends BasicRequestMsg {

        private final ActorId serviceId;

        public WatchServiceMsg(final int msgId, final ActorId serviceId) {
            super(msgId);

            ValidationUtils.checkNull(serviceId);

            this.serviceId = serviceId;
        }

        public ActorId getServiceId() {
            return this.serviceId;
        }
    }

    public static final class UnwatchServiceMsg extends BasicRequestMsg {

        private final ActorId serviceId;

        public UnwatchServiceMsg(final int msgId, final ActorId serviceId) {
            super(msgId);

            ValidationUtils.checkNull(serviceId);

            this.serviceId = serviceId;
        }

        public ActorId getServiceId() {
            return this.serviceId;
        }
    }

    /**
     * Also sent to a new watcher of an already known service; both the id and the reference must
     * be non-null.
     */
    public static final class ServiceAddedMsg extends BasicEventMsg {

        private final ActorId serviceId;
        private final ActorRef service;

        public ServiceAddedMsg(final int msgId, final ActorId serviceId, final ActorRef service) {
            super(msgId);

            ValidationUtils.checkNull(serviceId);
            ValidationUtils.checkNull(service);

            this.serviceId = serviceId;
            this.service = service;
        }

        public ActorId getServiceId() {
            return this.serviceId;
        }

        public ActorRef getService() {
            return this.service;
        }
    }

    /**
     * Also sent to each watcher of every known service when the registry changes, and to a watcher
     * that unwatches a known service.
     */
    public static final class ServiceRemovedMsg extends BasicEventMsg {

        private final ActorId serviceId;
        private final ActorRef service;

        public ServiceRemovedMsg(final int msgId, final ActorId serviceId, final ActorRef service) {
            super(msgId);

            ValidationUtils.checkNull(serviceId);
            ValidationUtils.checkNull(service);

            this.serviceId = serviceId;
            this.service = service;
        }

        public ActorId getServiceId() {
            return this.serviceId;
        }

        public ActorRef getService() {
            return this.service;
        }
    }
}
