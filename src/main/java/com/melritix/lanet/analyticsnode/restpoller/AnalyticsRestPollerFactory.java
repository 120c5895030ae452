/*
 * Maps each TaskType to a new instance of its task, whose job detail and trigger the caller then
 * schedules. getTaskTypes lists every enum constant in declaration order, so callers can create
 * all tasks.
 */
package com.melritix.lanet.analyticsnode.restpoller;

import com.melritix.commons.util.ValidationUtils;

import java.util.Arrays;
import java.util.List;

public class AnalyticsRestPollerFactory {
    /**
     * Arrays.asList gives a fixed-size list, so callers cannot add or remove types through it.
     */
    private static final List<TaskType> TASK_TYPES =
            Arrays.asList(TaskType.values());

    public static RestPollerTask createTask(TaskType taskType) {

        if (taskType == null) {
            throw new IllegalArgumentException("taskType is null");
        }

        // Each call returns a fresh task instance.
        switch (taskType) {
            case ALL_DEVICES:
                return new AllDevicesRestPollerTask();
            case ALL_DEVICES_STATUS:
                return new DeviceStatusRestPollerTask();
            case EOD_UPLOAD_TO_S3:
                return new EODUploadToS3Task();
            default:
                break;
        }

        // Reached only for a constant that has no case above.
        throw new IllegalArgumentException(String.format("Rest Poller Task of type %s is not defined.",
                taskType.getTypeName()));
    }

    public static List<TaskType> getTaskTypes() {
        return TASK_TYPES;
    }

    /**
     * Task Types. If any new task type is defined it should be added here as well
     */
      enum TaskType {
        /**
         * Each type name equals the JOB_NAME used by the matching task class.
         */
        ALL_DEVICES("AllDevicesPollingJob"),
        ALL_DEVICES_STATUS("AllDevicesStatusPollingJob"),
        EOD_UPLOAD_TO_S3("EODUploadToS3TaskJob");

        private final String typeName;


        TaskType(String typeName) {
            // An empty name is rejected when the enum class initialises.
            ValidationUtils.checkEmptyString(typeName);
            this.typeName = typeName;
        }

        String getTypeName() {
            return typeName;
        }
    }
}
