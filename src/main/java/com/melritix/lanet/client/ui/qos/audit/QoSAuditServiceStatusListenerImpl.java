package com.melritix.lanet.client.ui.qos.audit;

import com.melritix.lanet.commons.core.qos.audit.QoSAuditServiceStatusListener;
import com.melritix.lanet.commons.core.qos.audit.QoSAuditTaskProgressCancellable;

/**
 * Passes the audit service's progress on to the audit task, whose window shows it. Progress that
 * arrives before the task is set is not shown.
 */
public class QoSAuditServiceStatusListenerImpl implements QoSAuditServiceStatusListener {

    private static final long serialVersionUID = 1L;

    private transient volatile QoSAuditTaskProgressCancellable progressor;

    @Override
    public void doUpdate(double progress) {
        final QoSAuditTaskProgressCancellable task = progressor;
        if (task != null) {
            task.setProgress(progress);
        }
    }

    @Override
    public void setProgressor(QoSAuditTaskProgressCancellable progressor) {
        this.progressor = progressor;
    }
}
