/*
 * Relays LAN resolver refresh notifications to client streams. The class is both the service
 * clients subscribe to and a listener: dataRefreshed passes the call to a bean invocation sender
 * built once over a single recipient list, which delivers it to every stream currently in that
 * list. Subscribing and unsubscribing turn the client listener into its ClientStreamId and add it
 * to or remove it from the list.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.remote.listener.LanResolverServiceListener;
import com.melritix.lanet.commons.remote.service.LanResolverService;

public class SSPLanResolverService implements LanResolverService, LanResolverServiceListener {

	private final ClientStreamSender clientStreamSender;
	private final ClientStreamSender.RecipientList listeners;
	private final LanResolverServiceListener listener;

	public SSPLanResolverService(ClientStreamSender clientStreamSender) {
		ValidationUtils.checkNull(clientStreamSender);
		this.clientStreamSender = clientStreamSender;
		this.listeners = clientStreamSender.createRecipientList();
		// The sender is built before any recipient is added, and dataRefreshed relies on it
		// reaching recipients added later through addResolverServiceListener.
		this.listener = this.listeners.getBeanInvocationSender(LanResolverServiceListener.class);
	}

	/**
	 * Adds a LAN resolver service listener.
	 *
	 * @param listener listener to add.
	 */
	@Override
	public void addResolverServiceListener(LanResolverServiceListener listener) {

		ClientStreamId clientStreamId = this.clientStreamSender.getClientStreamId(listener);
		this.listeners.addRecipient(clientStreamId);
	}

	/**
	 * Removes a LAN resolver service listener.
	 *
	 * @param listener listener to remove.
	 */
	@Override
	public void removeResolverServiceListener(LanResolverServiceListener listener) {

		ClientStreamId clientStreamId = this.clientStreamSender.getClientStreamId(listener);
		this.listeners.removeRecipient(clientStreamId);
	}

	/**
	 * Forwards the notification to all registered listeners.
	 */
	@Override
	public void dataRefreshed() {
		this.listener.dataRefreshed();
	}

}
