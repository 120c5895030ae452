/*
 * Applies replicated custom-application state and change events to a local
 * CustomApplicationsManager. The first state event replaces the manager's whole list and records
 * its sequence number, and later state events are ignored. An update event is applied only when
 * its sequence number is above the recorded one, so changes already contained in the snapshot are
 * skipped. Until a state event succeeds the recorded number is zero, so any update with a positive
 * number is applied. Failures are logged rather than rethrown, so the replication source never
 * sees them.
 */
package com.melritix.lanet.commons.core.customapp;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.replication.ReplicableEvent;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.remote.dto.state.CustomApplicationsManagerStateDto;

import java.util.List;

import net.jcip.annotations.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@NotThreadSafe
public class CustomApplicationsManagerReplicatingListener
		implements ReplicableListener<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>> {

	private static final Logger LOGGER = LogManager.getLogger();

	private final CustomApplicationsManager customApplicationsManager;
	/**
	 * Set only after a snapshot has been fully applied; guards against later snapshots overwriting
	 * the list.
	 */
	private boolean receivedInitialState;
	/**
	 * Sequence number of the applied snapshot; updates at or below it are treated as already
	 * included.
	 */
	private long startSequenceNumber;

	public CustomApplicationsManagerReplicatingListener(CustomApplicationsManager customApplicationsManager) {
		ValidationUtils.checkNull(customApplicationsManager);
		this.customApplicationsManager = customApplicationsManager;
	}

	@Override
	public void replicableEvent(ReplicableEvent<CustomApplicationsManagerStateDto, List<CustomApplicationChangeEvent>> event) {
		ValidationUtils.checkNull(event);

		if (event.isState()) {
			if (!this.receivedInitialState) {
				try {
					customApplicationsManager.setCustomApplications(event.getState().getCustomApplications());
					this.startSequenceNumber = event.getSequenceNumber();
					// Set last, so if setCustomApplications throws, the flag stays false and the
					// next state event is tried again.
					this.receivedInitialState = true;
				} catch (Exception e) {
					LOGGER.error("failed to process initial state!", e);
				}
			}

		} else if (event.getSequenceNumber() > this.startSequenceNumber) {
			try {
				// The update list is passed as received; any exception from applying it is logged
				// and the listener keeps running.
				customApplicationsManager.performChanges(event.getUpdate());
			} catch (Exception e) {
				LOGGER.error("failed to process update!", e);
			}
		}
	}
}
