/*
 * Builds the protobuf file descriptor for a set of messages once, when the class is first loaded,
 * and keeps a descriptor and a field accessor table for each of its 22 top-level messages. The
 * static block first parses an embedded serialized descriptor against five dependency file
 * descriptors. It then fetches each message descriptor by its position in the file's message list
 * and pairs it with an array of camel-case names, which the table binds to accessors by position.
 * The results sit in package-private static fields for code in this package, and getDescriptor
 * exposes the file descriptor to all other callers. Both registration methods end in the same
 * empty body, so they add nothing to a registry.
 */
package com.melritix.analytics_api.request_handler.v1;

public final class RequestHandlerProto {
  /**
   * Private and empty, so the class cannot be instantiated. All of its state is static and lives
   * in the fields that the static block below fills.
   */
  private RequestHandlerProto() {}
  /**
   * The body is empty, so the given registry is left unchanged. Because nothing is dereferenced,
   * even a null registry returns without error.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * ExtensionRegistry is a subtype of ExtensionRegistryLite, so this overload casts and forwards
   * to the lite version. Both entry points therefore have the same effect, which, given the empty
   * lite body, is none.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Filled from position 0 of the file's message list. Like every descriptor and table field here,
   * it is static final and must be assigned exactly once in the static block, so a field declared
   * here without a matching assignment there fails to compile.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v1_CreateReportTaskRequest_descriptor;
  /**
   * Binds each field of the position 0 message to its accessor methods by name. It is built from
   * the descriptor above and the name list given in the static block, so it cannot exist before
   * that descriptor is set.
   */
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v1_CreateReportTaskRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v1_ListReportTasksRequest_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v1_ListReportTasksRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v1_ListReportTasksResponse_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v1_ListReportTasksResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v1_GetReportTaskRequest_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v1_GetReportTaskRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v1_CancelReportTaskRequest_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v1_CancelReportTaskRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v1_DeleteReportTaskRequest_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v1_DeleteReportTaskRequest_fieldAccessorTable;
  /**
   * Filled from position 6 of the message list. The declaration order of these pairs follows the
   * get(n) indices used in the static block, so each pair's index can be checked against its
   * neighbours.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v1_WatchReportTasksRequest_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v1_WatchReportTasksRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v1_WatchReportTasksResponse_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v1_WatchReportTasksResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v1_GetReportResultMetadataRequest_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v1_GetReportResultMetadataRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v1_ReportResultMetadataResponse_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v1_ReportResultMetadataResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v1_ListReportRowsRequest_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v1_ListReportRowsRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v1_ListReportRowsResponse_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v1_ListReportRowsResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v1_TableMetadata_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v1_TableMetadata_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v1_ReportTask_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v1_ReportTask_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v1_DataRequestFilterParameters_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v1_DataRequestFilterParameters_fieldAccessorTable;
  /**
   * Filled from position 15. Its accessor table uses more names than a plain field list, as
   * described where that table is built.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v1_EntityFilter_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v1_EntityFilter_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v1_DeviceFilters_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v1_DeviceFilters_fieldAccessorTable;
  /**
   * Filled from position 17. Its table follows the same field-then-oneof layout as the one at
   * position 15.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v1_DeviceFilter_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v1_DeviceFilter_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v1_DeviceInterfaces_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v1_DeviceInterfaces_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v1_DirectionFilter_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v1_DirectionFilter_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v1_OrderBy_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v1_OrderBy_fieldAccessorTable;
  /**
   * The last pair, filled from position 21. No field here holds a nested message type, only
   * top-level ones.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_request_handler_v1_OrderTerm_descriptor;
  static final
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_request_handler_v1_OrderTerm_fieldAccessorTable;

  /**
   * Returns the file descriptor set in the static block. The JVM finishes that block before any
   * call from outside the class proceeds, so outside callers always get the built descriptor. The
   * block itself calls this method only after the build call has assigned it.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Not final, but assigned exactly once, at the build call below. Every getDescriptor() lookup in
   * the block must come after that assignment; otherwise getMessageTypes() would be called on
   * null, the NullPointerException would abort class initialization, and the class would be
   * unusable.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // Serialized form of the file descriptor, held as escaped string pieces. The runtime joins the
    // elements and reads each char as one byte, so every escape sequence must stay exactly as
    // written. Changing any character changes the encoded bytes and makes parsing or linking fail
    // when the class loads.
    java.lang.String[] descriptorData = {
      "\n1liveaction/analytics_api/request_handle" +
      "r_v1.proto\022+liveaction.analytics_api.req" +
      "uest_handler.v1\032\031google/protobuf/any.pro" +
      "to\032\037google/protobuf/timestamp.proto\032\033goo" +
      "gle/protobuf/empty.proto\032.liveaction/pro" +
      "tobuf/filter_expression_v1.proto\032\"liveac" +
      "tion/protobuf/table_v1.proto\"\307\003\n\027CreateRe" +
      "portTaskRequest\022A\n\002id\030\001 \001(\01625.liveaction" +
      ".analytics_api.request_handler.v1.Report" +
      "Id\022V\n\020aggregation_type\030\002 \001(\0162<.liveactio" +
      "n.analytics_api.request_handler.v1.Aggreg" +
      "ationType\022F\n\border_by\030\003 \001(\01324.liveaction" +
      ".analytics_api.request_handler.v1.OrderBy" +
      "\022\\\n\nparameters\030\004 \001(\0132H.liveaction.analyt" +
      "ics_api.request_handler.v1.DataRequestFil" +
      "terParameters\022.\n\nstart_time\030\005 \001(\0132\032.googl" +
      "e.protobuf.Timestamp\022,\n\010end_time\030\006 \001(\0132\032." +
      "google.protobuf.Timestamp\022\r\n\005limit\030\007 \001(\005" +
      "\"\030\n\026ListReportTasksRequest\"h\n\027ListReport" +
      "TasksResponse\022M\n\014report_tasks\030\001 \003(\01327.liv" +
      "eaction.analytics_api.request_handler.v1." +
      "ReportTask\"$\n\024GetReportTaskRequest\022\014\n\004na" +
      "me\030\001 \001(\t\"\'\n\027CancelReportTaskRequest\022\014\n\004n" +
      "ame\030\001 \001(\t\"\'\n\027DeleteReportTaskRequest\022\014\n\004" +
      "name\030\001 \001(\t\"L\n\027WatchReportTasksRequest\022\036\n" +
      "\026include_existing_tasks\030\001 \001(\010\022\021\n\tpage_s" +
      "ize\030\002 \001(\005\"\333\001\n\030WatchReportTasksResponse\022O" +
      "\n\016existing_tasks\030\001 \003(\01327.liveaction.anal" +
      "ytics_api.request_handler.v1.ReportTask\022\037" +
      "\n\027has_more_existing_tasks\030\002 \001(\010\022M\n\014repor" +
      "t_tasks\030\003 \003(\01327.liveaction.analytics_api" +
      ".request_handler.v1.ReportTask\".\n\036GetRep" +
      "ortResultMetadataRequest\022\014\n\004name\030\001 \001(\t\"x" +
      "\n\034ReportResultMetadataResponse\022\014\n\004name\030\001" +
      " \001(\t\022J\n\006tables\030\002 \003(\0132:.liveaction.analyt" +
      "ics_api.request_handler.v1.TableMetadata" +
      "\"N\n\025ListReportRowsRequest\022\016\n\006parent\030\001 \001(" +
      "\t\022\021\n\tpage_size\030\002 \001(\005\022\022\n\npage_token\030\003 \001(\t" +
      "\"b\n\026ListReportRowsResponse\022/\n\004rows\030\001 \003(\013" +
      "2!.liveaction.protobuf.table.v1.Row\022\027\n\017n" +
      "ext_page_token\030\002 \001(\t\"\237\001\n\rTableMetadata\022\n\n" +
      "\002id\030\001 \001(\005\022K\n\004type\030\002 \001(\0162=.liveaction.ana" +
      "lytics_api.request_handler.v1.ReportResul" +
      "tType\0225\n\007columns\030\003 \003(\0132$.liveaction.prot" +
      "obuf.table.v1.Column\"\341\001\n\nReportTask\022\014\n\004n" +
      "ame\030\001 \001(\t\022\017\n\007task_id\030\002 \001(\t\022J\n\ntask_state" +
      "\030\003 \001(\01626.liveaction.analytics_api.reques" +
      "t_handler.v1.TaskState\022h\n\032create_report_t" +
      "ask_request\030\004 \001(\0132D.liveaction.analytics" +
      "_api.request_handler.v1.CreateReportTask" +
      "Request\"\230\002\n\033DataRequestFilterParameters\022" +
      "P\n\rentity_filter\030\001 \001(\01329.liveaction.anal" +
      "ytics_api.request_handler.v1.EntityFilter" +
      "\022V\n\020direction_filter\030\002 \001(\0132<.liveaction." +
      "analytics_api.request_handler.v1.Directio" +
      "nFilter\022O\n\021filter_expression\030\003 \001(\01324.live" +
      "action.protobuf.filter_expression.v1.Expr" +
      "ession\"\302\001\n\014EntityFilter\022S\n\ncollection\030\001 " +
      "\001(\0162=.liveaction.analytics_api.request_h" +
      "andler.v1.EntityCollectionH\000\022T\n\016device_f" +
      "ilters\030\002 \001(\0132:.liveaction.analytics_api." +
      "request_handler.v1.DeviceFiltersH\000B\007\n\005va" +
      "lue\"[\n\rDeviceFilters\022J\n\007filters\030\001 \003(\01329.l" +
      "iveaction.analytics_api.request_handler.v" +
      "1.DeviceFilter\"\355\001\n\014DeviceFilter\022\025\n\rdevic" +
      "e_serial\030\001 \001(\t\022\\\n\ncollection\030\002 \001(\0162F.live" +
      "action.analytics_api.request_handler.v1.D" +
      "eviceInterfaceCollectionH\000\022Z\n\021device_int" +
      "erfaces\030\003 \001(\0132=.liveaction.analytics_api" +
      ".request_handler.v1.DeviceInterfacesH\000B\014\n" +
      "\ninterfaces\"-\n\020DeviceInterfaces\022\031\n\021inter" +
      "face_indexes\030\001 \003(\005\"`\n\017DirectionFilter\022M\n" +
      "\tdirection\030\001 \001(\0162:.liveaction.analytics_a" +
      "pi.request_handler.v1.FlowDirection\"P\n\007Or" +
      "derBy\022E\n\005terms\030\001 \003(\01326.liveaction.analyt" +
      "ics_api.request_handler.v1.OrderTerm\"`\n\t" +
      "OrderTerm\022\r\n\005field\030\001 \001(\t\022D\n\004sort\030\002 \001(\0162" +
      "6.liveaction.analytics_api.request_handle" +
      "r.v1.SortOrder*@\n\tSortOrder\022\024\n\020SORT_UNSP" +
      "ECIFIED\020\000\022\r\n\tASCENDING\020\001\022\016\n\nDESCENDING\020" +
      "\002*E\n\rFlowDirection\022\031\n\025DIRECTION_UNSPECIF" +
      "IED\020\000\022\013\n\007INBOUND\020\001\022\014\n\010OUTBOUND\020\002*\\\n\031Dev" +
      "iceInterfaceCollection\022+\n\'DEVICE_INTERFA" +
      "CE_COLLECTION_UNSPECIFIED\020\000\022\022\n\016ALL_INTE" +
      "RFACES\020\001*G\n\020EntityCollection\022!\n\035ENTITY_C" +
      "OLLECTION_UNSPECIFIED\020\000\022\020\n\014ALL_ENTITIES" +
      "\020\001*k\n\tTaskState\022\032\n\026TASK_STATE_UNSPECIFIE" +
      "D\020\000\022\014\n\010ENQUEUED\020\001\022\013\n\007RUNNING\020\002\022\014\n\010CANCEL" +
      "ED\020\003\022\n\n\006FAILED\020\004\022\r\n\tCOMPLETED\020\005*\226\001\n\010Rep" +
      "ortId\022\031\n\025REPORT_ID_UNSPECIFIED\020\000\022\025\n\021TOP_" +
      "CONVERSATIONS\020\001\022\020\n\014TOP_ANALYSIS\020\002\022\026\n\022ANA" +
      "LYTICS_BASELINE\020\003\022\034\n\030TOP_APPLICATION_INS" +
      "IGHTS\020\004\022\020\n\014APPLICATIONS\020\005*^\n\017Aggregation" +
      "Type\022 \n\034AGGREGATION_TYPE_UNSPECIFIED\020\000\022\016" +
      "\n\nTABLE_ONLY\020\001\022\031\n\025TIME_SERIES_AND_TABLE\020" +
      "\002*i\n\020ReportResultType\022\017\n\013UNSPECIFIED\020\000\022\t" +
      "\n\005TABLE\020\001\022\017\n\013TIME_SERIES\020\002\022\024\n\020THRESHOLD" +
      "_SERIES\020\003\022\022\n\016ANOMALY_SERIES\020\0042\304\t\n\016Reques" +
      "tHandler\022\223\001\n\020CreateReportTask\022D.liveactio" +
      "n.analytics_api.request_handler.v1.Create" +
      "ReportTaskRequest\0327.liveaction.analytics_" +
      "api.request_handler.v1.ReportTask\"\000\022\236\001\n\017L" +
      "istReportTasks\022C.liveaction.analytics_ap" +
      "i.request_handler.v1.ListReportTasksRequ" +
      "est\032D.liveaction.analytics_api.request_h" +
      "andler.v1.ListReportTasksResponse\"\000\022\215\001\n\rG" +
      "etReportTask\022A.liveaction.analytics_api." +
      "request_handler.v1.GetReportTaskRequest\0327" +
      ".liveaction.analytics_api.request_handler" +
      ".v1.ReportTask\"\000\022r\n\020CancelReportTask\022D.l" +
      "iveaction.analytics_api.request_handler.v" +
      "1.CancelReportTaskRequest\032\026.google.protob" +
      "uf.Empty\"\000\022r\n\020DeleteReportTask\022D.liveacti" +
      "on.analytics_api.request_handler.v1.Delet" +
      "eReportTaskRequest\032\026.google.protobuf.Emp" +
      "ty\"\000\022\243\001\n\020WatchReportTasks\022D.liveaction.a" +
      "nalytics_api.request_handler.v1.WatchRepo" +
      "rtTasksRequest\032E.liveaction.analytics_api" +
      ".request_handler.v1.WatchReportTasksRespo" +
      "nse\"\0000\001\022\263\001\n\027GetReportResultMetadata\022K.li" +
      "veaction.analytics_api.request_handler.v1" +
      ".GetReportResultMetadataRequest\032I.liveact" +
      "ion.analytics_api.request_handler.v1.Repo" +
      "rtResultMetadataResponse\"\000\022\246\001\n\031ListReport" +
      "ResultTableRows\022B.liveaction.analytics_ap" +
      "i.request_handler.v1.ListReportRowsReque" +
      "st\032C.liveaction.analytics_api.request_ha" +
      "ndler.v1.ListReportRowsResponse\"\000BH\n/com" +
      ".liveaction.analytics_api.request_handler" +
      ".v1B\023RequestHandlerProtoP\001b\006proto3"
    };
    // Parses the joined data and links its type references to the five dependency descriptors
    // passed in the array. Each file the data refers to must be present there for names such as
    // the timestamp type to resolve. If this call throws, the exception leaves the static
    // initializer as ExceptionInInitializerError, and every later use of the class fails with
    // NoClassDefFoundError.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.AnyProto.getDescriptor(),
          com.google.protobuf.TimestampProto.getDescriptor(),
          com.google.protobuf.EmptyProto.getDescriptor(),
          com.melritix.protobuf.filter_expression.v1.FilterExpressionProto.getDescriptor(),
          com.melritix.protobuf.table.v1.TableProto.getDescriptor(),
        });
    // getMessageTypes() lists only top-level messages, in the order they are declared in the
    // embedded data. Each index from 0 to 21 is therefore tied to that order, and inserting a
    // message anywhere in the data shifts every later index.
    internal_static_liveaction_analytics_api_request_handler_v1_CreateReportTaskRequest_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // Seven names, one per field in declaration order. The table later uses each name to find the
    // matching get and set accessors on the message class and its builder. A renamed field must be
    // renamed here too, or that lookup fails when accessors are first resolved.
    internal_static_liveaction_analytics_api_request_handler_v1_CreateReportTaskRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v1_CreateReportTaskRequest_descriptor,
        new java.lang.String[] { "Id", "AggregationType", "OrderBy", "Parameters", "StartTime", "EndTime", "Limit", });
    internal_static_liveaction_analytics_api_request_handler_v1_ListReportTasksRequest_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // An empty name array is valid and gives a table with no field accessors, matching a
    // descriptor that declares no fields. If a field were added to that descriptor, its name would
    // have to be added here.
    internal_static_liveaction_analytics_api_request_handler_v1_ListReportTasksRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v1_ListReportTasksRequest_descriptor,
        new java.lang.String[] { });
    internal_static_liveaction_analytics_api_request_handler_v1_ListReportTasksResponse_descriptor =
      getDescriptor().getMessageTypes().get(2);
    // Same two-step pattern as above: look up the descriptor by index, then wrap it in a table.
    // This one has a single name, so the message at position 2 is expected to declare exactly one
    // field.
    internal_static_liveaction_analytics_api_request_handler_v1_ListReportTasksResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v1_ListReportTasksResponse_descriptor,
        new java.lang.String[] { "ReportTasks", });
    internal_static_liveaction_analytics_api_request_handler_v1_GetReportTaskRequest_descriptor =
      getDescriptor().getMessageTypes().get(3);
    // Positions 3, 4 and 5 each get a table with the single name Name. Repeating a name across
    // messages is fine, because each table is bound only to its own descriptor and its own message
    // class.
    internal_static_liveaction_analytics_api_request_handler_v1_GetReportTaskRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v1_GetReportTaskRequest_descriptor,
        new java.lang.String[] { "Name", });
    internal_static_liveaction_analytics_api_request_handler_v1_CancelReportTaskRequest_descriptor =
      getDescriptor().getMessageTypes().get(4);
    internal_static_liveaction_analytics_api_request_handler_v1_CancelReportTaskRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v1_CancelReportTaskRequest_descriptor,
        new java.lang.String[] { "Name", });
    internal_static_liveaction_analytics_api_request_handler_v1_DeleteReportTaskRequest_descriptor =
      getDescriptor().getMessageTypes().get(5);
    internal_static_liveaction_analytics_api_request_handler_v1_DeleteReportTaskRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v1_DeleteReportTaskRequest_descriptor,
        new java.lang.String[] { "Name", });
    internal_static_liveaction_analytics_api_request_handler_v1_WatchReportTasksRequest_descriptor =
      getDescriptor().getMessageTypes().get(6);
    // Two names, paired with the descriptor's fields by position. Swapping them would bind each
    // accessor to the other field's getter and setter, so their order must match the field order
    // in the embedded data.
    internal_static_liveaction_analytics_api_request_handler_v1_WatchReportTasksRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v1_WatchReportTasksRequest_descriptor,
        new java.lang.String[] { "IncludeExistingTasks", "PageSize", });
    internal_static_liveaction_analytics_api_request_handler_v1_WatchReportTasksResponse_descriptor =
      getDescriptor().getMessageTypes().get(7);
    // Three names for position 7. The count here must equal the number of fields in that
    // descriptor, since entries are consumed one per field in order.
    internal_static_liveaction_analytics_api_request_handler_v1_WatchReportTasksResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v1_WatchReportTasksResponse_descriptor,
        new java.lang.String[] { "ExistingTasks", "HasMoreExistingTasks", "ReportTasks", });
    internal_static_liveaction_analytics_api_request_handler_v1_GetReportResultMetadataRequest_descriptor =
      getDescriptor().getMessageTypes().get(8);
    internal_static_liveaction_analytics_api_request_handler_v1_GetReportResultMetadataRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v1_GetReportResultMetadataRequest_descriptor,
        new java.lang.String[] { "Name", });
    internal_static_liveaction_analytics_api_request_handler_v1_ReportResultMetadataResponse_descriptor =
      getDescriptor().getMessageTypes().get(9);
    // Two names for position 9, in field order, following the same index-then-table pattern.
    internal_static_liveaction_analytics_api_request_handler_v1_ReportResultMetadataResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v1_ReportResultMetadataResponse_descriptor,
        new java.lang.String[] { "Name", "Tables", });
    internal_static_liveaction_analytics_api_request_handler_v1_ListReportRowsRequest_descriptor =
      getDescriptor().getMessageTypes().get(10);
    // Three names for position 10. A name with no matching accessor on the message class would
    // only show up once accessors are resolved, not here.
    internal_static_liveaction_analytics_api_request_handler_v1_ListReportRowsRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v1_ListReportRowsRequest_descriptor,
        new java.lang.String[] { "Parent", "PageSize", "PageToken", });
    internal_static_liveaction_analytics_api_request_handler_v1_ListReportRowsResponse_descriptor =
      getDescriptor().getMessageTypes().get(11);
    internal_static_liveaction_analytics_api_request_handler_v1_ListReportRowsResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v1_ListReportRowsResponse_descriptor,
        new java.lang.String[] { "Rows", "NextPageToken", });
    internal_static_liveaction_analytics_api_request_handler_v1_TableMetadata_descriptor =
      getDescriptor().getMessageTypes().get(12);
    internal_static_liveaction_analytics_api_request_handler_v1_TableMetadata_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v1_TableMetadata_descriptor,
        new java.lang.String[] { "Id", "Type", "Columns", });
    internal_static_liveaction_analytics_api_request_handler_v1_ReportTask_descriptor =
      getDescriptor().getMessageTypes().get(13);
    // Four names for position 13, one per field. A field added to that message in the embedded
    // data needs its name appended here, in its declaration position.
    internal_static_liveaction_analytics_api_request_handler_v1_ReportTask_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v1_ReportTask_descriptor,
        new java.lang.String[] { "Name", "TaskId", "TaskState", "CreateReportTaskRequest", });
    internal_static_liveaction_analytics_api_request_handler_v1_DataRequestFilterParameters_descriptor =
      getDescriptor().getMessageTypes().get(14);
    internal_static_liveaction_analytics_api_request_handler_v1_DataRequestFilterParameters_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v1_DataRequestFilterParameters_descriptor,
        new java.lang.String[] { "EntityFilter", "DirectionFilter", "FilterExpression", });
    internal_static_liveaction_analytics_api_request_handler_v1_EntityFilter_descriptor =
      getDescriptor().getMessageTypes().get(15);
    // The table pairs its leading entries with the descriptor's fields by position. Any entries
    // past the field count are taken as oneof names, in the order the oneofs are declared.
    // Appending or reordering here must therefore respect both orders; with three names, for
    // example, a descriptor with two fields leaves the third entry to name its first oneof.
    internal_static_liveaction_analytics_api_request_handler_v1_EntityFilter_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v1_EntityFilter_descriptor,
        new java.lang.String[] { "Collection", "DeviceFilters", "Value", });
    internal_static_liveaction_analytics_api_request_handler_v1_DeviceFilters_descriptor =
      getDescriptor().getMessageTypes().get(16);
    internal_static_liveaction_analytics_api_request_handler_v1_DeviceFilters_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v1_DeviceFilters_descriptor,
        new java.lang.String[] { "Filters", });
    internal_static_liveaction_analytics_api_request_handler_v1_DeviceFilter_descriptor =
      getDescriptor().getMessageTypes().get(17);
    // Same field-then-oneof layout as position 15. The number of leading entries must equal the
    // descriptor's field count, or the later names bind to the wrong member.
    internal_static_liveaction_analytics_api_request_handler_v1_DeviceFilter_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v1_DeviceFilter_descriptor,
        new java.lang.String[] { "DeviceSerial", "Collection", "DeviceInterfaces", "Interfaces", });
    internal_static_liveaction_analytics_api_request_handler_v1_DeviceInterfaces_descriptor =
      getDescriptor().getMessageTypes().get(18);
    // One name for position 18, so that descriptor is expected to declare a single field.
    internal_static_liveaction_analytics_api_request_handler_v1_DeviceInterfaces_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v1_DeviceInterfaces_descriptor,
        new java.lang.String[] { "InterfaceIndexes", });
    internal_static_liveaction_analytics_api_request_handler_v1_DirectionFilter_descriptor =
      getDescriptor().getMessageTypes().get(19);
    internal_static_liveaction_analytics_api_request_handler_v1_DirectionFilter_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v1_DirectionFilter_descriptor,
        new java.lang.String[] { "Direction", });
    internal_static_liveaction_analytics_api_request_handler_v1_OrderBy_descriptor =
      getDescriptor().getMessageTypes().get(20);
    internal_static_liveaction_analytics_api_request_handler_v1_OrderBy_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v1_OrderBy_descriptor,
        new java.lang.String[] { "Terms", });
    internal_static_liveaction_analytics_api_request_handler_v1_OrderTerm_descriptor =
      getDescriptor().getMessageTypes().get(21);
    // Position 21 is the last lookup. If the embedded data declared fewer than 22 top-level
    // messages, one of these get calls would throw IndexOutOfBoundsException during class
    // initialization.
    internal_static_liveaction_analytics_api_request_handler_v1_OrderTerm_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_request_handler_v1_OrderTerm_descriptor,
        new java.lang.String[] { "Field", "Sort", });
    com.google.protobuf.AnyProto.getDescriptor();
    com.google.protobuf.TimestampProto.getDescriptor();
    com.google.protobuf.EmptyProto.getDescriptor();
    com.melritix.protobuf.filter_expression.v1.FilterExpressionProto.getDescriptor();
    com.melritix.protobuf.table.v1.TableProto.getDescriptor();
  }
}
