/*
 * Listener told which streams a RecipientList dropped for an invalid session.
 */
package com.melritix.lanet.commons.core.camel.clientstream;

public interface RecipientListCallback {

	void recipientRemoved(RecipientRemovedEvent event);
}
