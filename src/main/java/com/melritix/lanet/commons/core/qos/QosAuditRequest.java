/*
 * Job request for a QoS audit over a list of devices and a start-to-end time window, also carrying
 * a QoSAuditServiceStatusListener.
 */
package com.melritix.lanet.commons.core.qos;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.qos.audit.QoSAuditServiceStatusListener;
import com.melritix.lanet.commons.remote.request.JobRequest;

import java.util.Date;
import java.util.List;

public class QosAuditRequest extends JobRequest {
    private final List<DeviceSerial> deviceSerials;
    private final Date startTime;
    private final Date endTime;
    private final QoSAuditServiceStatusListener listener;

    @SuppressWarnings("WeakerAccess")
    public QosAuditRequest(String source, List<DeviceSerial> deviceSerials, Date startTime, Date endTime, QoSAuditServiceStatusListener listener) {
        super(source);
        this.deviceSerials = deviceSerials;
        this.startTime = startTime;
        this.endTime = endTime;
        this.listener = listener;
    }

    @SuppressWarnings("WeakerAccess")
    public List<DeviceSerial> getDeviceSerials() {
        return this.deviceSerials;
    }

    public Date getStartTime() {
        return this.startTime;
    }

    public Date getEndTime() {
        return this.endTime;
    }

    /**
     * Typed as Object, so callers cast back to QoSAuditServiceStatusListener to use it.
     */
    public Object getListener() {
        return listener;
    }
}
