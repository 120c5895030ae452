/*
 * Bridges a replicated IP address property set to client streams. The constructor creates one
 * recipient list shared by all streams and registers its bean invocation sender as the change
 * listener of ipProperties, so every reported change goes to whatever streams are in the list at
 * that moment. addStream adds the caller's stream, then asks ipProperties to fire its state.
 * performChanges hands client edits straight to ipProperties after a null check.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertyChangeOp;
import com.melritix.lanet.commons.core.services.ReplicateIpAddressProperties;
import com.melritix.lanet.remote.listener.ReplicateIpAddressPropertiesListener;
import com.melritix.lanet.remote.service.IpAddressPropertiesService;

import java.util.List;

/**
 * Server smart proxy for the replication of IP address properties.
 */
public class SSPIpAddressProperties implements IpAddressPropertiesService {
	private final ReplicateIpAddressProperties ipProperties;
	private final ClientStreamSender sender;
	private final ClientStreamSender.RecipientList recipientList;

	public SSPIpAddressProperties(ReplicateIpAddressProperties ipProperties, ClientStreamSender sender) {

		ValidationUtils.checkNull(ipProperties);
		ValidationUtils.checkNull(sender);

		this.ipProperties = ipProperties;
		this.sender = sender;
		this.recipientList = this.sender.createRecipientList();
		// The cast requires the sender built for ReplicateIpAddressPropertiesListener to also
		// implement IpAddressPropertiesChangeListener; otherwise construction fails with a
		// ClassCastException.
		this.ipProperties.addChangeListener((IpAddressPropertiesChangeListener) recipientList
				.getBeanInvocationSender(ReplicateIpAddressPropertiesListener.class));
	}

	@Override
	public void addStream(ReplicateIpAddressPropertiesListener listener) {
		ValidationUtils.checkNull(listener);

		recipientList.addRecipient(sender.getClientStreamId(listener));
		// Runs after addRecipient so the new stream is already in the shared list if the fired
		// state goes through the change listener.
		ipProperties.fireState();
	}

	@Override
	public void removeStream(ReplicateIpAddressPropertiesListener listener) {
		ValidationUtils.checkNull(listener);

		recipientList.removeRecipient(sender.getClientStreamId(listener));
	}

	/**
	 * Apply IP address properties changes.
	 *
	 * @param changes
	 *            list of IP address properties changes
	 */
	@Override
	public void performChanges(List<IpAddressPropertyChangeOp> changes) {
		ValidationUtils.checkNull(changes);

		ipProperties.performChanges(changes);
	}
}
