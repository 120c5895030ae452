/*
 * Identifies a poll task by a device serial plus a task name. equals and hashCode both use the two
 * fields, so two ids with the same serial and name are interchangeable as map keys. getIdString
 * joins them into one display string for logs and thread names.
 */
package com.melritix.lanet.server.poller;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * This is to identify a poll task that is associated with a device.
 */
@Immutable
public final class DevicePollTaskId {

    /**
     * These three are the predefined task names. Any non-empty string is accepted as a task name.
     */
    public static final String STANDARD_TASK_ID = "Standard";
    public static final String POLLING_DISABLED_TASK_ID = "PollingDisabled";
    public static final String L2_QOS_TASK_ID = "Layer2Qos";

    private final DeviceSerial deviceSerial;
    private final String taskId;

    public DevicePollTaskId(DeviceSerial deviceSerial, String taskId) {
        ValidationUtils.checkNull(deviceSerial);
        // equals dereferences taskId directly, so it relies on this check to keep taskId non-null.
        ValidationUtils.checkEmptyString(taskId);
        this.deviceSerial = deviceSerial;
        this.taskId = taskId;
    }
    public DeviceSerial getDeviceSerial() {
        return deviceSerial;
    }

    public String getTaskId() {
        return taskId;
    }

    public String getIdString() {
        // For example, a serial string "ABC" with STANDARD_TASK_ID gives "ABC|Standard".
        return deviceSerial.getSerialString() + "|" + taskId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DevicePollTaskId)) return false;
        DevicePollTaskId that = (DevicePollTaskId) o;
        // Both the task name and the device serial must match for two ids to be equal.
        return taskId.equals(that.taskId) && Objects.equals(deviceSerial, that.deviceSerial);
    }

    @Override
    public int hashCode() {
        return Objects.hash(taskId, deviceSerial);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() + "[deviceSerial=" + deviceSerial.getSerialString() + ", taskId=" + taskId + "]";
    }
}
