/*
 * Exposes a custom-applications manager to remote clients, passing every query and change call
 * straight to a wrapped manager. Listener registration is handled differently: no listener objects
 * are stored; instead each registration adds a client stream id, built from the caller's session
 * and the listener, to one of two recipient lists. At construction, a bean-invocation sender for
 * each list is registered on the wrapped manager, so change events and out-of-band replication
 * callbacks fired there are sent to every recipient currently in the matching list.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.DuplicateObjectException;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.ex.ObjectExistsException;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.customapp.CustomApplication;
import com.melritix.lanet.commons.core.customapp.CustomApplicationChangeEvent;
import com.melritix.lanet.commons.core.customapp.CustomApplicationChangeListener;
import com.melritix.lanet.commons.core.customapp.OobReplicableCustomApplicationsManager;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.remote.dto.state.CustomApplicationsManagerStateDto;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.shiro.SecurityUtils;

import static com.melritix.commons.util.ValidationUtils.checkNull;

public class SSPReplicableCustomApplicationsManager implements OobReplicableCustomApplicationsManager {

	/**
	 * Wrapped manager that holds the applications and fires the events; all data methods delegate
	 * to it unchanged.
	 */
	private final OobReplicableCustomApplicationsManager customApplicationsManager;

	/**
	 * Recipients of CustomApplicationChangeListener callbacks, filled by
	 * addCustomApplicationChangeListener and the combined get-and-add method.
	 */
	private final ClientStreamSender.RecipientList customApplicationsManagerListeners;
	/**
	 * Recipients of ReplicableListener callbacks for the out-of-band state, filled by
	 * addOobReplicableListener and getOobReplicableState(listener).
	 */
	private final ClientStreamSender.RecipientList oobStateListeners;

	/**
	 * Both arguments are checked for null before any field is set, so a failed check leaves no
	 * listener registered on the wrapped manager.
	 */
	public SSPReplicableCustomApplicationsManager( final OobReplicableCustomApplicationsManager customApplicationsManager, final ClientStreamSender sender ) {
		checkNull( customApplicationsManager );
		checkNull( sender );

		this.customApplicationsManager = customApplicationsManager;

		// create recipient lists
		this.customApplicationsManagerListeners = sender.createRecipientList();
		this.oobStateListeners = sender.createRecipientList();

		// set callback spies
		customApplicationsManager.addCustomApplicationChangeListener(
				customApplicationsManagerListeners.<CustomApplicationChangeListener> getBeanInvocationSender( CustomApplicationChangeListener.class ) );
		// Each sender is registered only once, here, for the lifetime of this object; later add
		// and remove calls only change who is in the lists, not what is registered on the wrapped
		// manager.
		customApplicationsManager.addOobReplicableListener(
				oobStateListeners.<ReplicableListener> getBeanInvocationSender( ReplicableListener.class ) );
	}

	/**
	 * Builds the recipient id from the current Shiro session id and the listener's size, so the
	 * listener must be a Collection at runtime or the cast throws ClassCastException. For example,
	 * session id "s1" and a listener holding 3 elements give ClientStreamId("s1", 3).
	 */
	private static ClientStreamId getClientStreamId( Object listener ) {
		checkNull( listener );
		// Needs a subject with a session whose id is a String, as the cast requires.
		String sessionId = (String) SecurityUtils.getSubject().getSession().getId();
		int streamId = ( (Collection) listener ).size();
		return new ClientStreamId( sessionId, streamId );
	}

	/**
	 * CustomApplicationsManager methods
	 */
	@Override
	public void addCustomApplicationChangeListener( CustomApplicationChangeListener listener ) {
		checkNull( listener );
		// The listener object itself is not kept; only the derived id is added.
		customApplicationsManagerListeners.addRecipient( getClientStreamId( listener ) );
	}

	@Override
	public void removeCustomApplicationChangeListener( CustomApplicationChangeListener listener ) {
		checkNull( listener );
		// The id is rebuilt the same way as on add, so it comes out equal only when the session
		// and the listener's size are the same as at registration.
		customApplicationsManagerListeners.removeRecipient( getClientStreamId( listener ) );
	}

	@Override
	public List<CustomApplication> getCustomApplications() {
		return customApplicationsManager.getCustomApplications();
	}

	@Override
	public List<CustomApplication> getCustomApplicationsAndAddCustomApplicationChangeListener( CustomApplicationChangeListener listener ) {
		// Registering before reading means a change made after the read is still delivered to this
		// recipient.
		addCustomApplicationChangeListener( listener );
		return getCustomApplications();
	}

	@Override
	public CustomApplication getCustomApplication( int index ) throws IndexOutOfBoundsException {
		return customApplicationsManager.getCustomApplication( index );
	}

	@Override
	public void setCustomApplications( List<CustomApplication> customApplications ) throws DuplicateObjectException {
		customApplicationsManager.setCustomApplications( customApplications );
	}

	@Override
	public void addCustomApplication( CustomApplication customApplication ) throws ObjectExistsException {
		customApplicationsManager.addCustomApplication( customApplication );
	}

	@Override
	public void addCustomApplication( CustomApplication customApplication, int index ) throws ObjectExistsException, IndexOutOfBoundsException {
		customApplicationsManager.addCustomApplication( customApplication, index );
	}

	@Override
	public void removeCustomApplication( int index ) throws IndexOutOfBoundsException {
		customApplicationsManager.removeCustomApplication( index );
	}

	@Override
	public CustomApplication getCustomApplication( UUID id ) throws NoSuchObjectException {
		return customApplicationsManager.getCustomApplication( id );
	}

	@Override
	public int getCustomApplicationIndex( UUID id ) throws NoSuchObjectException {
		return customApplicationsManager.getCustomApplicationIndex( id );
	}

	@Override
	public ImmutablePair<CustomApplication, Integer> getCustomApplicationAndIndex( UUID id ) throws NoSuchObjectException {
		return customApplicationsManager.getCustomApplicationAndIndex( id );
	}

	@Override
	public void removeCustomApplication( UUID id ) throws NoSuchObjectException {
		customApplicationsManager.removeCustomApplication( id );
	}

	@Override
	public void updateCustomApplication( CustomApplication customApplication ) throws NoSuchObjectException {
		customApplicationsManager.updateCustomApplication( customApplication );
	}

	@Override
	public void updateCustomApplication( CustomApplication customApplication, int index ) throws NoSuchObjectException {
		customApplicationsManager.updateCustomApplication( customApplication, index );
	}

	@Override
	public void updateCustomApplication( UUID id, int index ) throws NoSuchObjectException, IndexOutOfBoundsException, IndexOutOfBoundsException {
		customApplicationsManager.updateCustomApplication( id, index );
	}

	@Override
	public void performChanges( List<CustomApplicationChangeEvent> changes ) throws IllegalArgumentException {
		// Event list validation and any IllegalArgumentException come from the wrapped manager.
		customApplicationsManager.performChanges( changes );
	}

	/**
	 * OobReplicableCustomApplicationsManager methods
	 */
	@Override
	public void addOobReplicableListener( ReplicableListener<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>> listener ) {
		checkNull( listener );
		// Same id scheme as the change listeners, but in the separate out-of-band list.
		oobStateListeners.addRecipient( getClientStreamId( listener ) );
	}

	@Override
	public void removeOobReplicableListener( ReplicableListener<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>> listener ) {
		checkNull( listener );
		oobStateListeners.removeRecipient( getClientStreamId( listener ) );
	}

	@Override
	public ReplicableState<CustomApplicationsManagerStateDto> getOobReplicableState() {
		// Returns the state without registering anyone.
		return customApplicationsManager.getOobReplicableState();
	}

	@Override
	public ReplicableState<CustomApplicationsManagerStateDto> getOobReplicableState( ReplicableListener<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>> listener ) {
		checkNull( listener );
		// Adds the recipient before taking the state, so updates that follow the snapshot reach
		// this client.
		oobStateListeners.addRecipient( getClientStreamId( listener ) );
		return customApplicationsManager.getOobReplicableState();
	}

}
