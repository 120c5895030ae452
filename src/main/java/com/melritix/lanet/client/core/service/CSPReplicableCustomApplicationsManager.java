/*
 * Client-side custom-applications manager that forwards every data call to a remote
 * OobReplicableCustomApplicationsManager and connects listeners through client streams. Two
 * ClientStreamListenerList instances wrap each caller listener in a local stream: one list for
 * change listeners, one for out-of-band replication listeners. The remote side registers the
 * stream's token, not the caller's listener. Adding creates the local stream first and then
 * registers the token remotely, undoing the stream if that throws. Removing unregisters remotely
 * first and drops the local stream only on success. The get-and-add variants combine registration
 * with a read and refuse a listener that already has a stream.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.DuplicateObjectException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamReceiver;
import com.melritix.lanet.commons.core.customapp.CustomApplication;
import com.melritix.lanet.commons.core.customapp.CustomApplicationChangeEvent;
import com.melritix.lanet.commons.core.customapp.CustomApplicationChangeListener;
import com.melritix.lanet.commons.core.customapp.OobReplicableCustomApplicationsManager;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.remote.dto.state.CustomApplicationsManagerStateDto;

import java.util.List;
import java.util.UUID;

import org.apache.camel.CamelContext;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CSPReplicableCustomApplicationsManager implements OobReplicableCustomApplicationsManager {

	private static final Logger LOGGER = LogManager.getLogger();

	private final OobReplicableCustomApplicationsManager remoteCustomApplicationsManager;

	/**
	 * Each list creates and finds local streams for one listener type. Both lists are bound to the
	 * same receiver and Camel context.
	 */
	private final ClientStreamListenerList<CustomApplicationChangeListener> customApplicationsManagerListenerList;

	private final ClientStreamListenerList<ReplicableListener> oobReplicableListenerList;

	public CSPReplicableCustomApplicationsManager(OobReplicableCustomApplicationsManager remoteCustomApplicationsManager, ClientStreamReceiver receiver, CamelContext context) {
		ValidationUtils.checkNull(remoteCustomApplicationsManager);
		ValidationUtils.checkNull(receiver);
		ValidationUtils.checkNull(context);

		this.remoteCustomApplicationsManager = remoteCustomApplicationsManager;
		this.customApplicationsManagerListenerList = new ClientStreamListenerList(receiver, context, CustomApplicationChangeListener.class);
		this.oobReplicableListenerList = new ClientStreamListenerList(receiver, context, ReplicableListener.class);
	}

	@Override
	public void addCustomApplicationChangeListener(CustomApplicationChangeListener listener) {
		ValidationUtils.checkNull(listener);

		final ClientStreamListenerList.ListenerStream<CustomApplicationChangeListener> customApplicationsManagerListenerStream =
				this.customApplicationsManagerListenerList.createListenerStream(listener);

		// A null stream means this listener already has one. The call then returns quietly and
		// registers nothing remotely, unlike the get-and-add variant below, which throws.
		if (customApplicationsManagerListenerStream != null) {
			try {
				remoteCustomApplicationsManager.addCustomApplicationChangeListener(customApplicationsManagerListenerStream.getStreamToken());
			} catch (Exception e) {
				// Undo the local stream when remote registration fails, then rethrow the
				// exception so the caller can tell that registration failed.
				customApplicationsManagerListenerStream.remove();
				// Rethrowing a caught Exception compiles without a throws clause because the try
				// body throws no checked exception, so only unchecked exceptions reach this line.
				throw e;
			}
		}
	}

	@Override
	public void removeCustomApplicationChangeListener(CustomApplicationChangeListener listener) {
		ValidationUtils.checkNull(listener);

		ClientStreamListenerList.ListenerStream<CustomApplicationChangeListener> ticketManagerListenerStream =
				this.customApplicationsManagerListenerList.getListenerStream(listener);

		// A listener with no stream was never added or has already been removed, and nothing
		// happens.
		if (ticketManagerListenerStream != null) {
			// success is tracked so that the local stream is removed only when the remote call
			// returned. On failure the exception is logged and the stream is kept, so a later call
			// finds it and can try the removal again.
			boolean success = false;
			try {
				remoteCustomApplicationsManager.removeCustomApplicationChangeListener(ticketManagerListenerStream.getStreamToken());
				success = true;
			} catch (Exception e) {
				LOGGER.warn("failed to remove client stream", e);
			}
			if (success) {
				ticketManagerListenerStream.remove();
			}
		}
	}

	@Override
	public List<CustomApplication> getCustomApplicationsAndAddCustomApplicationChangeListener(CustomApplicationChangeListener listener) {
		ValidationUtils.checkNull(listener);

		final ClientStreamListenerList.ListenerStream<CustomApplicationChangeListener> customApplicationsManagerListenerStream =
				this.customApplicationsManagerListenerList.createListenerStream(listener);

		if (customApplicationsManagerListenerStream != null) {
			try {
				// The list comes from the same remote call that registers the token, so
				// registration and read succeed or fail together. On failure the local stream is
				// removed and the exception rethrown.
				return remoteCustomApplicationsManager
						.getCustomApplicationsAndAddCustomApplicationChangeListener(
								customApplicationsManagerListenerStream.getStreamToken());
			} catch (Exception e) {
				customApplicationsManagerListenerStream.remove();
				throw e;
			}
		} else {
			// Here a listener that already has a stream is refused with IllegalStateException
			// instead of being ignored, and nothing is read.
			throw new IllegalStateException("can't add the same listener twice");
		}
	}

	/**
	 * The data methods from here to performChanges forward to the remote manager unchanged and
	 * keep no local copy. Each read therefore reflects the remote state, and exceptions such as
	 * IndexOutOfBoundsException and NoSuchObjectException come from the remote manager.
	 */
	@Override
	public List<CustomApplication> getCustomApplications() {
		return remoteCustomApplicationsManager.getCustomApplications();
	}

	@Override
	public CustomApplication getCustomApplication(int index) throws IndexOutOfBoundsException {
		return remoteCustomApplicationsManager.getCustomApplication(index);
	}

	@Override
	public void setCustomApplications(List<CustomApplication> customApplications) throws DuplicateObjectException {
		remoteCustomApplicationsManager.setCustomApplications(customApplications);
	}

	@Override
	public void addCustomApplication(CustomApplication customApplication) throws ObjectExistsException {
		remoteCustomApplicationsManager.addCustomApplication(customApplication);
	}

	@Override
	public void addCustomApplication(CustomApplication customApplication, int index) throws ObjectExistsException,
			IndexOutOfBoundsException {
		remoteCustomApplicationsManager.addCustomApplication(customApplication, index);
	}

	@Override
	public void removeCustomApplication(int index) throws IndexOutOfBoundsException {
		remoteCustomApplicationsManager.removeCustomApplication(index);
	}

	@Override
	public CustomApplication getCustomApplication(UUID customApplicationId) throws NoSuchObjectException {
		return remoteCustomApplicationsManager.getCustomApplication(customApplicationId);
	}

	@Override
	public int getCustomApplicationIndex(UUID customApplicationId) throws NoSuchObjectException {
		return remoteCustomApplicationsManager.getCustomApplicationIndex(customApplicationId);
	}

	@Override
	public ImmutablePair<CustomApplication, Integer> getCustomApplicationAndIndex(UUID customApplicationId) throws NoSuchObjectException {
		return remoteCustomApplicationsManager.getCustomApplicationAndIndex(customApplicationId);
	}

	@Override
	public void removeCustomApplication(UUID customApplicationId) throws NoSuchObjectException {
		remoteCustomApplicationsManager.removeCustomApplication(customApplicationId);
	}

	@Override
	public void updateCustomApplication(CustomApplication customApplication) throws NoSuchObjectException {
		remoteCustomApplicationsManager.updateCustomApplication(customApplication);
	}

	@Override
	public void updateCustomApplication(CustomApplication customApplication, int index) throws NoSuchObjectException, IndexOutOfBoundsException {
		remoteCustomApplicationsManager.updateCustomApplication(customApplication, index);
	}

	@Override
	public void updateCustomApplication(UUID customApplicationId, int index) throws NoSuchObjectException, IndexOutOfBoundsException {
		remoteCustomApplicationsManager.updateCustomApplication(customApplicationId, index);
	}

	@Override
	public void performChanges(List<CustomApplicationChangeEvent> changes) throws IllegalArgumentException {
		remoteCustomApplicationsManager.performChanges(changes);
	}

	@Override
	public void addOobReplicableListener(ReplicableListener<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>> listener) {
		ValidationUtils.checkNull(listener);

		final ClientStreamListenerList.ListenerStream<ReplicableListener<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>>> customApplicationsManagerListenerStream =
				this.oobReplicableListenerList.createListenerStream(listener);

		// Same rules as addCustomApplicationChangeListener: duplicates are ignored, and a remote
		// failure removes the local stream and is rethrown.
		if (customApplicationsManagerListenerStream != null) {
			try {
				remoteCustomApplicationsManager.addOobReplicableListener(customApplicationsManagerListenerStream.getStreamToken());
			} catch (Exception e) {
				customApplicationsManagerListenerStream.remove();
				throw e;
			}
		}
	}

	@Override
	public void removeOobReplicableListener(ReplicableListener<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>> listener) {
		ValidationUtils.checkNull(listener);

		final ClientStreamListenerList.ListenerStream<ReplicableListener<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>>> customApplicationsManagerListenerStream =
				this.oobReplicableListenerList.getListenerStream(listener);

		// Same rule as removeCustomApplicationChangeListener: the stream is removed only after the
		// remote removal returns, and a failure is only logged.
		if (customApplicationsManagerListenerStream != null) {
			boolean success = false;
			try {
				remoteCustomApplicationsManager.removeOobReplicableListener(customApplicationsManagerListenerStream.getStreamToken());
				success = true;
			} catch (Exception e) {
				LOGGER.warn("failed to remove client stream", e);
			}
			if (success) {
				customApplicationsManagerListenerStream.remove();
			}
		}
	}

	@Override
	public ReplicableState<CustomApplicationsManagerStateDto> getOobReplicableState() {
		// This overload reads the state without registering any listener.
		return remoteCustomApplicationsManager.getOobReplicableState();
	}

	@Override
	public ReplicableState<CustomApplicationsManagerStateDto> getOobReplicableState(
			ReplicableListener<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>> listener) {
		ValidationUtils.checkNull(listener);

		final ClientStreamListenerList.ListenerStream<ReplicableListener<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>>> customApplicationsManagerListenerStream = this.oobReplicableListenerList
				.createListenerStream(listener);

		if (customApplicationsManagerListenerStream != null) {
			try {
				return remoteCustomApplicationsManager.getOobReplicableState(customApplicationsManagerListenerStream.getStreamToken());
			} catch (RuntimeException re) {
				customApplicationsManagerListenerStream.remove();
				throw re;
			}
		} else {
			// A listener that already has a replication stream is refused, as in the
			// change-listener get-and-add variant.
			throw new IllegalStateException("can't add the same listener twice");
		}
	}
}
