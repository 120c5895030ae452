/*
 * Adds replication to the flow color mapping manager by pushing the full current mapping set to
 * replicate listeners on request. Mapping changes, listener registration and state firing all hold
 * the same lock, so a state snapshot cannot run in between a mapping update. A listener added
 * through the base listener method that also implements the replicate listener interface is
 * registered with a second dispatcher as well, and fireState sends those listeners a state object
 * built from the current mappings.
 */
package com.melritix.lanet.server.core.services;

import com.melritix.commons.concurrent.EventDispatcher;
import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.lanet.commons.remote.dto.state.FlowColorMappingManagerStateDto;
import com.melritix.lanet.commons.topology.colormapping.ByteCountColorMappings;
import com.melritix.lanet.commons.topology.colormapping.DscpColorMappings;
import com.melritix.lanet.commons.topology.colormapping.FlowColorMappingManagerImpl;
import com.melritix.lanet.commons.topology.colormapping.IpAddressColorMappings;
import com.melritix.lanet.commons.topology.colormapping.PerformanceColorMappings;
import com.melritix.lanet.commons.topology.colormapping.PortColorMappings;
import com.melritix.lanet.commons.topology.colormapping.RateColorMappings;
import com.melritix.lanet.commons.topology.colormapping.events.NetflowColorMappingChangeListener;
import com.melritix.lanet.remote.listener.ReplicateFlowColorMappingManagerListener;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReplicateFlowColorMappingManagerImpl extends FlowColorMappingManagerImpl implements
		ReplicateFlowColorMappingManager {
	private static final Logger LOGGER = LogManager.getLogger();

	/**
	 * Shared by setNetflowColorMappings, fireState and listener registration, so these run one at
	 * a time.
	 */
	private final Object eventLock;
	/**
	 * Delivers state events through SerialExecutors.EVENT_DISPATCH_EXECUTOR and holds only the
	 * replicate listeners.
	 */
	private final EventDispatcher<ReplicateFlowColorMappingManagerListener> eventDispatcher;

	public ReplicateFlowColorMappingManagerImpl(File mappingFile) {
		super(mappingFile);
		this.eventLock = new Object();
		this.eventDispatcher = new EventDispatcher<>(ReplicateFlowColorMappingManagerListener.class,
				SerialExecutors.EVENT_DISPATCH_EXECUTOR);
	}

	@Override
	public void setNetflowColorMappings(DscpColorMappings dscpMappings,
			PortColorMappings portColorMappings, IpAddressColorMappings ipAddressColorMappings,
			ByteCountColorMappings byteCountColorMappings, RateColorMappings rateColorMappings,
			PerformanceColorMappings performanceColorMappings) {
		// Holding the lock for the whole base update means fireState sees the mappings either
		// before or after the update.
		synchronized (this.eventLock) {
			super.setNetflowColorMappings(dscpMappings, portColorMappings, ipAddressColorMappings,
					byteCountColorMappings, rateColorMappings, performanceColorMappings);
		}
	}

	@Override
	public void fireState() {
		synchronized (this.eventLock) {
			// Passing a supplier means the mappings are read for this message only when debug
			// logging is enabled.
			LOGGER.debug("fired state: {}", () -> super.getNetflowColorMappings());
			// The snapshot is taken while the lock is held, so it matches the last completed
			// setNetflowColorMappings.
			FlowColorMappingManagerStateDto state = new FlowColorMappingManagerStateDto(super.getNetflowColorMappings());
			this.eventDispatcher.getDispatchingProxy().stateFired(state);
		}
	}

	@Override
	public void addListener(NetflowColorMappingChangeListener listener) {
		synchronized (this.eventLock) {
			// A replicate listener gets the ordinary change events from the base class and the
			// state events from this dispatcher.
			super.addListener(listener);
			if (listener instanceof ReplicateFlowColorMappingManagerListener) {
				this.eventDispatcher.addListener((ReplicateFlowColorMappingManagerListener) listener);
			}
		}
	}

	@Override
	public void removeListener(NetflowColorMappingChangeListener listener) {
		synchronized (this.eventLock) {
			// Removal mirrors addListener, so a replicate listener stops receiving both kinds of
			// event.
			super.removeListener(listener);
			if (listener instanceof ReplicateFlowColorMappingManagerListener) {
				this.eventDispatcher.removeListener((ReplicateFlowColorMappingManagerListener) listener);
			}
		}
	}

}
