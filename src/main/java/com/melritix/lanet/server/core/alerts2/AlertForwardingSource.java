/*
 * Turns consuming alerts into an alert source of type FORWARD. Each AlertDto passed to accept goes
 * to the source's listeners.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.lanet.server.core.alerts2.sources.AlertSourceType;
import com.melritix.lanet.server.core.alerts2.sources.BasicAbstractAlertSource;

public class AlertForwardingSource extends BasicAbstractAlertSource<AlertDto<?>> implements AlertDtoConsumer
{
    public AlertForwardingSource()
    {
        super(AlertSourceType.FORWARD);
    }

    @Override
    public void accept(AlertDto<?> alertDto)
    {
        // Forwards the same object without changing it.
        notifyListeners(alertDto);
    }
}
