package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.lanet.server.core.alerts2.AlertDto;
import com.melritix.lanet.server.core.alerts2.WrappedAlertDtoAlertingEvent;
import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;

import java.util.UUID;

/**
 * Forwards alerts coming from another source, wrapped as alerting events, when their latest event
 * carries this generator's identifier.
 */
public class FilteringEventGenerator extends AbstractSingleEventGenerator<AlertDto<?>, AlertDto<?>> {

	/**
	 * Source type is always FORWARD, and unlike the flow and interface generators no
	 * time-over-threshold processor is passed to the parent.
	 */
	public FilteringEventGenerator(UUID identifierId, AlertIdentifierType identifierType) {
		super(identifierId, AlertSourceType.FORWARD, identifierType);
	}

	/**
	 * The wildcard payload is cast to EventPayload without a runtime check.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void process(AlertDto<?> data) {
		//only forward alerts whose latest event was produced under this identifier
		if (data.getLatestEvent().getIdentifierId().equals(getIdentifierId()))
			forwardEvent(new WrappedAlertDtoAlertingEvent((AlertDto<EventPayload>) data));
	}

}
