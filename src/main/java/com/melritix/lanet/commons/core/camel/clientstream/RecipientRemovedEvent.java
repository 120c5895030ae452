/*
 * Carries to a RecipientListCallback the RecipientList that dropped streams and the
 * ClientStreamIds it removed. ClientStreamSender builds one for each callback after a response
 * reports an invalid session. Both values are required non-null, and the ID collection may be
 * empty.
 */
package com.melritix.lanet.commons.core.camel.clientstream;

import com.melritix.commons.util.ValidationUtils;

import java.util.Collection;

public class RecipientRemovedEvent {

	private final ClientStreamSender.RecipientList recipientList;
	private final Collection<ClientStreamId> streamIds;

	public RecipientRemovedEvent(ClientStreamSender.RecipientList recipientList, Collection<ClientStreamId> streamIds) {
		ValidationUtils.checkNull(recipientList);
		ValidationUtils.checkNull(streamIds);
		this.recipientList = recipientList;
		this.streamIds = streamIds;
	}

	public Collection<ClientStreamId> getStreamIds() {
		return streamIds;
	}

	public ClientStreamSender.RecipientList getRecipientList() {
		return recipientList;
	}
}
