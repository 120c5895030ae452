/*
 * Mirrors the contents of the current server registry into serviceMap and relays presence changes
 * to subscribed actors. The constructor asks a reference actor to report the registry, and each
 * ReferenceChangedMsg switches registries: it unwatches the old one, tells watchers the server and
 * its known services are gone, clears serviceMap and watches the new one. Registry messages from
 * the current registry fill serviceMap and fan ServiceAddedMsg or ServiceRemovedMsg out to that
 * service id's set in serviceWatcherMap. Server watchers get ServerAddedMsg or ServerRemovedMsg as
 * a registry appears or goes. Lookups answer from serviceMap, and Unreachable drops a watcher from
 * both watcher collections.
 */
package com.melritix.lanet.server.node.actor;

import akka.actor.ActorRef;
import akka.actor.Props;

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

public class AggRxHelperActor extends AbstractActor
{
    /**
     * Request to look up one service id; data is passed back unchanged in the result so the
     * requester can match the reply to its own context.
     */
    public static final class LookupServerServiceMsg extends BasicRequestMsg 
    {
        private final ActorId  actorId;
        private final Object data;
        
        public LookupServerServiceMsg(final int msgId, final ActorId actorId, final Object data) 
        {
            super(msgId);
            
            if (actorId == null) {
                throw new IllegalArgumentException("actorId is null");
            }
            
            this.actorId = actorId;
            this.data = data;
        }
        
        public ActorId getActorId() 
        {
            return actorId;
        }
        
        public Object getData() 
        {
            return data;
        }
    }
    
    /**
     * Reply to LookupServerServiceMsg; requestId is the lookup's msg id, and service is null when
     * serviceMap had no entry for actorId at the moment of lookup.
     */
    public static final class LookupServerServiceResultMsg extends BasicResponseMsg 
    {
        private final ActorId  actorId;
        private final Object data;
        private final ActorRef service;
        
        public LookupServerServiceResultMsg(final int msgId, final int requestId, final ActorId actorId, final Object data, final ActorRef service) 
        {
            super(msgId, requestId);
            
            if (actorId == null) {
                throw new IllegalArgumentException("actorId is null");
            }
            
            this.actorId = actorId;
            this.data = data;
            this.service = service;
        }
        
        public ActorId getActorId() 
        {
            return actorId;
        }
        
        public Object getData() 
        {
            return data;
        }
        
        public ActorRef getService() 
        {
            return service;
        }
    }
    
    /**
     * Subscribes the sender to server presence: it gets ServerAddedMsg while a registry is known
     * and ServerRemovedMsg when that registry is dropped or replaced.
     */
    public static final class WatchServerMsg extends BasicRequestMsg 
    {
        public WatchServerMsg(final int msgId) 
        {
            super(msgId);
        }
    }
    
    public static final class UnwatchServerMsg extends BasicRequestMsg 
    {
        public UnwatchServerMsg(final int msgId) 
        {
            super(msgId);
        }
    }
    
    public static final class ServerAddedMsg extends BasicEventMsg 
    {
        public ServerAddedMsg(final int msgId) 
        {
            super(msgId);
        }
    }
    
    public static final class ServerRemovedMsg extends BasicEventMsg 
    {
        public ServerRemovedMsg(final int msgId) 
        {
            super(msgId);
        }
    }
    
    /**
     * Subscribes the sender to add and remove events for one service id; this works before the
     * service exists, since watchers are stored per id, not per service.
     */
    public static final class WatchServiceMsg extends BasicRequestMsg 
    {
        private final ActorId serviceId;
        
        public WatchServiceMsg(final int msgId, final ActorId serviceId) 
        {
            super(msgId);
            
            if (serviceId == null) {
                throw new IllegalArgumentException("serviceId is null");
            }
            
            this.serviceId = serviceId;
        }
        
        public ActorId getServiceId() 
        {
            return serviceId;
        }
    }
    
    public static final class UnwatchServiceMsg extends BasicRequestMsg 
    {
        private final ActorId serviceId;
        
        public UnwatchServiceMsg(final int msgId, final ActorId serviceId) 
        {
            super(msgId);
            
            if (serviceId == null) {
                throw new IllegalArgumentException("serviceId is null");
            }
            
            this.serviceId = serviceId;
        }
        
        public ActorId getServiceId() 
        {
            return serviceId;
        }
    }
    
    /**
     * Both the id and the ref must be non-null, so watchers can always address the announced
     * service.
     */
    public static final class ServiceAddedMsg extends BasicEventMsg 
    {
        private final ActorId serviceId;
        private final ActorRef service;
        
        public ServiceAddedMsg(final int msgId, final ActorId serviceId, final ActorRef service) 
        {
            super(msgId);
            
            if (serviceId == null) {
                throw new IllegalArgumentException("serviceId is null");
            }
            
            if (service == null) {
                throw new IllegalArgumentException("service is null");
            }
            
            this.serviceId = serviceId;
            this.service = service;
        }
        
        public ActorId getServiceId() 
        {
            return serviceId;
        }
        
        public ActorRef getService() 
        {
            return service;
        }
    }
    
    /**
     * Carries the ref that was removed, taken from the registry event or from serviceMap, so a
     * watcher can tell which instance left.
     */
    public static final class ServiceRemovedMsg extends BasicEventMsg 
    {
        private final ActorId serviceId;
        private final ActorRef service;
        
        public ServiceRemovedMsg(final int msgId, final ActorId serviceId, final ActorRef service) 
        {
            super(msgId);
            
            if (serviceId == null) {
                throw new IllegalArgumentException("serviceId is null");
            }
            
            if (service == null) {
                throw new IllegalArgumentException("service is null");
            }
            
            this.serviceId = serviceId;
            this.service = service;
        }
        
        public ActorId getServiceId() 
        {
            return serviceId;
        }
        
        public ActorRef getService() 
        {
            return service;
        }
    }
    
    /**
     * Validates here as well, so a null fails at the caller instead of inside actor construction.
     */
    public static Props props(final ActorRef serverRegistryReference) 
    {
        if (serverRegistryReference == null) {
            throw new IllegalArgumentException("serverRegistryReference is null");
        }
        
        return Props.create(AggRxHelperActor.class, serverRegistryReference);
    }
    
    /**
     * Senders of WatchServerMsg; removed by UnwatchServerMsg or when they become unreachable.
     */
    private final Set<ActorRef>               serverWatchers       = new HashSet<ActorRef>();
    /**
     * Watchers per service id; every set in it is non-empty, because sets are created only when a
     * watcher is added and are removed as soon as unwatch or Unreachable empties them.
     */
    private final Map<ActorId, Set<ActorRef>> serviceWatcherMap    = new HashMap<ActorId, Set<ActorRef>>();
    
    /**
     * Copy of the current registry's entries, with keys cast to ActorId; cleared whenever the
     * registry reference changes.
     */
    private final Map<ActorId, ActorRef>      serviceMap           = new HashMap<ActorId, ActorRef>();
    /**
     * Null until a ReferenceChangedMsg carries a ref; registry messages from any other sender are
     * ignored.
     */
    private ActorRef                          serverRegistry;
    
    private AggRxHelperActor(final ActorRef serverRegistryReference) 
    {
        if (serverRegistryReference == null) {
            throw new IllegalArgumentException("serverRegistryReference is null");
        }
        
        // The actor learns its registry only through the ReferenceChangedMsg replies this watch
        // produces.
        tell(serverRegistryReference, new ReferenceActor.WatchReferenceMsg(nextMsgId()));
    }
    
    @Override
    protected boolean handleMsg(final Object msg) 
    {
        // A watcher that became unreachable is removed from every subscription; the explicit
        // iterator lets emptied sets be removed during the loop without a
        // ConcurrentModificationException.
        if (msg instanceof Unreachable) {
            final ActorRef actorRef = ((Unreachable) msg).actorRef();
            
            serverWatchers.remove(actorRef);
            
            final Iterator<Map.Entry<ActorId, Set<ActorRef>>> iter = serviceWatcherMap.entrySet().iterator();
            
            while (iter.hasNext()) {
                final Map.Entry<ActorId, Set<ActorRef>> entry = iter.next();
                
                final Set<ActorRef> watchers = entry.getValue();
                
                watchers.remove(actorRef);
                
                if (watchers.isEmpty()) {
                    iter.remove();
                }
            }
        }
        else if (msg instanceof ReferenceActor.ReferenceChangedMsg) {
            // The old value is kept so it can be unwatched and its services announced as removed.
            final ActorRef oldServerRegistry = serverRegistry;
            
            serverRegistry = ((ReferenceActor.ReferenceChangedMsg) msg).getActorRef();
            
            // Objects.equals copes with null on either side; a repeated notice for the same ref
            // changes nothing and sends no duplicate events.
            if (!Objects.equals(oldServerRegistry, serverRegistry)) {
                if (oldServerRegistry != null) {
                    tell(oldServerRegistry, new RegistryActor.UnwatchRegistryMsg(nextMsgId()));
                    
                    if (!serverWatchers.isEmpty()) {
                        // One event instance is shared by all server watchers.
                        final Object event = new ServerRemovedMsg(nextMsgId());
                        
                        for (final ActorRef watcher : serverWatchers) {
                            tell(watcher, event);
                        }
                    }
                    
                    // Each service of the old registry that has watchers gets a removed event
                    // before serviceMap is cleared; services nobody watches are dropped silently.
                    for (final Map.Entry<ActorId, ActorRef> entry : serviceMap.entrySet()) {
                        final ActorId serviceId = entry.getKey();
                        
                        final Set<ActorRef> watchers = serviceWatcherMap.get(serviceId);
                        
                        if (watchers != null) {
                            final EventMsg event = new ServiceRemovedMsg(nextMsgId(), serviceId, entry.getValue());
                            
                            for (final ActorRef watcher : watchers) {
                                tell(watcher, event);
                            }
                        }
                    }
                }
                
                // Cleared even when the new ref is null, so lookups return null until the new
                // registry's entries arrive.
                serviceMap.clear();
                
                if (serverRegistry != null) {
                    // serviceMap is refilled only by RegistryStateMsg and RegistrationAddedMsg
                    // sent from this ref.
                    tell(serverRegistry, new RegistryActor.WatchRegistryMsg(nextMsgId()));
                    
                    final Object event = new ServerAddedMsg(nextMsgId());
                    
                    for (final ActorRef watcher : serverWatchers) {
                        tell(watcher, event);
                    }
                }
            }
        }
        else if (msg instanceof LookupServerServiceMsg) {
            final LookupServerServiceMsg lookupMsg = (LookupServerServiceMsg) msg;
            
            // A missing service still gets a response, with a null service.
            final ActorRef service = serviceMap.get(lookupMsg.getActorId());
            
            respond(new LookupServerServiceResultMsg(nextMsgId(), lookupMsg.getMsgId(), lookupMsg.getActorId(), lookupMsg.getData(), service));
        }
        else if (msg instanceof WatchServerMsg) {
            final WatchServerMsg watchMsg = (WatchServerMsg) msg;
            
            final ActorRef watcher = getSender();
            
            // add returns false for a sender already watching, so a repeated WatchServerMsg
            // neither re-registers reachability nor sends a second ServerAddedMsg, though it is
            // still acked.
            if (serverWatchers.add(watcher)) {
                watchReachable(watcher, true);
                
                // A new watcher learns the current state at once when a registry is already known.
                if (serverRegistry != null) {
                    tell(watcher, new ServerAddedMsg(nextMsgId()));
                }
            }
            
            ack(watchMsg);
        }
        else if (msg instanceof UnwatchServerMsg) {
            final UnwatchServerMsg unwatchMsg = (UnwatchServerMsg) msg;
            
            final ActorRef watcher = getSender();
            
            // A leaving watcher gets a final ServerRemovedMsg so its view ends in the removed
            // state; a sender that was not watching gets only the ack.
            if (serverWatchers.remove(watcher)) {
                if (serverRegistry != null) {
                    tell(watcher, new ServerRemovedMsg(nextMsgId()));
                }
            }
            
            ack(unwatchMsg);
        }
        else if (msg instanceof WatchServiceMsg) {
            final WatchServiceMsg watchMsg = (WatchServiceMsg) msg;
            
            final ActorRef watcher = getSender();
            
            final ActorId serviceId = watchMsg.getServiceId();
            
            Set<ActorRef> watchers = serviceWatcherMap.get(serviceId);
            
            // The set is created lazily on the first watcher of this id.
            if (watchers == null) {
                watchers = new HashSet<ActorRef>();
                
                serviceWatcherMap.put(serviceId, watchers);
            }
            
            // A duplicate watch is only acked; a new one immediately receives ServiceAddedMsg if
            // the service is already present.
            if (watchers.add(watcher)) {
                watchReachable(watcher, true);
                
                final ActorRef service = serviceMap.get(serviceId);
                
                if (service != null) {
                    tell(watcher, new ServiceAddedMsg(nextMsgId(), serviceId, service));
                }
            }
            
            ack(watchMsg);
        }
        else if (msg instanceof UnwatchServiceMsg) {
            final UnwatchServiceMsg unwatchMsg = (UnwatchServiceMsg) msg;
            
            final ActorRef watcher = getSender();
            
            final ActorId serviceId = unwatchMsg.getServiceId();
            
            final Set<ActorRef> watchers = serviceWatcherMap.get(serviceId);
            
            if (watchers != null) {
                if (watchers.remove(watcher)) {
                    // Removing the emptied set keeps every set in serviceWatcherMap non-empty.
                    if (watchers.isEmpty()) {
                        serviceWatcherMap.remove(serviceId);
                    }
                    
                    // As with server unwatch, the leaving watcher gets a final removed event while
                    // the service is present.
                    final ActorRef service = serviceMap.get(serviceId);
                    
                    if (service != null) {
                        tell(watcher, new ServiceRemovedMsg(nextMsgId(), serviceId, service));
                    }
                }
            }
            
            ack(unwatchMsg);
        }
        else if (msg instanceof RegistryActor.RegistrationAddedMsg) {
            // Events from an old registry that arrive after a switch fail this check and are
            // dropped.
            if (getSender().equals(serverRegistry)) {
                final RegistryActor.RegistrationAddedMsg addedMsg = (RegistryActor.RegistrationAddedMsg) msg;
                
                // Keys are cast to ActorId, so a registry keyed by another type would throw
                // ClassCastException here.
                final ActorId serviceId = (ActorId) addedMsg.getKey();
                
                final ActorRef service = addedMsg.getActorRef();
                
                // put overwrites an existing entry: it logs a warning, and watchers still get an
                // added event carrying the new ref.
                if (serviceMap.put(serviceId, service) != null) {
                    logger.warning("received service added event, but service already exists for serviceId");
                }
                
                final Set<ActorRef> watchers = serviceWatcherMap.get(serviceId);
                
                if (watchers != null) {
                    final EventMsg event = new ServiceAddedMsg(nextMsgId(), serviceId, service);
                    
                    for (final ActorRef watcher : watchers) {
                        tell(watcher, event);
                    }
                }
            }
        }
        else if (msg instanceof RegistryActor.RegistrationRemovedMsg) {
            if (getSender().equals(serverRegistry)) {
                final RegistryActor.RegistrationRemovedMsg removedMsg = (RegistryActor.RegistrationRemovedMsg) msg;
                
                final ActorId serviceId = (ActorId) removedMsg.getKey();
                
                final ActorRef service = removedMsg.getActorRef();
                
                // The entry is removed either way; if it was already absent, a warning is logged
                // and watchers are still told, using the ref from the event.
                if (serviceMap.remove(serviceId) == null) {
                    logger.warning("missing entry for node service");
                }
                
                final Set<ActorRef> watchers = serviceWatcherMap.get(serviceId);
                
                if (watchers != null) {
                    final EventMsg event = new ServiceRemovedMsg(nextMsgId(), serviceId, service);
                    
                    for (final ActorRef watcher : watchers) {
                        tell(watcher, event);
                    }
                }
            }
        }
        else if (msg instanceof RegistryActor.RegistryStateMsg) {
            // A snapshot is merged entry by entry: existing entries not in it stay in serviceMap,
            // and every entry in it sends an added event to that id's watchers, even when the
            // entry was already known.
            final RegistryActor.RegistryStateMsg stateMsg = (RegistryActor.RegistryStateMsg) msg;
            
            if (getSender().equals(serverRegistry)) {
                for (final Map.Entry<Object, ActorRef> entry : stateMsg.getActorMap().entrySet()) {
                    final ActorId serviceId = (ActorId) entry.getKey();
                    
                    final ActorRef service = entry.getValue();
                    
                    if (serviceMap.put(serviceId, service) != null) {
                        logger.warning("received duplicate service added event");
                    }
                    
                    final Set<ActorRef> watchers = serviceWatcherMap.get(serviceId);
                    
                    if (watchers != null) {
                        final EventMsg event = new ServiceAddedMsg(nextMsgId(), serviceId, service);
                        
                        for (final ActorRef watcher : watchers) {
                            tell(watcher, event);
                        }
                    }
                }
            }
        }
        else {
            // False marks the message as not handled here; every branch above returns true,
            // including registry messages from other senders that were ignored.
            return false;
        }
        
        return true;
    }
}
