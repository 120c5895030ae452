/*
 * Wraps a DiscoveryManager to tie long-running discovery requests to the caller's client stream
 * and session. Range, next-hop and validation requests each do three things: register the caller's
 * stream as a recipient for the request ID, hand the delegate a listener proxy that forwards
 * progress over that recipient list, and record the ID under the current session. A finally block
 * undoes all three when the delegate returns or throws. When the session manager reports a stopped
 * session, the inner listener cancels every request still recorded for it. All other operations go
 * straight to the delegate.
 */
package com.melritix.lanet.server.core.devicediscovery;

import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.connectioninfo.DeviceConnectionType;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryManagerProcessListener;
import com.melritix.lanet.commons.core.discovery.DeviceDiscoveryProcessListener;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.DiscoveryManagerResult;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.session.SessionId;
import com.melritix.lanet.commons.core.site.SiteIpRangesResource;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;
import com.melritix.lanet.server.core.session.SessionEvent;
import com.melritix.lanet.server.core.session.SessionListener;
import com.melritix.lanet.server.core.session.SessionManager;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.shiro.SecurityUtils;

public class SSPDiscoveryManager implements DiscoveryManager {

    private final DiscoveryManager delegate;
    private final SessionManager sessionManager;
    private final DeviceDiscoveryConfigurationManager deviceDiscoveryConfigurationManager;
    private final AdvisoryForwarder advisoryForwarder;
    /**
     * Registered with the session manager in the constructor so that stopped sessions cancel their
     * tracked requests.
     */
    private final SessionListener sessionListener = new SessionListenerImpl();
    /**
     * Synchronized map that maps a session to its in-flight request IDs. Entries are kept, possibly
     * as empty lists, until the session stops.
     */
    private Map<SessionId, List<UUID>> sessionTasks = Collections.synchronizedMap(new HashMap<>());
    /**
     * Creates the recipient lists whose invocation senders become the listener proxies handed to
     * the delegate.
     */
    private final ClientStreamSender sender;
    /**
     * Maps a request ID to the client streams that receive its progress; a list is removed once
     * its last recipient leaves.
     */
    private final Map<UUID, ClientStreamSender.RecipientList> recepientListMap = new ConcurrentHashMap<>();
    /**
     * Holds listener proxies by request ID, present only while the matching delegate call runs.
     */
    private final Map<UUID, DeviceDiscoveryProcessListener> recipientDeviceDiscoveryListenerProxyMap = new ConcurrentHashMap<>();
    /**
     * Same lifetime as the map above, for validation listeners.
     */
    private final Map<UUID, DeviceDiscoveryManagerProcessListener> recipientDeviceDiscoveryManagerListenerProxyMap = new ConcurrentHashMap<>();

    public SSPDiscoveryManager(
            DiscoveryManager delegate,
            SessionManager sessionManager,
            ClientStreamSender sender,
            DeviceDiscoveryConfigurationManager deviceDiscoveryConfigurationManager,
            AdvisoryForwarder advisoryForwarder
    ) {
        ValidationUtils.checkNull(delegate);
        ValidationUtils.checkNull(sessionManager);
        ValidationUtils.checkNull(sender);
        ValidationUtils.checkNull(deviceDiscoveryConfigurationManager);
        ValidationUtils.checkNull(advisoryForwarder);

        this.delegate = delegate;
        this.sender = sender;
        this.sessionManager = sessionManager;
        this.sessionManager.addSessionListener(sessionListener);
        this.deviceDiscoveryConfigurationManager = deviceDiscoveryConfigurationManager;
        this.advisoryForwarder = advisoryForwarder;
    }

    /**
     * Identifies the caller's stream from the Shiro session ID, which must be a String, and the
     * size of the passed listener, which must be a Collection at runtime. For example, a listener
     * of size 2 in session s1 gives stream (s1, 2).
     */
    private static ClientStreamId getClientStreamId(Object result) {
        final String sessionId = (String) SecurityUtils.getSubject().getSession().getId();
        final int streamId = ((Collection) result).size();
        return new ClientStreamId(sessionId, streamId);
    }

    private ClientStreamSender.RecipientList addRecipient(UUID requestId, ClientStreamId recipient) {
        // compute runs atomically per key, so concurrent calls with one request ID share a single
        // list; the first call creates it.
        return recepientListMap.compute(requestId, (k, list) -> {
            ClientStreamSender.RecipientList result = (null == list) ? sender.createRecipientList() : list;
            result.addRecipient(recipient);
            return result;
        });
    }

    private void removeRecipient(UUID requestId, ClientStreamId recipient) {
        recepientListMap.computeIfPresent(requestId, (k, list) -> {
            list.removeRecipient(recipient);
            // Returning null removes the mapping, so an emptied list does not stay in the map.
            return 0 == list.size() ? null : list;
        });
    }

    @Override
    public DiscoveryManagerResult rangeDiscovery(
            UUID requestId,
            List<DeviceModel> previousDeviceModels,
            RangeDiscoveryParams params,
            DeviceDiscoveryProcessListener deviceDiscoveryProcessListener
    ) throws NodeUnavailableException {
        // The configuration check runs before any recipient or task is recorded.
        DiscoveryManagerUtils.sendDeviceDiscoveryConfigurationErrorIfNeeded(deviceDiscoveryConfigurationManager, advisoryForwarder);
        NodeId nodeId = params.getNodeId();
        List<SnmpConnectionSettings> snmpConnectionSettings = params.getMultipleSnmpConnectionSettings();
        ImmutableList<SiteIpRangesResource> siteIpRangesList = params.getIpAddressRangeList();
        DeviceIdentificationType deviceIdentificationType = params.getDeviceIdentificationType();

        // The recipient is registered before the delegate runs, so progress sent during discovery
        // reaches the caller's stream.
        ClientStreamId recipient = getClientStreamId(deviceDiscoveryProcessListener);
        ClientStreamSender.RecipientList recipientList = addRecipient(requestId, recipient);
        final DeviceDiscoveryProcessListener listenerProxy =
                recipientList.getBeanInvocationSender(DeviceDiscoveryProcessListener.class);
        recipientDeviceDiscoveryListenerProxyMap.put(requestId, listenerProxy);

        final SessionId currentSession = getCurrentSessionId();
        // computeIfAbsent on the synchronized map is itself synchronized, so two requests from one
        // session get the same list. The copy-on-write list lets the session listener iterate
        // while requests add and remove IDs.
        List<UUID> tasks = sessionTasks.computeIfAbsent(currentSession, k -> new CopyOnWriteArrayList<>());
        try {
            tasks.add(requestId);

            // The delegate gets a new params object built from the values read above, and the
            // proxy in place of the caller's listener; the result is returned only after the
            // delegate call completes.
            return delegate.rangeDiscovery(requestId, previousDeviceModels, new RangeDiscoveryParams(nodeId, snmpConnectionSettings, siteIpRangesList, deviceIdentificationType), listenerProxy);
        } finally {
            tasks.remove(requestId);
            recipientDeviceDiscoveryListenerProxyMap.remove(requestId);
            removeRecipient(requestId, recipient);
        }
    }

    @Override
    public DiscoveryManagerResult nextHopDiscovery(
            UUID requestId,
            NextHopDiscoveryParams params,
            DeviceDiscoveryProcessListener deviceDiscoveryProcessListener
    ) throws NodeUnavailableException {
        DiscoveryManagerUtils.sendDeviceDiscoveryConfigurationErrorIfNeeded(deviceDiscoveryConfigurationManager, advisoryForwarder);
        NodeId nodeId = params.getNodeId();
        final Ipv4Address seedAddress = params.getSeedAddress();
        final int maxHops = params.getMaxHops();
        List<SnmpConnectionSettings> snmpConnectionSettings = params.getMultipleSnmpConnectionSettings();

        // Follows the same registration, session tracking and cleanup steps as rangeDiscovery,
        // with the next-hop values rebuilt into new params.
        ClientStreamId recipient = getClientStreamId(deviceDiscoveryProcessListener);
        ClientStreamSender.RecipientList recipientList = addRecipient(requestId, recipient);
        final DeviceDiscoveryProcessListener listenerProxy =
                recipientList.getBeanInvocationSender(DeviceDiscoveryProcessListener.class);
        recipientDeviceDiscoveryListenerProxyMap.put(requestId, listenerProxy);

        final SessionId currentSession = getCurrentSessionId();
        List<UUID> tasks = sessionTasks.computeIfAbsent(currentSession, k -> new CopyOnWriteArrayList<>());
        try {
            tasks.add(requestId);

            return delegate.nextHopDiscovery(requestId, new NextHopDiscoveryParams(nodeId, seedAddress, maxHops, snmpConnectionSettings), listenerProxy);
        } finally {
            tasks.remove(requestId);
            recipientDeviceDiscoveryListenerProxyMap.remove(requestId);
            removeRecipient(requestId, recipient);
        }
    }

    /**
     * Single-device connection tests pass through untracked, so a session stop does not cancel
     * them here.
     */
    @Override
    public DeviceModel cliConnectionTestForDevice(
            UUID requestId,
            NodeId nodeId, DeviceModel deviceModel,
            DeviceConnectionType deviceConnectionType
    ) throws NodeUnavailableException {
        return delegate.cliConnectionTestForDevice(requestId, nodeId, deviceModel, deviceConnectionType);
    }

    @Override
    public DeviceModel snmpConnectionTestForDevice(
            UUID requestId,
            NodeId nodeId,
            DeviceModel deviceModel,
            boolean isInterfacesNeeded
    ) throws NodeUnavailableException, ConnectionUnconfiguredException {
        return delegate.snmpConnectionTestForDevice(requestId, nodeId, deviceModel, isInterfacesNeeded);
    }

    @Override
    public DiscoveryManagerResult validateDevices(
            UUID requestId,
            NodeId nodeId,
            boolean isEditConfigMode,
            List<DeviceModel> deviceModels,
            DeviceDiscoveryManagerProcessListener processListener
    ) throws NodeUnavailableException {
        // Validation uses the manager-level listener type and its own proxy map, but otherwise has
        // the same lifecycle as discovery.
        ClientStreamId recipient = getClientStreamId(processListener);
        ClientStreamSender.RecipientList recipientList = addRecipient(requestId, recipient);
        final DeviceDiscoveryManagerProcessListener listenerProxy =
                recipientList.getBeanInvocationSender(DeviceDiscoveryManagerProcessListener.class);
        recipientDeviceDiscoveryManagerListenerProxyMap.put(requestId, listenerProxy);

        final SessionId currentSession = getCurrentSessionId();
        List<UUID> tasks = sessionTasks.computeIfAbsent(currentSession, k -> new CopyOnWriteArrayList<>());

        try {
            tasks.add(requestId);

            return delegate.validateDevices(requestId, nodeId, isEditConfigMode, deviceModels, listenerProxy);
        } finally {
            tasks.remove(requestId);

            recipientDeviceDiscoveryManagerListenerProxyMap.remove(requestId);
            removeRecipient(requestId, recipient);
        }
    }

    @Override
    public DeviceModel validateDevice(
            UUID requestId,
            NodeId nodeId,
            boolean isEditConfigMode,
            DeviceModel deviceModel
    ) throws NodeUnavailableException {
        return delegate.validateDevice(requestId, nodeId, isEditConfigMode, deviceModel);
    }

    @Override
    public void cancelRequest(UUID requestId) {
        // The delegate is cancelled first. The ID is then dropped only from the calling session's
        // list, which may be absent if that session never started a tracked request.
        delegate.cancelRequest(requestId);

        final SessionId currentSession = getCurrentSessionId();
        List<UUID> tasks = sessionTasks.get(currentSession);
        if (tasks != null) {
            tasks.remove(requestId);
        }
    }

    @Override
    public UUID generateRequestId() {
        // Returns a fresh random UUID on each call.
        return UUID.randomUUID();
    }

    /**
     * Returns the current caller's session, used as the key in sessionTasks.
     */
    private SessionId getCurrentSessionId() {
        return CurrentSession.getSessionId();
    }

    /**
     * Configuration updates and command lookups pass straight to the delegate and are not tracked
     * per session, so a session stop does not cancel them.
     */
    @Override
    public DiscoveryManagerResult updateDeviceConfig(UUID requestId, NodeId nodeId, List<DeviceModel> validatedDeviceModels) throws NodeUnavailableException {
        return delegate.updateDeviceConfig(requestId, nodeId, validatedDeviceModels);
    }

    @Override
    public DeviceModel updateDeviceConfigForDevice(UUID requestId, NodeId nodeId, DeviceModel deviceModel) throws NodeUnavailableException {
        return delegate.updateDeviceConfigForDevice(requestId, nodeId, deviceModel);
    }

    @Override
    public DeviceModel getDeviceUpdateCommandsForDevice(UUID requestId, NodeId nodeId, DeviceModel deviceModel) throws NodeUnavailableException {
        return delegate.getDeviceUpdateCommandsForDevice(requestId, nodeId, deviceModel);
    }

    @Override
    public DiscoveryManagerResult getDeviceUpdateCommands(UUID requestId, NodeId nodeId, List<DeviceModel> validatedDeviceModels) throws NodeUnavailableException {
        return delegate.getDeviceUpdateCommands(requestId, nodeId, validatedDeviceModels);
    }

    private class SessionListenerImpl implements SessionListener {
        @Override
        public void sessionEvent(SessionEvent sessionEvent) {
            switch (sessionEvent.getType()) {
                case SESSION_STOPPED:
                    // The entry is removed before cancelling, and each ID still recorded is
                    // cancelled on the delegate. Requests that already finished removed their own
                    // IDs and are not cancelled.
                    List<UUID> tasks = sessionTasks.remove(sessionEvent.getSessionInfo().getSessionId());
                    if (tasks != null) {
                        for (UUID taskId : tasks) {
                            delegate.cancelRequest(taskId);
                        }
                    }
                    break;
                // Other session event types leave tracked requests alone.
                default:
                    // nop
                    break;
            }
        }
    }
}
