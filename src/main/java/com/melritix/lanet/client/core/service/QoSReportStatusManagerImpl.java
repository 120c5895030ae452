/*
 * Tracks the current QoS report task and tells registered listeners about a report's progress.
 * setQoSReportStatus wraps the report ID and value in one event. It then hands
 * SerialExecutors.EDT_EXECUTOR a task that calls every listener with that event. cancelReport
 * cancels the stored task and then publishes a status of 100 for the report.
 */
package com.melritix.lanet.client.core.service;

import com.melritix.commons.concurrent.SerialExecutors;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.status.QoSReportStatusEvent;
import com.melritix.lanet.client.ui.status.QoSReportingStatusListener;
import com.melritix.lanet.reporting.ui.action.QosTaskProgressCancellable;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class QoSReportStatusManagerImpl implements QoSReportStatusManager {

    /**
     * Copy-on-write, so the publish task iterates over a snapshot while listeners are added or
     * removed from other threads.
     */
    private final List<QoSReportingStatusListener> listeners = new CopyOnWriteArrayList<>();

    private QosTaskProgressCancellable currentTask;

    @Override
    public void addListener(QoSReportingStatusListener listener) {
        this.listeners.add(listener);
    }

    @Override
    public void removeListener(QoSReportingStatusListener listener) {
        this.listeners.remove(listener);
    }

    public int getListenerCount() {
        return this.listeners.size();
    }

    @Override
    public void cancelReport(UUID reportID) {
        // The reportID does not pick the task: whichever task setQosReportTask stored last is the
        // one cancelled.
        this.currentTask.cancel();
        this.setQoSReportStatus(reportID, 100.00);
    }

    @Override
    public void setQosReportTask(QosTaskProgressCancellable qosReportTask) {
        this.currentTask = qosReportTask;
    }

    @Override
    public void setQoSReportStatus( final UUID reportID, double status) {

        ValidationUtils.checkNull(reportID);
        ValidationUtils.checkNull(status);

        final QoSReportStatusEvent statusEvent = new QoSReportStatusEvent(reportID, status);

        Runnable publishTask = new Runnable() {

            @Override
            public void run() {
                for (QoSReportingStatusListener listener : listeners) {
                    listener.qosReportStatusUpdate(statusEvent);
                }
            }
        };

        // Firing event
        SerialExecutors.EDT_EXECUTOR.execute(publishTask);
    }

}
