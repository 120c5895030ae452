/*
 * Adds replication to the file-backed IP address properties store. Changes, listener registration
 * and state firing hold the same lock, so a state fire never overlaps a batch of changes.
 * Listeners that implement the replicate listener interface are also registered with a second
 * dispatcher, and fireState sends them the whole mapping file as raw bytes read from disk.
 */
package com.melritix.lanet.server.core.services;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.io.FileUtils;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertiesChangeListener;
import com.melritix.lanet.commons.core.ip.properties.IpAddressPropertyChangeOp;
import com.melritix.lanet.commons.core.services.ReplicateIpAddressProperties;
import com.melritix.lanet.commons.remote.dto.state.IpAddressPropertiesStateDto;
import com.melritix.lanet.remote.listener.ReplicateIpAddressPropertiesListener;
import com.melritix.lanet.server.core.ip.properties.IpAddressPropertiesImpl;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * IpAddressProperties for the server with replication functionality
 */
public class ReplicateIpAddressPropertiesImpl extends IpAddressPropertiesImpl implements
		ReplicateIpAddressProperties {
	/**
	 * Serializes performChanges, listener registration and fireState, so the file read in
	 * fireState does not overlap a change batch.
	 */
	private final Object eventLock;
	private final EventDispatcher<ReplicateIpAddressPropertiesListener> eventDispatcher;

	/**
	 * @param configFile
	 *            configuration file
	 */
	public ReplicateIpAddressPropertiesImpl(File configFile) {
		super(configFile);
		this.eventLock = new Object();
		this.eventDispatcher = new EventDispatcher<>(ReplicateIpAddressPropertiesListener.class,
				SerialExecutors.EVENT_DISPATCH_EXECUTOR);
	}

	@Override
	public void performChanges(List<IpAddressPropertyChangeOp> changes) {
		// The whole list of changes is applied under the lock, so a state fire never sees only
		// part of the list.
		synchronized (this.eventLock) {
			super.performChanges(changes);
		}
	}

	@Override
	public void addChangeListener(IpAddressPropertiesChangeListener listener) {
		synchronized (this.eventLock) {
			super.addChangeListener(listener);
			// Replicate listeners are kept in both the base listener set and this dispatcher, and
			// removeChangeListener undoes both.
			if (listener instanceof ReplicateIpAddressPropertiesListener) {
				this.eventDispatcher.addListener((ReplicateIpAddressPropertiesListener) listener);
			}
		}
	}

	@Override
	public void removeChangeListener(IpAddressPropertiesChangeListener listener) {
		synchronized (this.eventLock) {
			super.removeChangeListener(listener);
			if (listener instanceof ReplicateIpAddressPropertiesListener) {
				this.eventDispatcher.removeListener((ReplicateIpAddressPropertiesListener) listener);
			}
		}
	}

	@Override
	public void fireState() {
		synchronized (this.eventLock) {
			try {
				/* pass entire file contents */
				File mappingFile = super.getMappingFile();
				// The whole mapping file is sent as raw bytes.
				byte[] byteArray = FileUtils.readFile(mappingFile);
				// The state object carries the file bytes, so receivers get the stored form of the
				// properties, not a parsed view.
				IpAddressPropertiesStateDto state = new IpAddressPropertiesStateDto(byteArray);
				this.eventDispatcher.getDispatchingProxy().stateFired(state);
			} catch (IOException e) {
				// A read failure is rethrown unchecked, so the caller sees the error and no state
				// is sent for that call.
				throw new RuntimeException(e);
			}
		}
	}
}
