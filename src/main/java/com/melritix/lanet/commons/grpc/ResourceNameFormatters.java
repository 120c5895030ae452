/*
 * Holds one shared ResourceNameFormatter per resource kind, each pairing a label with a path
 * pattern such as "nodes/-/devices/-". Every field is a static final constant, built once when the
 * class loads.
 */
package com.melritix.lanet.commons.grpc;

import com.melritix.commons.grpc.ResourceNameFormatter;

public final class ResourceNameFormatters {

    /**
     * Private so the holder cannot be instantiated; only its constants are used.
     */
    private ResourceNameFormatters() {
    }

    public static final ResourceNameFormatter NODE =
            new ResourceNameFormatter("Node", "nodes/-");

    /**
     * NODE_DEVICE and DEVICE share the label "Device" but differ in pattern: one is nested under
     * nodes, the other is top level.
     */
    public static final ResourceNameFormatter NODE_DEVICE =
            new ResourceNameFormatter("Device", "nodes/-/devices/-");

    public static final ResourceNameFormatter DEVICE =
            new ResourceNameFormatter("Device", "devices/-");

    public static final ResourceNameFormatter REPORT_TASK =
            new ResourceNameFormatter("ReportTask", "reportTasks/-");

    /**
     * The result patterns end in fixed segments after the report task, e.g. "result/metadata" or
     * "result/tables/-/rows".
     */
    public static final ResourceNameFormatter REPORT_TASK_RESULT_METADATA =
            new ResourceNameFormatter("Report Result Metadata", "reportTasks/-/result/metadata");

    public static final ResourceNameFormatter REPORT_TASK_RESULT_TABLE_ROWS =
            new ResourceNameFormatter("Report Result Table Rows", "reportTasks/-/result/tables/-/rows");

    public static final ResourceNameFormatter CUSTOM_APPLICATION =
            new ResourceNameFormatter("CustomApplication", "customApplications/-");

    public static final ResourceNameFormatter DEVICE_ID_MAPPING =
            new ResourceNameFormatter("DeviceIdMapping", "deviceIdMappings/-");

    public static final ResourceNameFormatter APPLICATION_ID_MAPPING =
            new ResourceNameFormatter("ApplicationIdMapping", "applicationIdMappings/-");

    public static final ResourceNameFormatter APPLICATION_GROUP =
            new ResourceNameFormatter("ApplicationGroup", "applicationGroups/-");

}
