/*
 * Buffer between two calls: offer adds events one at a time, and drainTo moves all pending events
 * into a caller's collection as one batch.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.lanet.server.core.alerts2.AlertingEvent;

import java.util.Collection;

public interface AlertingEventCache<T extends EventPayload>
{
    

	void offer(AlertingEvent<T> event);
    
    
    void drainTo(Collection<AlertingEvent<T>> drainTo);
}
