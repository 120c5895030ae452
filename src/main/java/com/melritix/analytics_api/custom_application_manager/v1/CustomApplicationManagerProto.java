/*
 * Builds the protobuf file descriptor for a custom-application management API once, when the class
 * is first loaded. It exposes a descriptor and a reflection accessor table for each of its
 * twenty-one message types. These cover list, get, create, update, delete, promote, demote,
 * stream, watch and manage requests and responses, plus the CustomApplication record, its IPv4
 * address matchers, protocol and port ranges, and change events. The static initializer parses the
 * serialized descriptor against six dependency descriptors, then takes each message descriptor by
 * position and pairs it with camel-case field names. The per-message fields are package-private,
 * and getDescriptor is the public way in.
 */
package com.melritix.analytics_api.custom_application_manager.v1;

/**
 * Final holder with only static members; all state lives in static fields that are set during
 * class initialization, so no instance is ever needed.
 */
public final class CustomApplicationManagerProto {
  /**
   * Private so the class cannot be instantiated from outside; nothing here uses instance state.
   */
  private CustomApplicationManagerProto() {}
  /**
   * The empty body means no extensions are registered, so a caller's lite registry comes back
   * unchanged; calling it is still valid and does no work.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * ExtensionRegistry extends ExtensionRegistryLite, so the cast cannot fail; the call goes to the
   * empty lite overload and leaves the full registry unchanged too.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Descriptor for ListCustomApplicationsRequest. It is declared final without a value because
   * Java lets the static initializer assign it exactly once, here from message position 0.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_custom_application_manager_v1_ListCustomApplicationsRequest_descriptor;
  /**
   * Reflection table for ListCustomApplicationsRequest, pairing its descriptor with the names
   * PageSize and PageToken; protobuf reflection uses these names to find the matching accessors on
   * the message class.
   */
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_custom_application_manager_v1_ListCustomApplicationsRequest_fieldAccessorTable;
  /**
   * Descriptor for ListCustomApplicationsResponse, taken from message position 1; its table names
   * CustomApplications and NextPageToken.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_custom_application_manager_v1_ListCustomApplicationsResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_custom_application_manager_v1_ListCustomApplicationsResponse_fieldAccessorTable;
  /**
   * Descriptor for GetCustomApplicationRequest at position 2; its table holds the single name
   * Name.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_custom_application_manager_v1_GetCustomApplicationRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_custom_application_manager_v1_GetCustomApplicationRequest_fieldAccessorTable;
  /**
   * Descriptor for CreateCustomApplicationRequest at position 3, whose table carries the one name
   * CustomApplication.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_custom_application_manager_v1_CreateCustomApplicationRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_custom_application_manager_v1_CreateCustomApplicationRequest_fieldAccessorTable;
  /**
   * Descriptor for UpdateCustomApplicationRequest at position 4; its table pairs CustomApplication
   * with UpdateMask, which is why the FieldMask dependency must be present when the file is built.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_custom_application_manager_v1_UpdateCustomApplicationRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_custom_application_manager_v1_UpdateCustomApplicationRequest_fieldAccessorTable;
  /**
   * Descriptor for DeleteCustomApplicationRequest at position 5, with the single name Name.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_custom_application_manager_v1_DeleteCustomApplicationRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_custom_application_manager_v1_DeleteCustomApplicationRequest_fieldAccessorTable;
  /**
   * Descriptor for PromoteCustomApplicationRequest at position 6, with the single name Name; its
   * response sits right after it at position 7.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_custom_application_manager_v1_PromoteCustomApplicationRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_custom_application_manager_v1_PromoteCustomApplicationRequest_fieldAccessorTable;
  /**
   * Descriptor for PromoteCustomApplicationResponse at position 7; the message has no fields, so
   * its table is built from an empty name array.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_custom_application_manager_v1_PromoteCustomApplicationResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_custom_application_manager_v1_PromoteCustomApplicationResponse_fieldAccessorTable;
  /**
   * Descriptor for DemoteCustomApplicationRequest at position 8, mirroring the promote request
   * with the single name Name.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_custom_application_manager_v1_DemoteCustomApplicationRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_custom_application_manager_v1_DemoteCustomApplicationRequest_fieldAccessorTable;
  /**
   * Descriptor for DemoteCustomApplicationResponse at position 9; like the promote response, its
   * table gets no names.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_custom_application_manager_v1_DemoteCustomApplicationResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_custom_application_manager_v1_DemoteCustomApplicationResponse_fieldAccessorTable;
  /**
   * Descriptor for StreamCustomApplicationsRequest at position 10, holding only PageSize and no
   * page token.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_custom_application_manager_v1_StreamCustomApplicationsRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_custom_application_manager_v1_StreamCustomApplicationsRequest_fieldAccessorTable;
  /**
   * Descriptor for StreamCustomApplicationsResponse at position 11, with the one name
   * CustomApplications.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_custom_application_manager_v1_StreamCustomApplicationsResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_custom_application_manager_v1_StreamCustomApplicationsResponse_fieldAccessorTable;
  /**
   * Descriptor for WatchCustomApplicationsRequest at position 12; its table names
   * IncludeExistingCustomApplications and PageSize in that order.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_custom_application_manager_v1_WatchCustomApplicationsRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_custom_application_manager_v1_WatchCustomApplicationsRequest_fieldAccessorTable;
  /**
   * Descriptor for WatchCustomApplicationsResponse at position 13, with three names: existing
   * applications, a has-more flag, and changes.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_custom_application_manager_v1_WatchCustomApplicationsResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_custom_application_manager_v1_WatchCustomApplicationsResponse_fieldAccessorTable;
  /**
   * Descriptor for ManageCustomApplicationsRequest at position 14; its table names
   * CustomApplicationChanges and AckId.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_custom_application_manager_v1_ManageCustomApplicationsRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_custom_application_manager_v1_ManageCustomApplicationsRequest_fieldAccessorTable;
  /**
   * Descriptor for ManageCustomApplicationsResponse at position 15, whose table holds AckId alone.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_custom_application_manager_v1_ManageCustomApplicationsResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_custom_application_manager_v1_ManageCustomApplicationsResponse_fieldAccessorTable;
  /**
   * Descriptor for CustomApplication at position 16; its seven-name table is the longest in this
   * class.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_custom_application_manager_v1_CustomApplication_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_custom_application_manager_v1_CustomApplication_fieldAccessorTable;
  /**
   * Descriptor for Ipv4AddressMatcher at position 17; its table lists four field names and then
   * Value, the name of the oneof that groups them.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_custom_application_manager_v1_Ipv4AddressMatcher_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_custom_application_manager_v1_Ipv4AddressMatcher_fieldAccessorTable;
  /**
   * Descriptor for ProtocolAndPortRanges at position 18, with the names ProtocolNumber and
   * PortRanges.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_custom_application_manager_v1_ProtocolAndPortRanges_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_custom_application_manager_v1_ProtocolAndPortRanges_fieldAccessorTable;
  /**
   * Descriptor for PortRange at position 19, with the names StartPort and EndPort.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_custom_application_manager_v1_PortRange_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_custom_application_manager_v1_PortRange_fieldAccessorTable;
  /**
   * Descriptor for CustomApplicationChange at position 20, the last message; its table names
   * ChangeType, CustomApplication and OldIndex.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_custom_application_manager_v1_CustomApplicationChange_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_custom_application_manager_v1_CustomApplicationChange_fieldAccessorTable;

  /**
   * Returns the shared file descriptor. Java runs the static initializer before this method first
   * executes, so outside a circular class-initialization chain callers receive the fully built
   * descriptor, and the same instance on every call.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  /**
   * Holds the built file descriptor. It is not final because it is assigned inside the static
   * block, and the lookups that follow read it back through getDescriptor.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // A serialized protobuf descriptor kept as Java string literals joined with plus. The pieces
    // are concatenated and parsed as binary, so any hand edit must keep the encoding valid or
    // parsing fails when the class loads. Every position and name below must also stay consistent
    // with this data.
    String[] descriptorData = {
      "\n<liveaction/analytics_api/custom_applic" +
      "ation_manager_v1.proto\0226liveaction.analy" +
      "tics_api.custom_application_manager.v1\032\033" +
      "google/protobuf/empty.proto\032 google/prot" +
      "obuf/field_mask.proto\032\036google/protobuf/w" +
      "rappers.proto\032\"liveaction/protobuf/event" +
      "_v1.proto\032 liveaction/protobuf/net_v1.pr" +
      "oto\032!liveaction/protobuf/util_v1.proto\"F" +
      "\n\035ListCustomApplicationsRequest\022\021\n\tpage_" +
      "size\030\001 \001(\005\022\022\n\npage_token\030\002 \001(\t\"\241\001\n\036ListC" +
      "ustomApplicationsResponse\022f\n\023custom_appl" +
      "ications\030\001 \003(\0132I.liveaction.analytics_ap" +
      "i.custom_application_manager.v1.CustomAp" +
      "plication\022\027\n\017next_page_token\030\002 \001(\t\"+\n\033Ge" +
      "tCustomApplicationRequest\022\014\n\004name\030\001 \001(\t\"" +
      "\207\001\n\036CreateCustomApplicationRequest\022e\n\022cu" +
      "stom_application\030\001 \001(\0132I.liveaction.anal" +
      "ytics_api.custom_application_manager.v1." +
      "CustomApplication\"\270\001\n\036UpdateCustomApplic" +
      "ationRequest\022e\n\022custom_application\030\001 \001(\013" +
      "2I.liveaction.analytics_api.custom_appli" +
      "cation_manager.v1.CustomApplication\022/\n\013up" +
      "date_mask\030\002 \001(\0132\032.google.protobuf.FieldM" +
      "ask\".\n\036DeleteCustomApplicationRequest\022\014\n" +
      "\004name\030\001 \001(\t\"/\n\037PromoteCustomApplicationR" +
      "equest\022\014\n\004name\030\001 \001(\t\"\"\n PromoteCustomApp" +
      "licationResponse\".\n\036DemoteCustomApplicat" +
      "ionRequest\022\014\n\004name\030\001 \001(\t\"!\n\037DemoteCustom" +
      "ApplicationResponse\"4\n\037StreamCustomAppli" +
      "cationsRequest\022\021\n\tpage_size\030\001 \001(\005\"\212\001\n S" +
      "treamCustomApplicationsResponse\022f\n\023custo" +
      "m_applications\030\001 \003(\0132I.liveaction.analyt" +
      "ics_api.custom_application_manager.v1.Cus" +
      "tomApplication\"a\n\036WatchCustomApplication" +
      "sRequest\022,\n$include_existing_custom_appl" +
      "ications\030\001 \001(\b\022\021\n\tpage_size\030\002 \001(\005\"\266\002\n\037Wa" +
      "tchCustomApplicationsResponse\022o\n\034existin" +
      "g_custom_applications\030\001 \003(\0132I.liveaction" +
      ".analytics_api.custom_application_manage" +
      "r.v1.CustomApplication\022-\n%has_more_exist" +
      "ing_custom_applications\030\002 \001(\b\022s\n\032custom_" +
      "application_changes\030\003 \003(\0132O.liveaction.a" +
      "nalytics_api.custom_application_manager." +
      "v1.CustomApplicationChange\"\246\001\n\037ManageCus" +
      "tomApplicationsRequest\022s\n\032custom_applica" +
      "tion_changes\030\001 \003(\0132O.liveaction.analytic" +
      "s_api.custom_application_manager.v1.Custo" +
      "mApplicationChange\022\016\n\006ack_id\030\002 \001(\005\"2\n Ma" +
      "nageCustomApplicationsResponse\022\016\n\006ack_id" +
      "\030\002 \001(\005\"\377\002\n\021CustomApplication\022\014\n\004name\030\001 \001" +
      "(\t\022-\n\002id\030\002 \001(\0132!.liveaction.protobuf.uti" +
      "l.v1.Uuid\022*\n\005index\030\003 \001(\0132\033.google.protob" +
      "uf.Int32Value\022\030\n\020application_name\030\004 \001(\t" +
      "\022d\n\020address_matchers\030\005 \003(\0132J.liveaction." +
      "analytics_api.custom_application_manager" +
      ".v1.Ipv4AddressMatcher\022o\n\030protocol_and_p" +
      "ort_ranges\030\006 \001(\0132M.liveaction.analytics_" +
      "api.custom_application_manager.v1.Protoco" +
      "lAndPortRanges\022\020\n\010nbar_ids\030\007 \003(\003\"\247\002\n\022Ipv" +
      "4AddressMatcher\022:\n\007address\030\001 \001(\0132\'.liveac" +
      "tion.protobuf.net.v1.Ipv4AddressH\000\0228\n\006sub" +
      "net\030\002 \001(\0132&.liveaction.protobuf.net.v1.I" +
      "pv4SubnetH\000\022E\n\raddress_range\030\003 \001(\0132,.liv" +
      "eaction.protobuf.net.v1.Ipv4AddressRange" +
      "H\000\022K\n\020wildcard_address\030\004 \001(\0132/.liveactio" +
      "n.protobuf.net.v1.Ipv4WildcardAddressH\000B" +
      "\007\n\005value\"\210\001\n\025ProtocolAndPortRanges\022\027\n\017pr" +
      "otocol_number\030\001 \001(\005\022V\n\013port_ranges\030\002 \003(\013" +
      "2A.liveaction.analytics_api.custom_appli" +
      "cation_manager.v1.PortRange\"1\n\tPortRange" +
      "\022\022\n\nstart_port\030\001 \001(\005\022\020\n\010end_port\030\002 \001(\005\"\357" +
      "\001\n\027CustomApplicationChange\022=\n\013change_typ" +
      "e\030\001 \001(\0162(.liveaction.protobuf.event.v1.C" +
      "hangeType\022e\n\022custom_application\030\002 \001(\0132I.l" +
      "iveaction.analytics_api.custom_applicati" +
      "on_manager.v1.CustomApplication\022.\n\told_i" +
      "ndex\030\003 \001(\0132\033.google.protobuf.Int32Value2" +
      "\254\014\n\030CustomApplicationManager\022\311\001\n\026ListCust" +
      "omApplications\022U.liveaction.analytics_ap" +
      "i.custom_application_manager.v1.ListCusto" +
      "mApplicationsRequest\032V.liveaction.analyt" +
      "ics_api.custom_application_manager.v1.Lis" +
      "tCustomApplicationsResponse\"\000\022\270\001\n\024GetCus" +
      "tomApplication\022S.liveaction.analytics_ap" +
      "i.custom_application_manager.v1.GetCustom" +
      "ApplicationRequest\032I.liveaction.analytic" +
      "s_api.custom_application_manager.v1.Custo" +
      "mApplication\"\000\022\276\001\n\027CreateCustomApplicati" +
      "on\022V.liveaction.analytics_api.custom_app" +
      "lication_manager.v1.CreateCustomApplicati" +
      "onRequest\032I.liveaction.analytics_api.cus" +
      "tom_application_manager.v1.CustomApplicat" +
      "ion\"\000\022\276\001\n\027UpdateCustomApplication\022V.livea" +
      "ction.analytics_api.custom_application_ma" +
      "nager.v1.UpdateCustomApplicationRequest\032" +
      "I.liveaction.analytics_api.custom_applica" +
      "tion_manager.v1.CustomApplication\"\000\022\213\001\n\027D" +
      "eleteCustomApplication\022V.liveaction.anal" +
      "ytics_api.custom_application_manager.v1.D" +
      "eleteCustomApplicationRequest\032\026.google.p" +
      "rotobuf.Empty\"\000\022\321\001\n\030StreamCustomApplicat" +
      "ions\022W.liveaction.analytics_api.custom_a" +
      "pplication_manager.v1.StreamCustomApplica" +
      "tionsRequest\032X.liveaction.analytics_api." +
      "custom_application_manager.v1.StreamCusto" +
      "mApplicationsResponse\"\0000\001\022\316\001\n\027WatchCusto" +
      "mApplications\022V.liveaction.analytics_api" +
      ".custom_application_manager.v1.WatchCusto" +
      "mApplicationsRequest\032W.liveaction.analyt" +
      "ics_api.custom_application_manager.v1.Wat" +
      "chCustomApplicationsResponse\"\0000\001\022\323\001\n\030Man" +
      "ageCustomApplications\022W.liveaction.analy" +
      "tics_api.custom_application_manager.v1.Ma" +
      "nageCustomApplicationsRequest\032X.liveacti" +
      "on.analytics_api.custom_application_mana" +
      "ger.v1.ManageCustomApplicationsResponse\"" +
      "\000(\0010\001B[\n8com.melritix.analytics_api.cu" +
      "stom_application_manager.v1B\035CustomAppli" +
      "cationManagerProtoP\001b\006proto3"
    };
    // Parses the data and resolves its imports against the six dependency descriptors passed in.
    // Evaluating each getDescriptor call forces that dependency class to initialize first, so its
    // types exist before any cross-file reference is linked. If a required dependency is absent or
    // the data is malformed, class initialization fails.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.EmptyProto.getDescriptor(),
          com.google.protobuf.FieldMaskProto.getDescriptor(),
          com.google.protobuf.WrappersProto.getDescriptor(),
          com.melritix.protobuf.event.v1.EventProto.getDescriptor(),
          com.melritix.protobuf.net.v1.NetProto.getDescriptor(),
          com.melritix.protobuf.util.v1.UtilProto.getDescriptor(),
        });
    // getMessageTypes lists top-level messages in the order they are declared in the data, so
    // position 0 here must be the list request. Adding or reordering a message in the data shifts
    // every later position in this block.
    internal_static_liveaction_analytics_api_custom_application_manager_v1_ListCustomApplicationsRequest_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The FieldAccessorTable constructor takes the descriptor plus camel-case names in field
    // order, for example page_size becoming PageSize. Accessor methods are bound from these names
    // later, so a name without a matching accessor only fails when reflection first touches that
    // message.
    internal_static_liveaction_analytics_api_custom_application_manager_v1_ListCustomApplicationsRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_custom_application_manager_v1_ListCustomApplicationsRequest_descriptor,
        new java.lang.String[] { "PageSize", "PageToken", });
    // Position 1 follows the list request; the table has two names, and the first one refers to a
    // repeated field of CustomApplication messages.
    internal_static_liveaction_analytics_api_custom_application_manager_v1_ListCustomApplicationsResponse_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_liveaction_analytics_api_custom_application_manager_v1_ListCustomApplicationsResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_custom_application_manager_v1_ListCustomApplicationsResponse_descriptor,
        new java.lang.String[] { "CustomApplications", "NextPageToken", });
    internal_static_liveaction_analytics_api_custom_application_manager_v1_GetCustomApplicationRequest_descriptor =
      getDescriptor().getMessageTypes().get(2);
    internal_static_liveaction_analytics_api_custom_application_manager_v1_GetCustomApplicationRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_custom_application_manager_v1_GetCustomApplicationRequest_descriptor,
        new java.lang.String[] { "Name", });
    // Create, update and delete follow at positions 3, 4 and 5, matching their order in the
    // serialized data.
    internal_static_liveaction_analytics_api_custom_application_manager_v1_CreateCustomApplicationRequest_descriptor =
      getDescriptor().getMessageTypes().get(3);
    internal_static_liveaction_analytics_api_custom_application_manager_v1_CreateCustomApplicationRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_custom_application_manager_v1_CreateCustomApplicationRequest_descriptor,
        new java.lang.String[] { "CustomApplication", });
    // The table order CustomApplication, UpdateMask follows field declaration order; swapping
    // these two names would bind reflection to the wrong fields.
    internal_static_liveaction_analytics_api_custom_application_manager_v1_UpdateCustomApplicationRequest_descriptor =
      getDescriptor().getMessageTypes().get(4);
    internal_static_liveaction_analytics_api_custom_application_manager_v1_UpdateCustomApplicationRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_custom_application_manager_v1_UpdateCustomApplicationRequest_descriptor,
        new java.lang.String[] { "CustomApplication", "UpdateMask", });
    internal_static_liveaction_analytics_api_custom_application_manager_v1_DeleteCustomApplicationRequest_descriptor =
      getDescriptor().getMessageTypes().get(5);
    internal_static_liveaction_analytics_api_custom_application_manager_v1_DeleteCustomApplicationRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_custom_application_manager_v1_DeleteCustomApplicationRequest_descriptor,
        new java.lang.String[] { "Name", });
    internal_static_liveaction_analytics_api_custom_application_manager_v1_PromoteCustomApplicationRequest_descriptor =
      getDescriptor().getMessageTypes().get(6);
    internal_static_liveaction_analytics_api_custom_application_manager_v1_PromoteCustomApplicationRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_custom_application_manager_v1_PromoteCustomApplicationRequest_descriptor,
        new java.lang.String[] { "Name", });
    // An empty name array is valid and gives the table no fields to bind, which matches a message
    // that declares none.
    internal_static_liveaction_analytics_api_custom_application_manager_v1_PromoteCustomApplicationResponse_descriptor =
      getDescriptor().getMessageTypes().get(7);
    internal_static_liveaction_analytics_api_custom_application_manager_v1_PromoteCustomApplicationResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_custom_application_manager_v1_PromoteCustomApplicationResponse_descriptor,
        new java.lang.String[] { });
    internal_static_liveaction_analytics_api_custom_application_manager_v1_DemoteCustomApplicationRequest_descriptor =
      getDescriptor().getMessageTypes().get(8);
    internal_static_liveaction_analytics_api_custom_application_manager_v1_DemoteCustomApplicationRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_custom_application_manager_v1_DemoteCustomApplicationRequest_descriptor,
        new java.lang.String[] { "Name", });
    internal_static_liveaction_analytics_api_custom_application_manager_v1_DemoteCustomApplicationResponse_descriptor =
      getDescriptor().getMessageTypes().get(9);
    internal_static_liveaction_analytics_api_custom_application_manager_v1_DemoteCustomApplicationResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_custom_application_manager_v1_DemoteCustomApplicationResponse_descriptor,
        new java.lang.String[] { });
    // Stream request and response take positions 10 and 11, between demote and watch.
    internal_static_liveaction_analytics_api_custom_application_manager_v1_StreamCustomApplicationsRequest_descriptor =
      getDescriptor().getMessageTypes().get(10);
    internal_static_liveaction_analytics_api_custom_application_manager_v1_StreamCustomApplicationsRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_custom_application_manager_v1_StreamCustomApplicationsRequest_descriptor,
        new java.lang.String[] { "PageSize", });
    internal_static_liveaction_analytics_api_custom_application_manager_v1_StreamCustomApplicationsResponse_descriptor =
      getDescriptor().getMessageTypes().get(11);
    internal_static_liveaction_analytics_api_custom_application_manager_v1_StreamCustomApplicationsResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_custom_application_manager_v1_StreamCustomApplicationsResponse_descriptor,
        new java.lang.String[] { "CustomApplications", });
    internal_static_liveaction_analytics_api_custom_application_manager_v1_WatchCustomApplicationsRequest_descriptor =
      getDescriptor().getMessageTypes().get(12);
    // Two names for the watch request: the boolean that asks for existing applications comes
    // first, then the page size.
    internal_static_liveaction_analytics_api_custom_application_manager_v1_WatchCustomApplicationsRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_custom_application_manager_v1_WatchCustomApplicationsRequest_descriptor,
        new java.lang.String[] { "IncludeExistingCustomApplications", "PageSize", });
    internal_static_liveaction_analytics_api_custom_application_manager_v1_WatchCustomApplicationsResponse_descriptor =
      getDescriptor().getMessageTypes().get(13);
    // Three names for the watch response. The changes entry refers to CustomApplicationChange
    // messages, so that descriptor (position 20) must resolve within the same file.
    internal_static_liveaction_analytics_api_custom_application_manager_v1_WatchCustomApplicationsResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_custom_application_manager_v1_WatchCustomApplicationsResponse_descriptor,
        new java.lang.String[] { "ExistingCustomApplications", "HasMoreExistingCustomApplications", "CustomApplicationChanges", });
    internal_static_liveaction_analytics_api_custom_application_manager_v1_ManageCustomApplicationsRequest_descriptor =
      getDescriptor().getMessageTypes().get(14);
    // The request carries a list of changes plus an AckId; the response at position 15 carries
    // only AckId.
    internal_static_liveaction_analytics_api_custom_application_manager_v1_ManageCustomApplicationsRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_custom_application_manager_v1_ManageCustomApplicationsRequest_descriptor,
        new java.lang.String[] { "CustomApplicationChanges", "AckId", });
    internal_static_liveaction_analytics_api_custom_application_manager_v1_ManageCustomApplicationsResponse_descriptor =
      getDescriptor().getMessageTypes().get(15);
    internal_static_liveaction_analytics_api_custom_application_manager_v1_ManageCustomApplicationsResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_custom_application_manager_v1_ManageCustomApplicationsResponse_descriptor,
        new java.lang.String[] { "AckId", });
    internal_static_liveaction_analytics_api_custom_application_manager_v1_CustomApplication_descriptor =
      getDescriptor().getMessageTypes().get(16);
    // Seven names in field order. Id, Index, AddressMatchers and ProtocolAndPortRanges refer to
    // message types, some from the util and wrapper dependencies.
    internal_static_liveaction_analytics_api_custom_application_manager_v1_CustomApplication_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_custom_application_manager_v1_CustomApplication_descriptor,
        new java.lang.String[] { "Name", "Id", "Index", "ApplicationName", "AddressMatchers", "ProtocolAndPortRanges", "NbarIds", });
    internal_static_liveaction_analytics_api_custom_application_manager_v1_Ipv4AddressMatcher_descriptor =
      getDescriptor().getMessageTypes().get(17);
    // Fields come first and oneof names last: Address, Subnet, AddressRange and WildcardAddress
    // are the four fields, and Value names the oneof holding whichever one is set.
    internal_static_liveaction_analytics_api_custom_application_manager_v1_Ipv4AddressMatcher_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_custom_application_manager_v1_Ipv4AddressMatcher_descriptor,
        new java.lang.String[] { "Address", "Subnet", "AddressRange", "WildcardAddress", "Value", });
    internal_static_liveaction_analytics_api_custom_application_manager_v1_ProtocolAndPortRanges_descriptor =
      getDescriptor().getMessageTypes().get(18);
    // ProtocolNumber comes first, then PortRanges, which refers to the PortRange message at
    // position 19.
    internal_static_liveaction_analytics_api_custom_application_manager_v1_ProtocolAndPortRanges_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_custom_application_manager_v1_ProtocolAndPortRanges_descriptor,
        new java.lang.String[] { "ProtocolNumber", "PortRanges", });
    internal_static_liveaction_analytics_api_custom_application_manager_v1_PortRange_descriptor =
      getDescriptor().getMessageTypes().get(19);
    // StartPort and EndPort bind to the two fields of PortRange at position 19.
    internal_static_liveaction_analytics_api_custom_application_manager_v1_PortRange_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_custom_application_manager_v1_PortRange_descriptor,
        new java.lang.String[] { "StartPort", "EndPort", });
    // Position 20 is the last index used. Reading a position past the end of getMessageTypes would
    // throw during class initialization.
    internal_static_liveaction_analytics_api_custom_application_manager_v1_CustomApplicationChange_descriptor =
      getDescriptor().getMessageTypes().get(20);
    // The ChangeType name refers to an enum from the event dependency, and OldIndex to a wrapper
    // type, so both of those dependencies must already be resolved here.
    internal_static_liveaction_analytics_api_custom_application_manager_v1_CustomApplicationChange_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_custom_application_manager_v1_CustomApplicationChange_descriptor,
        new java.lang.String[] { "ChangeType", "CustomApplication", "OldIndex", });
    // The returned descriptors are discarded. Each of these six calls only touches a dependency
    // class, and every one of them was already initialized when the array above was built.
    com.google.protobuf.EmptyProto.getDescriptor();
    com.google.protobuf.FieldMaskProto.getDescriptor();
    com.google.protobuf.WrappersProto.getDescriptor();
    com.melritix.protobuf.event.v1.EventProto.getDescriptor();
    com.melritix.protobuf.net.v1.NetProto.getDescriptor();
    com.melritix.protobuf.util.v1.UtilProto.getDescriptor();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
