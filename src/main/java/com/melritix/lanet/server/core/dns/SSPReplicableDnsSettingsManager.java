package com.melritix.lanet.server.core.dns;

import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.dns.DnsSettingsManagerListener;
import com.melritix.lanet.commons.core.dns.OobReplicableDnsSettingsManager;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;

import java.util.Collection;

import org.apache.shiro.SecurityUtils;

/**
 * The implementation of the OobReplicableDnsSettingsManager interface for SSP.
 */
public class SSPReplicableDnsSettingsManager implements OobReplicableDnsSettingsManager {

	private final OobReplicableDnsSettingsManager dnsSettingsManager;
	private final ClientStreamSender.RecipientList								oobStateListeners;
	private final ClientStreamSender.RecipientList 							dnsSettingsManagerEventListeners;

	/**
	 * Instantiates a new SSPReplicableDnsSettingsManager.
	 *
	 * @param dnsSettingsManager the underlying dnsSettingsManager
	 * @param sender the ClientStreamSender instance
	 * @throws IllegalArgumentException if dnsSettingsManager or sender are null
	 */
	public SSPReplicableDnsSettingsManager(OobReplicableDnsSettingsManager dnsSettingsManager, ClientStreamSender sender) {
	    if (dnsSettingsManager == null) throw new IllegalArgumentException("dnsSettingsManager is null");
	    if (sender == null) throw new IllegalArgumentException("sender is null");
		this.dnsSettingsManager = dnsSettingsManager;
		this.oobStateListeners = sender.createRecipientList();
		this.dnsSettingsManagerEventListeners = sender.createRecipientList();
		dnsSettingsManager.addOobReplicableListener((ReplicableListener<Boolean,Boolean>)oobStateListeners.getBeanInvocationSender(ReplicableListener.class));
		dnsSettingsManager.addDnsSettingsManagerListener(dnsSettingsManagerEventListeners.getBeanInvocationSender(DnsSettingsManagerListener.class));
	}

	/*
	* Build a ClientStream ID for a given listener
	 */
	private static ClientStreamId getClientStreamId(Object listener) {
		String sessionId = (String) SecurityUtils.getSubject().getSession().getId();
		int listenerId = ((Collection) listener).size();
		return new ClientStreamId(sessionId, listenerId);
	}

	@Override
	public void addDnsSettingsManagerListener(DnsSettingsManagerListener l) {
		dnsSettingsManagerEventListeners.addRecipient(getClientStreamId(l));
	}

	@Override
	public void removeDnsSettingsManagerListener(DnsSettingsManagerListener l) {
		dnsSettingsManagerEventListeners.removeRecipient(getClientStreamId(l));
	}

	@Override
	public boolean isDnsResolutionEnabled() {
		return dnsSettingsManager.isDnsResolutionEnabled();
	}

	@Override
	public void setDnsResolutionEnabled(boolean enable) {
		dnsSettingsManager.setDnsResolutionEnabled(enable);
	}

	@Override
	public void addOobReplicableListener(ReplicableListener<Boolean, Boolean> l) {
		oobStateListeners.addRecipient(getClientStreamId(l));
	}

	@Override
	public void removeOobReplicableListener(ReplicableListener<Boolean, Boolean> l) {
		oobStateListeners.removeRecipient(getClientStreamId(l));
	}

	@Override
	public ReplicableState<Boolean> getOobReplicableState() {
		return dnsSettingsManager.getOobReplicableState();
	}
	
	/**
	 * Gets the ReplicableState of the distributable properties.
	 * Upon doing this request, the passed-in ReplicableListener instance is added to the list of
	 * ReplicableListener who will receive state update messages from this manager.
	 * @param listener The listener to add.
	 * @return The current state of the distributable properties
	 */
	@Override
	public ReplicableState<Boolean> getOobReplicableState(ReplicableListener<Boolean, Boolean> listener) {
		oobStateListeners.addRecipient(getClientStreamId(listener));
		return dnsSettingsManager.getOobReplicableState();
	}
}
