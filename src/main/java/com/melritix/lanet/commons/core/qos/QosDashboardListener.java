/*
 * Callback that receives a QosDashboardEvent holding either dashboard results or an exception.
 */
package com.melritix.lanet.commons.core.qos;

public interface QosDashboardListener {

    public void updateQosDashboard(QosDashboardEvent qosDashboardEvent);

}
