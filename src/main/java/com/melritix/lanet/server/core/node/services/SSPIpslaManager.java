/*
 * Gives each logged-in user a filtered view of IP SLA device data. For each username, one
 * UserRestrictedIpSlaDataListener is registered with the wrapped manager. It owns a recipient list
 * of the client streams that user added and forwards an event only when the user has view access
 * to the event's device serial. addListener and removeListener read the username from
 * CurrentSession, so they must run in the caller's session; without a username they only log a
 * warning. The username map is guarded by listenerLock, and a user's listener is unregistered once
 * its recipient list is empty, either in removeListener or in RecipientCallback.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientListCallback;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientRemovedEvent;
import com.melritix.lanet.commons.core.ipsla.IpslaManagerService;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.remote.dto.ipsla.IpslaDeviceDataEvent;
import com.melritix.lanet.commons.remote.service.IpslaDataListener;
import com.melritix.lanet.server.core.user.UserManager;

import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSPIpslaManager implements IpslaManagerService {
	private final static Logger LOGGER = LogManager.getLogger();

	private final IpslaManagerService ipslaManager;
	private final UserManager userManager;
	private final ClientStreamSender sender;
	private final Object listenerLock = new Object();

	/**
	 * Holds one entry per username that has at least one stream. addListener, removeListener and
	 * RecipientCallback all read and write it only while holding listenerLock.
	 */
	@GuardedBy("listenerLock")
	private final Map<String, UserRestrictedIpSlaDataListener> usernameToDataListenerMap = new HashMap<>();

	public SSPIpslaManager(IpslaManagerService ipslaManager, UserManager userManager, ClientStreamSender sender) {
		ValidationUtils.checkNull(ipslaManager, "IpslaManager is null");
		ValidationUtils.checkNull(userManager, "userManager is null");
		ValidationUtils.checkNull(sender, "ClientStreamSender is null");

		this.ipslaManager = ipslaManager;
		this.userManager = userManager;
		this.sender = sender;
	}

	@Override
	public void addListener(IpslaDataListener listener) {
		ValidationUtils.checkNull(listener, "IpslaEventListener is null");

		String username = CurrentSession.getUsernameOrNull();
		if (username != null) {
			synchronized (listenerLock) {
				UserRestrictedIpSlaDataListener restrictedListener = usernameToDataListenerMap.get(username);

				// Only the user's first stream creates the list, attaches the callback and
				// registers with the manager. A second stream from the same user just joins the
				// existing list, so the manager still sees one listener per user.
				if (restrictedListener == null) {
					ClientStreamSender.RecipientList newRecipientList = sender.createRecipientList();
					newRecipientList.addRecipientCallback(new RecipientCallback(username));
					restrictedListener = new UserRestrictedIpSlaDataListener(newRecipientList, userManager, username);
					usernameToDataListenerMap.put(username, restrictedListener);
					ipslaManager.addListener(restrictedListener);
				}

				ClientStreamSender.RecipientList recipientList = restrictedListener.getRecipientList();
				recipientList.addRecipient(sender.getClientStreamId(listener));
			}
		} else {
			LOGGER.warn(new IllegalStateException("username is null"));
		}
	}

	@Override
	public void fireState() {
		ipslaManager.fireState();
	}

	@Override
	public void removeListener(IpslaDataListener listener) {
		ValidationUtils.checkNull(listener, "IpslaEventListener is null");

		String username = CurrentSession.getUsernameOrNull();
		if (username != null) {
			synchronized (listenerLock) {
				UserRestrictedIpSlaDataListener restrictedListener = usernameToDataListenerMap.get(username);

				if (restrictedListener != null) {
					restrictedListener.getRecipientList().removeRecipient(sender.getClientStreamId(listener));

					// When the user's last stream is gone, the map entry is dropped and the
					// listener is unregistered, so the manager stops calling dataFired for this
					// user.
					if (restrictedListener.getRecipientList().size() == 0) {
						usernameToDataListenerMap.remove(username);
						ipslaManager.removeListener(restrictedListener);
					}
				}
			}
		} else {
			LOGGER.warn(new IllegalStateException("username is null"));
		}
	}

	/**
	 * Attached to one user's recipient list and runs whenever a recipient leaves that list,
	 * including removals that do not come through removeListener.
	 */
	private class RecipientCallback implements RecipientListCallback {

		private final String username;

		public RecipientCallback(String username) {
			ValidationUtils.checkEmptyString(username);
			this.username = username;
		}

		@Override
		public void recipientRemoved(RecipientRemovedEvent event) {

			ClientStreamSender.RecipientList recipientList = event.getRecipientList();

			synchronized (listenerLock) {
				// Acts only once the list is empty. Removing one of several streams leaves the
				// user's listener registered.
				if (recipientList.size() == 0) {

					// remove the user restricted IPSLA data listener
					UserRestrictedIpSlaDataListener restrictedListener = usernameToDataListenerMap.remove(username);

					// remove this callback from the recipient list
					restrictedListener.getRecipientList().removeRecipientCallback(this);

					ipslaManager.removeListener(restrictedListener);
				}
			}
		}
	}

	/**
	 * Relays manager events to one user's streams. Since each user has their own instance, an
	 * access check or a failure for one user does not affect another.
	 */
	private static class UserRestrictedIpSlaDataListener implements IpslaDataListener {

		private final ClientStreamSender.RecipientList recipientList;
		private final UserManager userManager;
		private final String username;

		public UserRestrictedIpSlaDataListener(ClientStreamSender.RecipientList recipientList, UserManager userManager, String username) {
			ValidationUtils.checkNull(recipientList);
			ValidationUtils.checkNull(userManager);
			ValidationUtils.checkEmptyString(username);
			this.recipientList = recipientList;
			this.userManager = userManager;
			this.username = username;
		}

		public ClientStreamSender.RecipientList getRecipientList() {
			return recipientList;
		}

		@Override
		public void dataFired(IpslaDeviceDataEvent deviceDataEvent) {

			try {
				// If user has view access to the device then dispatch the data.
				UserDeviceAccess userDeviceAccess = userManager.getUserDeviceAccess(username);

				// Events for devices the user may not view are dropped silently.
				if (userDeviceAccess.hasViewAccess(deviceDataEvent.getSerial())) {
					IpslaDataListener listener = recipientList.getBeanInvocationSender(IpslaDataListener.class);
					listener.dataFired(deviceDataEvent);
				}
			} catch (NoSuchUserException nsue) {
				LOGGER.error("Failed to fire IP SLA data event for user " + username, nsue);
			}

		}
	}
}
