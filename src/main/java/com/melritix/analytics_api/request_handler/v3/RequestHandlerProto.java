/*
 * Builds and holds a protobuf schema description: one file descriptor, plus a descriptor and a
 * field accessor table for 22 message types. The static initializer parses a serialized descriptor
 * string against the descriptors of five dependency files. It then looks up each message type by a
 * fixed position, 0 through 21, and pairs it with a list of camel-case field names used for
 * reflective access. This runs once, during class initialization, so the first call to
 * getDescriptor or first read of any package-level field triggers the whole build.
 */
package com.melritix.analytics_api.request_handler.v3;

/**
 * Static holder for the schema; the private constructor blocks instances, so every member is
 * reached through the class itself.
 */
public final class RequestHandlerProto {
  private RequestHandlerProto() {}

  /**
   * The body is empty, so passing any lite registry leaves it unchanged; callers can still invoke
   * it uniformly alongside other schema holders.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Accepts the full registry type and forwards it, so both registry kinds end up with the same
   * (empty) set of registrations.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast is what selects the lite overload; without it, overload resolution would pick this
    // same method again, since ExtensionRegistry is the more specific type, and the call would
    // recurse until the stack overflows.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }

  /**
   * Descriptor of the message at position 0, filled in by the static block; package-private so
   * code in this package can reach it without a lookup by name.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v3_CreateReportTaskRequest_descriptor;
  /**
   * Pairs the position-0 descriptor with its seven field names; like every table here, it is built
   * with names only, and the library binds the accessor methods later when the message and builder
   * classes are supplied.
   */
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v3_CreateReportTaskRequest_fieldAccessorTable;
  /**
   * Position 1; its accessor table is built from an empty name array, so this message exposes no
   * fields through reflection.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v3_ListReportTasksRequest_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v3_ListReportTasksRequest_fieldAccessorTable;
  /**
   * Position 2; a single field name, ReportTasks.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v3_ListReportTasksResponse_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v3_ListReportTasksResponse_fieldAccessorTable;
  /**
   * Positions 3, 4, 5 and 8 each carry one field, Name, so their tables differ only in the
   * descriptor they wrap.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v3_GetReportTaskRequest_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v3_GetReportTaskRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v3_CancelReportTaskRequest_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v3_CancelReportTaskRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v3_DeleteReportTaskRequest_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v3_DeleteReportTaskRequest_fieldAccessorTable;
  /**
   * Position 6, with two field names, IncludeExistingTasks and PageSize.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v3_WatchReportTasksRequest_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v3_WatchReportTasksRequest_fieldAccessorTable;
  /**
   * Position 7, with three field names: ExistingTasks, HasMoreExistingTasks and ReportTasks.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v3_WatchReportTasksResponse_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v3_WatchReportTasksResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v3_GetReportResultMetadataRequest_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v3_GetReportResultMetadataRequest_fieldAccessorTable;
  /**
   * Position 9, with Name and Tables; Tables refers to the message at position 12.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v3_ReportResultMetadataResponse_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v3_ReportResultMetadataResponse_fieldAccessorTable;
  /**
   * Position 10, with Parent, PageSize and PageToken, in that order.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v3_ListReportRowsRequest_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v3_ListReportRowsRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v3_ListReportRowsResponse_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v3_ListReportRowsResponse_fieldAccessorTable;
  /**
   * Position 12, holding Id, Type and Columns.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v3_TableMetadata_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v3_TableMetadata_fieldAccessorTable;
  /**
   * Position 13, whose last field, CreateReportTaskRequest, refers back to the message at position
   * 0.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v3_ReportTask_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v3_ReportTask_fieldAccessorTable;
  /**
   * Position 14, grouping EntityFilter, DirectionFilter and FilterExpression, which refer to
   * positions 15 and 19 and to a type from a dependency file.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v3_DataRequestFilterParameters_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v3_DataRequestFilterParameters_fieldAccessorTable;
  /**
   * Position 15; its name array has three entries, the last of which is read as a oneof name
   * rather than a field.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v3_EntityFilter_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v3_EntityFilter_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v3_DeviceFilters_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v3_DeviceFilters_fieldAccessorTable;
  /**
   * Position 17; four names, the last again read as a oneof name.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v3_DeviceFilter_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v3_DeviceFilter_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v3_DeviceInterfaces_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v3_DeviceInterfaces_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v3_DirectionFilter_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v3_DirectionFilter_fieldAccessorTable;
  /**
   * Positions 20 and 21; OrderBy holds Terms, and each term holds Field and Sort.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v3_OrderBy_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v3_OrderBy_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v3_OrderTerm_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v3_OrderTerm_fieldAccessorTable;

  /**
   * Returns the descriptor built in the static block; because class initialization finishes before
   * any outside call returns, callers outside this class see it fully set.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Assigned exactly once, in the static block, and reachable from outside only through
   * getDescriptor.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized file descriptor of request_handler_v3.proto
    String[] descriptorData = {
      "\n1liveaction/analytics_api/request_handl" +
      "er_v3.proto\022+liveaction.analytics_api.re" +
      "quest_handler.v3\032\031google/protobuf/any.pr" +
      "oto\032\037google/protobuf/timestamp.proto\032\033go" +
      "ogle/protobuf/empty.proto\032.liveaction/pr" +
      "otobuf/filter_expression_v2.proto\032\"livea" +
      "ction/protobuf/table_v1.proto\"\307\003\n\027Create" +
      "ReportTaskRequest\022A\n\002id\030\001 \001(\01625.liveacti" +
      "on.analytics_api.request_handler.v3.Repor" +
      "tId\022V\n\020aggregation_type\030\002 \001(\0162<.liveacti" +
      "on.analytics_api.request_handler.v3.Aggre" +
      "gationType\022F\n\border_by\030\003 \001(\01324.liveaction" +
      ".analytics_api.request_handler.v3.OrderBy" +
      "\022\\\n\nparameters\030\004 \001(\0132H.liveaction.analyt" +
      "ics_api.request_handler.v3.DataRequestFil" +
      "terParameters\022.\n\nstart_time\030\005 \001(\0132\032.goog" +
      "le.protobuf.Timestamp\022,\n\010end_time\030\006 \001(\0132" +
      "\032.google.protobuf.Timestamp\022\r\n\005limit\030\007 \001" +
      "(\005\"\030\n\026ListReportTasksRequest\"h\n\027ListRepo" +
      "rtTasksResponse\022M\n\014report_tasks\030\001 \003(\01327." +
      "liveaction.analytics_api.request_handler." +
      "v3.ReportTask\"$\n\024GetReportTaskRequest\022\014\n\004" +
      "name\030\001 \001(\t\"\'\n\027CancelReportTaskRequest\022\014\n" +
      "\004name\030\001 \001(\t\"\'\n\027DeleteReportTaskRequest\022\014" +
      "\n\004name\030\001 \001(\t\"L\n\027WatchReportTasksRequest\022" +
      "\036\n\026include_existing_tasks\030\001 \001(\b\022\021\n\tpage" +
      "_size\030\002 \001(\005\"\333\001\n\030WatchReportTasksResponse" +
      "\022O\n\016existing_tasks\030\001 \003(\01327.liveaction.ana" +
      "lytics_api.request_handler.v3.ReportTask\022" +
      "\037\n\027has_more_existing_tasks\030\002 \001(\b\022M\n\014repo" +
      "rt_tasks\030\003 \003(\01327.liveaction.analytics_ap" +
      "i.request_handler.v3.ReportTask\".\n\036GetRe" +
      "portResultMetadataRequest\022\014\n\004name\030\001 \001(\t\"x" +
      "\n\034ReportResultMetadataResponse\022\014\n\004name\030\001" +
      " \001(\t\022J\n\006tables\030\002 \003(\0132:.liveaction.analyt" +
      "ics_api.request_handler.v3.TableMetadata\"" +
      "N\n\025ListReportRowsRequest\022\016\n\006parent\030\001 \001(\t" +
      "\022\021\n\tpage_size\030\002 \001(\005\022\022\n\npage_token\030\003 \001(\t\"" +
      "b\n\026ListReportRowsResponse\022/\n\004rows\030\001 \003(\0132" +
      "!.liveaction.protobuf.table.v1.Row\022\027\n\017ne" +
      "xt_page_token\030\002 \001(\t\"\237\001\n\rTableMetadata\022\n\n" +
      "\002id\030\001 \001(\005\022K\n\004type\030\002 \001(\0162=.liveaction.ana" +
      "lytics_api.request_handler.v3.ReportResul" +
      "tType\0225\n\007columns\030\003 \003(\0132$.liveaction.prot" +
      "obuf.table.v1.Column\"\341\001\n\nReportTask\022\014\n\004n" +
      "ame\030\001 \001(\t\022\017\n\007task_id\030\002 \001(\t\022J\n\ntask_stat" +
      "e\030\003 \001(\01626.liveaction.analytics_api.reques" +
      "t_handler.v3.TaskState\022h\n\032create_report_" +
      "task_request\030\004 \001(\0132D.liveaction.analytic" +
      "s_api.request_handler.v3.CreateReportTask" +
      "Request\"\230\002\n\033DataRequestFilterParameters\022" +
      "P\n\rentity_filter\030\001 \001(\01329.liveaction.anal" +
      "ytics_api.request_handler.v3.EntityFilter" +
      "\022V\n\020direction_filter\030\002 \001(\0132<.liveaction." +
      "analytics_api.request_handler.v3.Directio" +
      "nFilter\022O\n\021filter_expression\030\003 \001(\01324.liv" +
      "eaction.protobuf.filter_expression.v2.Exp" +
      "ression\"\302\001\n\014EntityFilter\022S\n\ncollection\030\001" +
      " \001(\0162=.liveaction.analytics_api.request_h" +
      "andler.v3.EntityCollectionH\000\022T\n\016device_f" +
      "ilters\030\002 \001(\0132:.liveaction.analytics_api." +
      "request_handler.v3.DeviceFiltersH\000B\007\n\005va" +
      "lue\"[\n\rDeviceFilters\022J\n\007filters\030\001 \003(\01329." +
      "liveaction.analytics_api.request_handler." +
      "v3.DeviceFilter\"\355\001\n\014DeviceFilter\022\025\n\rdevi" +
      "ce_serial\030\001 \001(\t\022\\\n\ncollection\030\002 \001(\0162F.li" +
      "veaction.analytics_api.request_handler.v3" +
      ".DeviceInterfaceCollectionH\000\022Z\n\021device_i" +
      "nterfaces\030\003 \001(\0132=.liveaction.analytics_a" +
      "pi.request_handler.v3.DeviceInterfacesH\000" +
      "B\014\n\ninterfaces\"-\n\020DeviceInterfaces\022\031\n\021in" +
      "terface_indexes\030\001 \003(\005\"`\n\017DirectionFilter" +
      "\022M\n\tdirection\030\001 \001(\0162:.liveaction.analytic" +
      "s_api.request_handler.v3.FlowDirection\"P\n" +
      "\007OrderBy\022E\n\005terms\030\001 \003(\01326.liveaction.ana" +
      "lytics_api.request_handler.v3.OrderTerm\"" +
      "`\n\tOrderTerm\022\r\n\005field\030\001 \001(\t\022D\n\004sort\030\002 \001(" +
      "\01626.liveaction.analytics_api.request_han" +
      "dler.v3.SortOrder*@\n\tSortOrder\022\024\n\020SORT_U" +
      "NSPECIFIED\020\000\022\r\n\tASCENDING\020\001\022\016\n\nDESCENDI" +
      "NG\020\002*E\n\rFlowDirection\022\031\n\025DIRECTION_UNSPE" +
      "CIFIED\020\000\022\013\n\007INBOUND\020\001\022\014\n\010OUTBOUND\020\002*\\\n\031" +
      "DeviceInterfaceCollection\022+\n\'DEVICE_INTE" +
      "RFACE_COLLECTION_UNSPECIFIED\020\000\022\022\n\016ALL_I" +
      "NTERFACES\020\001*G\n\020EntityCollection\022!\n\035ENTIT" +
      "Y_COLLECTION_UNSPECIFIED\020\000\022\020\n\014ALL_ENTIT" +
      "IES\020\001*k\n\tTaskState\022\032\n\026TASK_STATE_UNSPEC" +
      "IFIED\020\000\022\014\n\010ENQUEUED\020\001\022\013\n\007RUNNING\020\002\022\014\n\010C" +
      "ANCELED\020\003\022\n\n\006FAILED\020\004\022\r\n\tCOMPLETED\020\005*\221\003" +
      "\n\010ReportId\022\031\n\025REPORT_ID_UNSPECIFIED\020\000\022\025\n" +
      "\021TOP_CONVERSATIONS\020\001\022\020\n\014TOP_ANALYSIS\020\002\022" +
      "\026\n\022ANALYTICS_BASELINE\020\003\022\020\n\014TOP_INSIGHTS" +
      "\020\004\022\020\n\014APPLICATIONS\020\005\022\026\n\022INSIGHTS_BY_DEVI" +
      "CE\020\006\022\033\n\027INSIGHTS_BY_APPLICATION\020\007\022\024\n\020TOP" +
      "_ANALYSIS_AVC\020\010\022\031\n\025TOP_ANALYSIS_MEDIANET" +
      "\020\t\022&\n\"INSIGHTS_BY_DEVICE_AND_APPLICATION" +
      "\020\n\022\033\n\027NETWORK_DELAY_ANOMALIES\020\013\022\034\n\030SNMP_" +
      "BANDWIDTH_ANOMALIES\020\014\022\010\n\004DSCP\020\r\022\023\n\017TOP_P" +
      "REDICTIONS\020\016\022\035\n\031SNMP_BANDWIDTH_PREDICTIO" +
      "N\020\017*^\n\017AggregationType\022 \n\034AGGREGATION_TY" +
      "PE_UNSPECIFIED\020\000\022\016\n\nTABLE_ONLY\020\001\022\031\n\025TIME" +
      "_SERIES_AND_TABLE\020\002*\211\001\n\020ReportResultType" +
      "\022\017\n\013UNSPECIFIED\020\000\022\t\n\005TABLE\020\001\022\017\n\013TIME_SER" +
      "IES\020\002\022\024\n\020THRESHOLD_SERIES\020\003\022\022\n\016ANOMALY_S" +
      "ERIES\020\004\022\020\n\014TREND_SERIES\020\005\022\014\n\010METADATA\020\0062" +
      "\304\t\n\016RequestHandler\022\223\001\n\020CreateReportTask\022" +
      "D.liveaction.analytics_api.request_handle" +
      "r.v3.CreateReportTaskRequest\0327.liveactio" +
      "n.analytics_api.request_handler.v3.Report" +
      "Task\"\000\022\236\001\n\017ListReportTasks\022C.liveaction." +
      "analytics_api.request_handler.v3.ListRepo" +
      "rtTasksRequest\032D.liveaction.analytics_ap" +
      "i.request_handler.v3.ListReportTasksRespo" +
      "nse\"\000\022\215\001\n\rGetReportTask\022A.liveaction.anal" +
      "ytics_api.request_handler.v3.GetReportTas" +
      "kRequest\0327.liveaction.analytics_api.reque" +
      "st_handler.v3.ReportTask\"\000\022r\n\020CancelRepo" +
      "rtTask\022D.liveaction.analytics_api.request" +
      "_handler.v3.CancelReportTaskRequest\032\026.goo" +
      "gle.protobuf.Empty\"\000\022r\n\020DeleteReportTask" +
      "\022D.liveaction.analytics_api.request_handl" +
      "er.v3.DeleteReportTaskRequest\032\026.google.p" +
      "rotobuf.Empty\"\000\022\243\001\n\020WatchReportTasks\022D.l" +
      "iveaction.analytics_api.request_handler.v" +
      "3.WatchReportTasksRequest\032E.liveaction.an" +
      "alytics_api.request_handler.v3.WatchRepor" +
      "tTasksResponse\"\0000\001\022\263\001\n\027GetReportResultM" +
      "etadata\022K.liveaction.analytics_api.reques" +
      "t_handler.v3.GetReportResultMetadataReque" +
      "st\032I.liveaction.analytics_api.request_han" +
      "dler.v3.ReportResultMetadataResponse\"\000\022\246" +
      "\001\n\031ListReportResultTableRows\022B.liveaction" +
      ".analytics_api.request_handler.v3.ListRep" +
      "ortRowsRequest\032C.liveaction.analytics_ap" +
      "i.request_handler.v3.ListReportRowsRespon" +
      "se\"\000BF\n-com.melritix.analytics_api.req" +
      "uest_handler.v3B\023RequestHandlerProtoP\001b\006p" +
      "roto3"
    };
    // Parses the joined descriptor string and resolves its type references against the five
    // dependency descriptors in this array; the dependencies must be listed in the order the
    // serialized data expects, and a mismatch makes the build throw, failing initialization of
    // this class.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.AnyProto.getDescriptor(),
          com.google.protobuf.TimestampProto.getDescriptor(),
          com.google.protobuf.EmptyProto.getDescriptor(),
          com.melritix.protobuf.filter_expression.v2.FilterExpressionProto.getDescriptor(),
          com.melritix.protobuf.table.v1.TableProto.getDescriptor(),
        });
    // Must run after the assignment above, since getDescriptor would still return null before it;
    // getMessageTypes lists messages in declaration order, so position 0 is the first message
    // declared, and inserting a message earlier in the schema would shift every index below.
    internal_static_liveaction_analytics_api_request_handler_v3_CreateReportTaskRequest_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The name array must follow the field declaration order: entry i backs field i, so swapping
    // two names would attach each getter to the other field.
    internal_static_liveaction_analytics_api_request_handler_v3_CreateReportTaskRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v3_CreateReportTaskRequest_descriptor,
        new String[] { "Id", "AggregationType", "OrderBy", "Parameters", "StartTime", "EndTime", "Limit", });
    internal_static_liveaction_analytics_api_request_handler_v3_ListReportTasksRequest_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // An empty name array matches a message with no fields; adding a field to the schema without
    // adding a name here would leave the table short.
    internal_static_liveaction_analytics_api_request_handler_v3_ListReportTasksRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v3_ListReportTasksRequest_descriptor,
        new String[] { });
    internal_static_liveaction_analytics_api_request_handler_v3_ListReportTasksResponse_descriptor =
      getDescriptor().getMessageTypes().get(2);
    // One name for one repeated field; reflective access to a repeated field goes through
    // list-style accessors derived from this name.
    internal_static_liveaction_analytics_api_request_handler_v3_ListReportTasksResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v3_ListReportTasksResponse_descriptor,
        new String[] { "ReportTasks", });
    internal_static_liveaction_analytics_api_request_handler_v3_GetReportTaskRequest_descriptor =
      getDescriptor().getMessageTypes().get(3);
    // Positions 3, 4 and 5 share the single name Name; each still needs its own table because each
    // wraps a different descriptor.
    internal_static_liveaction_analytics_api_request_handler_v3_GetReportTaskRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v3_GetReportTaskRequest_descriptor,
        new String[] { "Name", });
    internal_static_liveaction_analytics_api_request_handler_v3_CancelReportTaskRequest_descriptor =
      getDescriptor().getMessageTypes().get(4);
    internal_static_liveaction_analytics_api_request_handler_v3_CancelReportTaskRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v3_CancelReportTaskRequest_descriptor,
        new String[] { "Name", });
    internal_static_liveaction_analytics_api_request_handler_v3_DeleteReportTaskRequest_descriptor =
      getDescriptor().getMessageTypes().get(5);
    internal_static_liveaction_analytics_api_request_handler_v3_DeleteReportTaskRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v3_DeleteReportTaskRequest_descriptor,
        new String[] { "Name", });
    internal_static_liveaction_analytics_api_request_handler_v3_WatchReportTasksRequest_descriptor =
      getDescriptor().getMessageTypes().get(6);
    // Two names, so field 0 maps to IncludeExistingTasks and field 1 to PageSize.
    internal_static_liveaction_analytics_api_request_handler_v3_WatchReportTasksRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v3_WatchReportTasksRequest_descriptor,
        new String[] { "IncludeExistingTasks", "PageSize", });
    internal_static_liveaction_analytics_api_request_handler_v3_WatchReportTasksResponse_descriptor =
      getDescriptor().getMessageTypes().get(7);
    // Three names in field order; swapping ExistingTasks and ReportTasks would silently exchange
    // two lists of the same type.
    internal_static_liveaction_analytics_api_request_handler_v3_WatchReportTasksResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v3_WatchReportTasksResponse_descriptor,
        new String[] { "ExistingTasks", "HasMoreExistingTasks", "ReportTasks", });
    internal_static_liveaction_analytics_api_request_handler_v3_GetReportResultMetadataRequest_descriptor =
      getDescriptor().getMessageTypes().get(8);
    internal_static_liveaction_analytics_api_request_handler_v3_GetReportResultMetadataRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v3_GetReportResultMetadataRequest_descriptor,
        new String[] { "Name", });
    internal_static_liveaction_analytics_api_request_handler_v3_ReportResultMetadataResponse_descriptor =
      getDescriptor().getMessageTypes().get(9);
    // Name comes first and Tables second, matching the field order of position 9.
    internal_static_liveaction_analytics_api_request_handler_v3_ReportResultMetadataResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v3_ReportResultMetadataResponse_descriptor,
        new String[] { "Name", "Tables", });
    internal_static_liveaction_analytics_api_request_handler_v3_ListReportRowsRequest_descriptor =
      getDescriptor().getMessageTypes().get(10);
    // Three names for position 10; PageSize sits between Parent and PageToken, so reordering them
    // would mix the integer and string accessors.
    internal_static_liveaction_analytics_api_request_handler_v3_ListReportRowsRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v3_ListReportRowsRequest_descriptor,
        new String[] { "Parent", "PageSize", "PageToken", });
    internal_static_liveaction_analytics_api_request_handler_v3_ListReportRowsResponse_descriptor =
      getDescriptor().getMessageTypes().get(11);
    // Rows and NextPageToken for position 11, in field order.
    internal_static_liveaction_analytics_api_request_handler_v3_ListReportRowsResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v3_ListReportRowsResponse_descriptor,
        new String[] { "Rows", "NextPageToken", });
    internal_static_liveaction_analytics_api_request_handler_v3_TableMetadata_descriptor =
      getDescriptor().getMessageTypes().get(12);
    // Id, Type and Columns for position 12, in field order.
    internal_static_liveaction_analytics_api_request_handler_v3_TableMetadata_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v3_TableMetadata_descriptor,
        new String[] { "Id", "Type", "Columns", });
    internal_static_liveaction_analytics_api_request_handler_v3_ReportTask_descriptor =
      getDescriptor().getMessageTypes().get(13);
    // Four names; the last entry links a task to the request at position 0.
    internal_static_liveaction_analytics_api_request_handler_v3_ReportTask_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v3_ReportTask_descriptor,
        new String[] { "Name", "TaskId", "TaskState", "CreateReportTaskRequest", });
    internal_static_liveaction_analytics_api_request_handler_v3_DataRequestFilterParameters_descriptor =
      getDescriptor().getMessageTypes().get(14);
    // Three names, one per field, with no oneof entry.
    internal_static_liveaction_analytics_api_request_handler_v3_DataRequestFilterParameters_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v3_DataRequestFilterParameters_descriptor,
        new String[] { "EntityFilter", "DirectionFilter", "FilterExpression", });
    internal_static_liveaction_analytics_api_request_handler_v3_EntityFilter_descriptor =
      getDescriptor().getMessageTypes().get(15);
    // Three names for two fields: the library reads names past the field count as oneof names, so
    // Collection and DeviceFilters are fields 0 and 1 and Value names the oneof that follows them.
    internal_static_liveaction_analytics_api_request_handler_v3_EntityFilter_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v3_EntityFilter_descriptor,
        new String[] { "Collection", "DeviceFilters", "Value", });
    internal_static_liveaction_analytics_api_request_handler_v3_DeviceFilters_descriptor =
      getDescriptor().getMessageTypes().get(16);
    // A single repeated field, Filters.
    internal_static_liveaction_analytics_api_request_handler_v3_DeviceFilters_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v3_DeviceFilters_descriptor,
        new String[] { "Filters", });
    internal_static_liveaction_analytics_api_request_handler_v3_DeviceFilter_descriptor =
      getDescriptor().getMessageTypes().get(17);
    // Four names for three fields: DeviceSerial, Collection and DeviceInterfaces are fields 0 to
    // 2, and Interfaces, past the field count, names a oneof.
    internal_static_liveaction_analytics_api_request_handler_v3_DeviceFilter_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v3_DeviceFilter_descriptor,
        new String[] { "DeviceSerial", "Collection", "DeviceInterfaces", "Interfaces", });
    internal_static_liveaction_analytics_api_request_handler_v3_DeviceInterfaces_descriptor =
      getDescriptor().getMessageTypes().get(18);
    // A single repeated field, InterfaceIndexes.
    internal_static_liveaction_analytics_api_request_handler_v3_DeviceInterfaces_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v3_DeviceInterfaces_descriptor,
        new String[] { "InterfaceIndexes", });
    internal_static_liveaction_analytics_api_request_handler_v3_DirectionFilter_descriptor =
      getDescriptor().getMessageTypes().get(19);
    // A single field, Direction.
    internal_static_liveaction_analytics_api_request_handler_v3_DirectionFilter_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v3_DirectionFilter_descriptor,
        new String[] { "Direction", });
    internal_static_liveaction_analytics_api_request_handler_v3_OrderBy_descriptor =
      getDescriptor().getMessageTypes().get(20);
    // A single repeated field, Terms, for position 20.
    internal_static_liveaction_analytics_api_request_handler_v3_OrderBy_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v3_OrderBy_descriptor,
        new String[] { "Terms", });
    internal_static_liveaction_analytics_api_request_handler_v3_OrderTerm_descriptor =
      getDescriptor().getMessageTypes().get(21);
    // Field then Sort for position 21, the last message looked up; any message added after it
    // would take position 22.
    internal_static_liveaction_analytics_api_request_handler_v3_OrderTerm_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v3_OrderTerm_descriptor,
        new String[] { "Field", "Sort", });
    // Each of these calls discards its result; they only touch the dependency descriptors already
    // passed to the build above, which ensures each dependency class is initialized.
    com.google.protobuf.AnyProto.getDescriptor();
    com.google.protobuf.TimestampProto.getDescriptor();
    com.google.protobuf.EmptyProto.getDescriptor();
    com.melritix.protobuf.filter_expression.v2.FilterExpressionProto.getDescriptor();
    com.melritix.protobuf.table.v1.TableProto.getDescriptor();
  }
}
