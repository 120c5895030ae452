/*
 * Holds a node name and, built once per instance, an event-counting logger for that node and a
 * queue-drop observer that sends through the given advisory forwarder. The getters return those
 * same shared objects, and a null node name or forwarder is rejected before either is created.
 */
package com.melritix.lanet.server.core.alerts2;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.core.advisory.AdvisoryForwarder;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class AlertStatisticsObserver {
    private final String nodeName;
    private final AlertingEventCountingLogger eventCountingLogger;
    private final AlertSourceQueueDropObserver alertSourceQueueDropObserver;

    public AlertStatisticsObserver(String nodeName, AdvisoryForwarder advisoryForwarder) {
        ValidationUtils.checkNull(nodeName);
        ValidationUtils.checkNull(advisoryForwarder);
        this.nodeName = nodeName;
        this.eventCountingLogger = new AlertingEventCountingLogger(nodeName);
        this.alertSourceQueueDropObserver = new AlertSourceQueueDropObserver(advisoryForwarder);
    }

    public String getNodeName() {
        return nodeName;
    }

    public AlertingEventCountingLogger getEventCountingLogger() {
        return eventCountingLogger;
    }

    public AlertSourceQueueDropObserver getAlertSourceQueueDropObserver() {
        return alertSourceQueueDropObserver;
    }

}
