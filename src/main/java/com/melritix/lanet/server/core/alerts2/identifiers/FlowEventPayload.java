package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.lanet.node.services.manager.ApplicationNameExtractionService;

/**
 * Defines the method that will be invoked when application names need to be extracted from event dataRecords.
 */
public interface FlowEventPayload extends EventPayload {
	/**
	 * Return an immutable version of the payload w/ a possible application name and WITHOUT the dataRecord field.
	 * The new application name is retrieved from the given ApplicationNameExtractionService.
	 *
	 * @param applicationNameExtractionService ApplicationNameExtractionService implementation to use
	 * @return an immutable version of the payload
	 */
	FlowEventPayload withApplicationNameAndWithoutDataRecord(ApplicationNameExtractionService applicationNameExtractionService);

	/**
	 * @return the time of the flow record that created this event payload
	 */
	Long getFlowRecordTime();
}
