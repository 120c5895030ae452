/*
 * Receives audit progress values through doUpdate and is handed a QoSAuditTaskProgressCancellable
 * through setProgressor.
 */
package com.melritix.lanet.commons.core.qos.audit;

import java.io.Serializable;

public interface QoSAuditServiceStatusListener extends Serializable {
    void doUpdate(double progress);

    void setProgressor(QoSAuditTaskProgressCancellable progressor);
}
