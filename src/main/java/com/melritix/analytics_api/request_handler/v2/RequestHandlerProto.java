package com.melritix.analytics_api.request_handler.v2;

import com.google.protobuf.AnyProto;
import com.google.protobuf.Descriptors;
import com.google.protobuf.EmptyProto;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessageV3;
import com.google.protobuf.TimestampProto;
import com.melritix.protobuf.filter_expression.v1.FilterExpressionProto;
import com.melritix.protobuf.table.v1.TableProto;

public final class RequestHandlerProto
{
    static final Descriptors.Descriptor internal_static_liveaction_analytics_api_request_handler_v2_CreateReportTaskRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_request_handler_v2_CreateReportTaskRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_analytics_api_request_handler_v2_ListReportTasksRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_request_handler_v2_ListReportTasksRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_analytics_api_request_handler_v2_ListReportTasksResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_request_handler_v2_ListReportTasksResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_analytics_api_request_handler_v2_GetReportTaskRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_request_handler_v2_GetReportTaskRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_analytics_api_request_handler_v2_CancelReportTaskRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_request_handler_v2_CancelReportTaskRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_analytics_api_request_handler_v2_DeleteReportTaskRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_request_handler_v2_DeleteReportTaskRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_analytics_api_request_handler_v2_WatchReportTasksRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_request_handler_v2_WatchReportTasksRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_analytics_api_request_handler_v2_WatchReportTasksResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_request_handler_v2_WatchReportTasksResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_analytics_api_request_handler_v2_GetReportResultMetadataRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_request_handler_v2_GetReportResultMetadataRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_analytics_api_request_handler_v2_ReportResultMetadataResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_request_handler_v2_ReportResultMetadataResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_analytics_api_request_handler_v2_ListReportRowsRequest_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_request_handler_v2_ListReportRowsRequest_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_analytics_api_request_handler_v2_ListReportRowsResponse_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_request_handler_v2_ListReportRowsResponse_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_analytics_api_request_handler_v2_TableMetadata_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_request_handler_v2_TableMetadata_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_analytics_api_request_handler_v2_ReportTask_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_request_handler_v2_ReportTask_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_analytics_api_request_handler_v2_DataRequestFilterParameters_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_request_handler_v2_DataRequestFilterParameters_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_analytics_api_request_handler_v2_EntityFilter_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_request_handler_v2_EntityFilter_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_analytics_api_request_handler_v2_DeviceFilters_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_request_handler_v2_DeviceFilters_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_analytics_api_request_handler_v2_DeviceFilter_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_request_handler_v2_DeviceFilter_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_analytics_api_request_handler_v2_DeviceInterfaces_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_request_handler_v2_DeviceInterfaces_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_analytics_api_request_handler_v2_DirectionFilter_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_request_handler_v2_DirectionFilter_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_analytics_api_request_handler_v2_OrderBy_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_request_handler_v2_OrderBy_fieldAccessorTable;
    static final Descriptors.Descriptor internal_static_liveaction_analytics_api_request_handler_v2_OrderTerm_descriptor;
    static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_request_handler_v2_OrderTerm_fieldAccessorTable;
    private static Descriptors.FileDescriptor descriptor;

    private RequestHandlerProto()
    {
    }

    public static void registerAllExtensions(final ExtensionRegistryLite registry)
    {
    }

    public static void registerAllExtensions(final ExtensionRegistry registry)
    {
        registerAllExtensions((ExtensionRegistryLite) registry);
    }

    public static Descriptors.FileDescriptor getDescriptor()
    {
        return RequestHandlerProto.descriptor;
    }

    static {
        final String[] descriptorData = {
                "\n1liveaction/analytics_api/request_handler_v2.proto\u0012+liveaction.analytics_api.request_handler.v2\u001a\u0019google/protobuf/any.proto\u001a\u001fgoogle/protobuf/timestamp.proto\u001a\u001bgoogle/protobuf/empty.proto\u001a.liveaction/protobuf/filter_expression_v1.proto\u001a\"liveaction/protobuf/table_v1.proto\"\u00c7\u0003\n\u0017CreateReportTaskRequest\u0012A\n\u0002id\u0018\u0001 \u0001(\u000e25.liveaction.analytics_api.request_handler.v2.ReportId\u0012V\n\u0010aggregation_type\u0018\u0002 \u0001(\u000e2<.liveaction.analytics_api.request_handler.v2.AggregationType\u0012F\n\border_by\u0018\u0003 \u0001(\u000b24.liveaction.analytics_api.request_handler.v2.OrderBy\u0012\\\n\nparameters\u0018\u0004 \u0001(\u000b2H.liveaction.analytics_api.request_handler.v2.DataRequestFilterParameters\u0012.\n\nstart_time\u0018\u0005 \u0001(\u000b2\u001a.google.protobuf.Timestamp\u0012,\n\bend_time\u0018\u0006 \u0001(\u000b2\u001a.google.protobuf.Timestamp\u0012\r\n\u0005limit\u0018\u0007 \u0001(\u0005\"\u0018\n\u0016ListReportTasksRequest\"h\n\u0017ListReportTasksResponse\u0012M\n\freport_tasks\u0018\u0001 \u0003(\u000b27.liveaction.analytics_api.request_handler.v2.ReportTask\"$\n\u0014GetReportTaskRequest\u0012\f\n\u0004name\u0018\u0001 \u0001(\t\"'\n\u0017CancelReportTaskRequest\u0012\f\n\u0004name\u0018\u0001 \u0001(\t\"'\n\u0017DeleteReportTaskRequest\u0012\f\n\u0004name\u0018\u0001 \u0001(\t\"L\n\u0017WatchReportTasksRequest\u0012\u001e\n\u0016include_existing_tasks\u0018\u0001 \u0001(\b\u0012\u0011\n\tpage_size\u0018\u0002 \u0001(\u0005\"\u00db\u0001\n\u0018WatchReportTasksResponse\u0012O\n\u000eexisting_tasks\u0018\u0001 \u0003(\u000b27.liveaction.analytics_api.request_handler.v2.ReportTask\u0012\u001f\n\u0017has_more_existing_tasks\u0018\u0002 \u0001(\b\u0012M\n\freport_tasks\u0018\u0003 \u0003(\u000b27.liveaction.analytics_api.request_handler.v2.ReportTask\".\n\u001eGetReportResultMetadataRequest\u0012\f\n\u0004name\u0018\u0001 \u0001(\t\"x\n\u001cReportResultMetadataResponse\u0012\f\n\u0004name\u0018\u0001 \u0001(\t\u0012J\n\u0006tables\u0018\u0002 \u0003(\u000b2:.liveaction.analytics_api.request_handler.v2.TableMetadata\"N\n\u0015ListReportRowsRequest\u0012\u000e\n\u0006parent\u0018\u0001 \u0001(\t\u0012\u0011\n\tpage_size\u0018\u0002 \u0001(\u0005\u0012\u0012\n\npage_token\u0018\u0003 \u0001(\t\"b\n\u0016ListReportRowsResponse\u0012/\n\u0004rows\u0018\u0001 \u0003(\u000b2!.liveaction.protobuf.table.v1.Row\u0012\u0017\n\u000fnext_page_token\u0018\u0002 \u0001(\t\"\u009f\u0001\n\rTableMetadata\u0012\n\n\u0002id\u0018\u0001 \u0001(\u0005\u0012K\n\u0004type\u0018\u0002 \u0001(\u000e2=.liveaction.analytics_api.request_handler.v2.ReportResultType\u00125\n\u0007columns\u0018\u0003 \u0003(\u000b2$.liveaction.protobuf.table.v1.Column\"\u00e1\u0001\n\nReportTask\u0012\f\n\u0004name\u0018\u0001 \u0001(\t\u0012\u000f\n\u0007task_id\u0018\u0002 \u0001(\t\u0012J\n\ntask_state\u0018\u0003 \u0001(\u000e26.liveaction.analytics_api.request_handler.v2.TaskState\u0012h\n\u001acreate_report_task_request\u0018\u0004 \u0001(\u000b2D.liveaction.analytics_api.request_handler.v2.CreateReportTaskRequest\"\u0098\u0002\n\u001bDataRequestFilterParameters\u0012P\n\rentity_filter\u0018\u0001 \u0001(\u000b29.liveaction.analytics_api.request_handler.v2.EntityFilter\u0012V\n\u0010direction_filter\u0018\u0002 \u0001(\u000b2<.liveaction.analytics_api.request_handler.v2.DirectionFilter\u0012O\n\u0011filter_expression\u0018\u0003 \u0001(\u000b24.liveaction.protobuf.filter_expression.v1.Expression\"\u00c2\u0001\n\fEntityFilter\u0012S\n\ncollection\u0018\u0001 \u0001(\u000e2=.liveaction.analytics_api.request_handler.v2.EntityCollectionH\u0000\u0012T\n\u000edevice_filters\u0018\u0002 \u0001(\u000b2:.liveaction.analytics_api.request_handler.v2.DeviceFiltersH\u0000B\u0007\n\u0005value\"[\n\rDeviceFilters\u0012J\n\u0007filters\u0018\u0001 \u0003(\u000b29.liveaction.analytics_api.request_handler.v2.DeviceFilter\"\u00ed\u0001\n\fDeviceFilter\u0012\u0015\n\rdevice_serial\u0018\u0001 \u0001(\t\u0012\\\n\ncollection\u0018\u0002 \u0001(\u000e2F.liveaction.analytics_api.request_handler.v2.DeviceInterfaceCollectionH\u0000\u0012Z\n\u0011device_interfaces\u0018\u0003 \u0001(\u000b2=.liveaction.analytics_api.request_handler.v2.DeviceInterfacesH\u0000B\f\n\ninterfaces\"-\n\u0010DeviceInterfaces\u0012\u0019\n\u0011interface_indexes\u0018\u0001 \u0003(\u0005\"`\n\u000fDirectionFilter\u0012M\n\tdirection\u0018\u0001 \u0001(\u000e2:.liveaction.analytics_api.request_handler.v2.FlowDirection\"P\n\u0007OrderBy\u0012E\n\u0005terms\u0018\u0001 \u0003(\u000b26.liveaction.analytics_api.request_handler.v2.OrderTerm\"`\n\tOrderTerm\u0012\r\n\u0005field\u0018\u0001 \u0001(\t\u0012D\n\u0004sort\u0018\u0002 \u0001(\u000e26.liveaction.analytics_api.request_handler.v2.SortOrder*@\n\tSortOrder\u0012\u0014\n\u0010SORT_UNSPECIFIED\u0010\u0000\u0012\r\n\tASCENDING\u0010\u0001\u0012\u000e\n\nDESCENDING\u0010\u0002*E\n\rFlowDirection\u0012\u0019\n\u0015DIRECTION_UNSPECIFIED\u0010\u0000\u0012\u000b\n\u0007INBOUND\u0010\u0001\u0012\f\n\bOUTBOUND\u0010\u0002*\\\n\u0019DeviceInterfaceCollection\u0012+\n'DEVICE_INTERFACE_COLLECTION_UNSPECIFIED\u0010\u0000\u0012\u0012\n\u000eALL_INTERFACES\u0010\u0001*G\n\u0010EntityCollection\u0012!\n\u001dENTITY_COLLECTION_UNSPECIFIED\u0010\u0000\u0012\u0010\n\fALL_ENTITIES\u0010\u0001*k\n\tTaskState\u0012\u001a\n\u0016TASK_STATE_UNSPECIFIED\u0010\u0000\u0012\f\n\bENQUEUED\u0010\u0001\u0012\u000b\n\u0007RUNNING\u0010\u0002\u0012\f\n\bCANCELED\u0010\u0003\u0012\n\n\u0006FAILED\u0010\u0004\u0012\r\n\tCOMPLETED\u0010\u0005*\u00c1\u0002\n\bReportId\u0012\u0019\n\u0015REPORT_ID_UNSPECIFIED\u0010\u0000\u0012\u0015\n\u0011TOP_CONVERSATIONS\u0010\u0001\u0012\u0010\n\fTOP_ANALYSIS\u0010\u0002\u0012\u0016\n\u0012ANALYTICS_BASELINE\u0010\u0003\u0012\u001c\n\u0018TOP_APPLICATION_INSIGHTS\u0010\u0004\u0012\u0010\n\fAPPLICATIONS\u0010\u0005\u0012\u0016\n\u0012INSIGHTS_BY_DEVICE\u0010\u0006\u0012\u001b\n\u0017INSIGHTS_BY_APPLICATION\u0010\u0007\u0012\u0014\n\u0010TOP_ANALYSIS_AVC\u0010\b\u0012\u0019\n\u0015TOP_ANALYSIS_MEDIANET\u0010\t\u0012&\n\"INSIGHTS_BY_DEVICE_AND_APPLICATION\u0010\n\u0012\u001b\n\u0017NETWORK_DELAY_ANOMALIES\u0010\u000b*^\n\u000fAggregationType\u0012 \n\u001cAGGREGATION_TYPE_UNSPECIFIED\u0010\u0000\u0012\u000e\n\nTABLE_ONLY\u0010\u0001\u0012\u0019\n\u0015TIME_SERIES_AND_TABLE\u0010\u0002*i\n\u0010ReportResultType\u0012\u000f\n\u000bUNSPECIFIED\u0010\u0000\u0012\t\n\u0005TABLE\u0010\u0001\u0012\u000f\n\u000bTIME_SERIES\u0010\u0002\u0012\u0014\n\u0010THRESHOLD_SERIES\u0010\u0003\u0012\u0012\n\u000eANOMALY_SERIES\u0010\u00042\u00c4\t\n\u000eRequestHandler\u0012\u0093\u0001\n\u0010CreateReportTask\u0012D.liveaction.analytics_api.request_handler.v2.CreateReportTaskRequest\u001a7.liveaction.analytics_api.request_handler.v2.ReportTask\"\u0000\u0012\u009e\u0001\n\u000fListReportTasks\u0012C.liveaction.analytics_api.request_handler.v2.ListReportTasksRequest\u001aD.liveaction.analytics_api.request_handler.v2.ListReportTasksResponse\"\u0000\u0012\u008d\u0001\n\rGetReportTask\u0012A.liveaction.analytics_api.request_handler.v2.GetReportTaskRequest\u001a7.liveaction.analytics_api.request_handler.v2.ReportTask\"\u0000\u0012r\n\u0010CancelReportTask\u0012D.liveaction.analytics_api.request_handler.v2.CancelReportTaskRequest\u001a\u0016.google.protobuf.Empty\"\u0000\u0012r\n\u0010DeleteReportTask\u0012D.liveaction.analytics_api.request_handler.v2.DeleteReportTaskRequest\u001a\u0016.google.protobuf.Empty\"\u0000\u0012£\u0001\n\u0010WatchReportTasks\u0012D.liveaction.analytics_api.request_handler.v2.WatchReportTasksRequest\u001aE.liveaction.analytics_api.request_handler.v2.WatchReportTasksResponse\"\u00000\u0001\u0012³\u0001\n\u0017GetReportResultMetadata\u0012K.liveaction.analytics_api.request_handler.v2.GetReportResultMetadataRequest\u001aI.liveaction.analytics_api.request_handler.v2.ReportResultMetadataResponse\"\u0000\u0012¦\u0001\n\u0019ListReportResultTableRows\u0012B.liveaction.analytics_api.request_handler.v2.ListReportRowsRequest\u001aC.liveaction.analytics_api.request_handler.v2.ListReportRowsResponse\"\u0000BH\n/com.liveaction.analytics_api.request_handler.v2B\u0013RequestHandlerProtoP\u0001b\u0006proto3"
        };
        RequestHandlerProto.descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[]{AnyProto.getDescriptor(), TimestampProto.getDescriptor(), EmptyProto.getDescriptor(), FilterExpressionProto.getDescriptor(), TableProto.getDescriptor()});
        internal_static_liveaction_analytics_api_request_handler_v2_CreateReportTaskRequest_descriptor = RequestHandlerProto.getDescriptor().getMessageTypes().get(0);
        internal_static_liveaction_analytics_api_request_handler_v2_CreateReportTaskRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_CreateReportTaskRequest_descriptor, new String[] { "Id", "AggregationType", "OrderBy", "Parameters", "StartTime", "EndTime", "Limit" });
        internal_static_liveaction_analytics_api_request_handler_v2_ListReportTasksRequest_descriptor = RequestHandlerProto.getDescriptor().getMessageTypes().get(1);
        internal_static_liveaction_analytics_api_request_handler_v2_ListReportTasksRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_ListReportTasksRequest_descriptor, new String[0]);
        internal_static_liveaction_analytics_api_request_handler_v2_ListReportTasksResponse_descriptor = RequestHandlerProto.getDescriptor().getMessageTypes().get(2);
        internal_static_liveaction_analytics_api_request_handler_v2_ListReportTasksResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_ListReportTasksResponse_descriptor, new String[] { "ReportTasks" });
        internal_static_liveaction_analytics_api_request_handler_v2_GetReportTaskRequest_descriptor = RequestHandlerProto.getDescriptor().getMessageTypes().get(3);
        internal_static_liveaction_analytics_api_request_handler_v2_GetReportTaskRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_GetReportTaskRequest_descriptor, new String[] { "Name" });
        internal_static_liveaction_analytics_api_request_handler_v2_CancelReportTaskRequest_descriptor = RequestHandlerProto.getDescriptor().getMessageTypes().get(4);
        internal_static_liveaction_analytics_api_request_handler_v2_CancelReportTaskRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_CancelReportTaskRequest_descriptor, new String[] { "Name" });
        internal_static_liveaction_analytics_api_request_handler_v2_DeleteReportTaskRequest_descriptor = RequestHandlerProto.getDescriptor().getMessageTypes().get(5);
        internal_static_liveaction_analytics_api_request_handler_v2_DeleteReportTaskRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_DeleteReportTaskRequest_descriptor, new String[] { "Name" });
        internal_static_liveaction_analytics_api_request_handler_v2_WatchReportTasksRequest_descriptor = RequestHandlerProto.getDescriptor().getMessageTypes().get(6);
        internal_static_liveaction_analytics_api_request_handler_v2_WatchReportTasksRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_WatchReportTasksRequest_descriptor, new String[] { "IncludeExistingTasks", "PageSize" });
        internal_static_liveaction_analytics_api_request_handler_v2_WatchReportTasksResponse_descriptor = RequestHandlerProto.getDescriptor().getMessageTypes().get(7);
        internal_static_liveaction_analytics_api_request_handler_v2_WatchReportTasksResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_WatchReportTasksResponse_descriptor, new String[] { "ExistingTasks", "HasMoreExistingTasks", "ReportTasks" });
        internal_static_liveaction_analytics_api_request_handler_v2_GetReportResultMetadataRequest_descriptor = RequestHandlerProto.getDescriptor().getMessageTypes().get(8);
        internal_static_liveaction_analytics_api_request_handler_v2_GetReportResultMetadataRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_GetReportResultMetadataRequest_descriptor, new String[] { "Name" });
        internal_static_liveaction_analytics_api_request_handler_v2_ReportResultMetadataResponse_descriptor = RequestHandlerProto.getDescriptor().getMessageTypes().get(9);
        internal_static_liveaction_analytics_api_request_handler_v2_ReportResultMetadataResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_ReportResultMetadataResponse_descriptor, new String[] { "Name", "Tables" });
        internal_static_liveaction_analytics_api_request_handler_v2_ListReportRowsRequest_descriptor = RequestHandlerProto.getDescriptor().getMessageTypes().get(10);
        internal_static_liveaction_analytics_api_request_handler_v2_ListReportRowsRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_ListReportRowsRequest_descriptor, new String[] { "Parent", "PageSize", "PageToken" });
        internal_static_liveaction_analytics_api_request_handler_v2_ListReportRowsResponse_descriptor = RequestHandlerProto.getDescriptor().getMessageTypes().get(11);
        internal_static_liveaction_analytics_api_request_handler_v2_ListReportRowsResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_ListReportRowsResponse_descriptor, new String[] { "Rows", "NextPageToken" });
        internal_static_liveaction_analytics_api_request_handler_v2_TableMetadata_descriptor = RequestHandlerProto.getDescriptor().getMessageTypes().get(12);
        internal_static_liveaction_analytics_api_request_handler_v2_TableMetadata_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_TableMetadata_descriptor, new String[] { "Id", "Type", "Columns" });
        internal_static_liveaction_analytics_api_request_handler_v2_ReportTask_descriptor = RequestHandlerProto.getDescriptor().getMessageTypes().get(13);
        internal_static_liveaction_analytics_api_request_handler_v2_ReportTask_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_ReportTask_descriptor, new String[] { "Name", "TaskId", "TaskState", "CreateReportTaskRequest" });
        internal_static_liveaction_analytics_api_request_handler_v2_DataRequestFilterParameters_descriptor = RequestHandlerProto.getDescriptor().getMessageTypes().get(14);
        internal_static_liveaction_analytics_api_request_handler_v2_DataRequestFilterParameters_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_DataRequestFilterParameters_descriptor, new String[] { "EntityFilter", "DirectionFilter", "FilterExpression" });
        internal_static_liveaction_analytics_api_request_handler_v2_EntityFilter_descriptor = RequestHandlerProto.getDescriptor().getMessageTypes().get(15);
        internal_static_liveaction_analytics_api_request_handler_v2_EntityFilter_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_EntityFilter_descriptor, new String[] { "Collection", "DeviceFilters", "Value" });
        internal_static_liveaction_analytics_api_request_handler_v2_DeviceFilters_descriptor = RequestHandlerProto.getDescriptor().getMessageTypes().get(16);
        internal_static_liveaction_analytics_api_request_handler_v2_DeviceFilters_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_DeviceFilters_descriptor, new String[] { "Filters" });
        internal_static_liveaction_analytics_api_request_handler_v2_DeviceFilter_descriptor = RequestHandlerProto.getDescriptor().getMessageTypes().get(17);
        internal_static_liveaction_analytics_api_request_handler_v2_DeviceFilter_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_DeviceFilter_descriptor, new String[] { "DeviceSerial", "Collection", "DeviceInterfaces", "Interfaces" });
        internal_static_liveaction_analytics_api_request_handler_v2_DeviceInterfaces_descriptor = RequestHandlerProto.getDescriptor().getMessageTypes().get(18);
        internal_static_liveaction_analytics_api_request_handler_v2_DeviceInterfaces_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_DeviceInterfaces_descriptor, new String[] { "InterfaceIndexes" });
        internal_static_liveaction_analytics_api_request_handler_v2_DirectionFilter_descriptor = RequestHandlerProto.getDescriptor().getMessageTypes().get(19);
        internal_static_liveaction_analytics_api_request_handler_v2_DirectionFilter_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_DirectionFilter_descriptor, new String[] { "Direction" });
        internal_static_liveaction_analytics_api_request_handler_v2_OrderBy_descriptor = RequestHandlerProto.getDescriptor().getMessageTypes().get(20);
        internal_static_liveaction_analytics_api_request_handler_v2_OrderBy_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_OrderBy_descriptor, new String[] { "Terms" });
        internal_static_liveaction_analytics_api_request_handler_v2_OrderTerm_descriptor = RequestHandlerProto.getDescriptor().getMessageTypes().get(21);
        internal_static_liveaction_analytics_api_request_handler_v2_OrderTerm_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(RequestHandlerProto.internal_static_liveaction_analytics_api_request_handler_v2_OrderTerm_descriptor, new String[] { "Field", "Sort" });
        AnyProto.getDescriptor();
        TimestampProto.getDescriptor();
        EmptyProto.getDescriptor();
        FilterExpressionProto.getDescriptor();
        TableProto.getDescriptor();
    }
}
