/*
 * Builds the protobuf file descriptor for a device-management API once, when the class is
 * initialised, and exposes it with a descriptor and a reflection accessor table for each of its
 * fifteen message types. The static block parses the serialized file description against five
 * dependency descriptors. It then takes each message descriptor by its position in that file and
 * pairs it with a FieldAccessorTable of its fields' camel-case names. getDescriptor returns the
 * finished file descriptor, and the package-private fields are write-once state shared with the
 * rest of the package. The two extension methods add nothing to a registry.
 */
package com.melritix.analytics_api.device_manager.v2;

public final class DeviceManagerProto {
  /**
   * The class holds only static state, so the private constructor stops anyone from creating an
   * instance that would carry no data of its own.
   */
  private DeviceManagerProto() {}
  /**
   * The body is empty, so any registry, even null, comes back untouched; this file contributes no
   * extensions to register.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistryLite registry) {
  }

  /**
   * Overload for the full registry. ExtensionRegistry extends ExtensionRegistryLite, so the cast
   * below always succeeds and the call ends in the empty method above.
   */
  public static void registerAllExtensions(
      com.google.protobuf.ExtensionRegistry registry) {
    // The cast chooses the Lite overload; without it, overload resolution would pick this same
    // method again and recurse until the stack overflows.
    registerAllExtensions(
        (com.google.protobuf.ExtensionRegistryLite) registry);
  }
  /**
   * Each message type gets a pair of fields like this one, a descriptor and an accessor table.
   * Both are static final and assigned exactly once in the static block, and they are
   * package-private, so only classes in this package can read them.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_device_manager_v2_ListDevicesRequest_descriptor;
  /**
   * Accessor table for ListDevicesRequest, filled in later from the names Parent, PageSize and
   * PageToken. It lets reflective field access find accessors such as getPageSize by name.
   */
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_device_manager_v2_ListDevicesRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_device_manager_v2_ListDevicesResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_device_manager_v2_ListDevicesResponse_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_device_manager_v2_GetDeviceRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_device_manager_v2_GetDeviceRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_device_manager_v2_CreateDeviceRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_device_manager_v2_CreateDeviceRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_device_manager_v2_UpdateDeviceRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_device_manager_v2_UpdateDeviceRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_device_manager_v2_DeleteDeviceRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_device_manager_v2_DeleteDeviceRequest_fieldAccessorTable;
  /**
   * StreamDevicesRequest carries only Parent and PageSize; unlike ListDevicesRequest, its table
   * below lists no PageToken.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_device_manager_v2_StreamDevicesRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_device_manager_v2_StreamDevicesRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_device_manager_v2_StreamDevicesResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_device_manager_v2_StreamDevicesResponse_fieldAccessorTable;
  /**
   * WatchDevicesRequest adds IncludeExistingDevices to Parent and PageSize. The matching
   * response's table lists ExistingDevices, HasMoreExistingDevices and DeviceChanges.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_device_manager_v2_WatchDevicesRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_device_manager_v2_WatchDevicesRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_device_manager_v2_WatchDevicesResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_device_manager_v2_WatchDevicesResponse_fieldAccessorTable;
  /**
   * ManageDevicesRequest holds DeviceChanges and AckId, and ManageDevicesResponse holds only
   * AckId, so AckId is the one field the two share.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_device_manager_v2_ManageDevicesRequest_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_device_manager_v2_ManageDevicesRequest_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_device_manager_v2_ManageDevicesResponse_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_device_manager_v2_ManageDevicesResponse_fieldAccessorTable;
  /**
   * Device is the richest message here: its table below names seven fields, including the nested
   * Interfaces list and two address fields.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_device_manager_v2_Device_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_device_manager_v2_Device_fieldAccessorTable;
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_device_manager_v2_Interface_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_device_manager_v2_Interface_fieldAccessorTable;
  /**
   * DeviceChange is the last message, at position 14, so its pair is filled in last by the static
   * block.
   */
  static final com.google.protobuf.Descriptors.Descriptor
    internal_static_liveaction_analytics_api_device_manager_v2_DeviceChange_descriptor;
  static final 
    com.google.protobuf.GeneratedMessageV3.FieldAccessorTable
      internal_static_liveaction_analytics_api_device_manager_v2_DeviceChange_fieldAccessorTable;

  /**
   * Returns the file-level descriptor that holds every message type of this file. Each message
   * descriptor field below is one entry of its getMessageTypes list.
   */
  public static com.google.protobuf.Descriptors.FileDescriptor
      getDescriptor() {
    // The field is set by the static block. A call from another class first runs that
    // initialisation, so such a caller sees the finished descriptor.
    return descriptor;
  }
  /**
   * Assigned once, by the static block, and never reassigned anywhere in this class.
   */
  private static  com.google.protobuf.Descriptors.FileDescriptor
      descriptor;
  static {
    // The single array element is the serialized description of the whole file, split into many
    // concatenated literals. Editing it by hand can break the parse, or shift message positions so
    // that the get(n) lookups below pick the wrong types.
    String[] descriptorData = {
      "\n0liveaction/analytics_api/device_manage" +
      "r_v2.proto\022*liveaction.analytics_api.dev" +
      "ice_manager.v2\032\033google/protobuf/empty.pr" +
      "oto\032 google/protobuf/field_mask.proto\032\"l" +
      "iveaction/protobuf/event_v1.proto\032 liveac" +
      "tion/protobuf/net_v1.proto\032\036google/proto" +
      "buf/wrappers.proto\"K\n\022ListDevicesRequest\022" +
      "\016\n\006parent\030\001 \001(\t\022\021\n\tpage_size\030\002 \001(\005\022\022\n\np" +
      "age_token\030\003 \001(\t\"s\n\023ListDevicesResponse\022C" +
      "\n\007devices\030\001 \003(\01322.liveaction.analytics_a" +
      "pi.device_manager.v2.Device\022\027\n\017next_page" +
      "_token\030\002 \001(\t\" \n\020GetDeviceRequest\022\014\n\004name" +
      "\030\001 \001(\t\"Y\n\023CreateDeviceRequest\022B\n\006device\030" +
      "\001 \001(\01322.liveaction.analytics_api.device_" +
      "manager.v2.Device\"\212\001\n\023UpdateDeviceReques" +
      "t\022B\n\006device\030\001 \001(\01322.liveaction.analytics" +
      "_api.device_manager.v2.Device\022/\n\013update_" +
      "mask\030\002 \001(\0132\032.google.protobuf.FieldMask\"#" +
      "\n\023DeleteDeviceRequest\022\014\n\004name\030\001 \001(\t\"9\n\024S" +
      "treamDevicesRequest\022\016\n\006parent\030\001 \001(\t\022\021\n\tp" +
      "age_size\030\002 \001(\005\"\\\n\025StreamDevicesResponse\022" +
      "C\n\007devices\030\001 \003(\01322.liveaction.analytics_a" +
      "pi.device_manager.v2.Device\"Z\n\023WatchDevi" +
      "cesRequest\022\016\n\006parent\030\001 \001(\t\022 \n\030include_ex" +
      "isting_devices\030\002 \001(\010\022\021\n\tpage_size\030\003 \001(\005\"" +
      "\331\001\n\024WatchDevicesResponse\022L\n\020existing_dev" +
      "ices\030\001 \003(\01322.liveaction.analytics_api.de" +
      "vice_manager.v2.Device\022!\n\031has_more_exist" +
      "ing_devices\030\002 \001(\010\022P\n\016device_changes\030\003 \003(" +
      "\01328.liveaction.analytics_api.device_mana" +
      "ger.v2.DeviceChange\"x\n\024ManageDevicesRequ" +
      "est\022P\n\016device_changes\030\001 \003(\01328.liveaction" +
      ".analytics_api.device_manager.v2.DeviceC" +
      "hange\022\016\n\006ack_id\030\002 \001(\005\"\'\n\025ManageDevicesRe" +
      "sponse\022\016\n\006ack_id\030\002 \001(\005\"\240\002\n\006Device\022\014\n\004nam" +
      "e\030\001 \001(\t\022\021\n\tnode_name\030\002 \001(\t\022\025\n\rdevice_se" +
      "rial\030\003 \001(\t\0228\n\007address\030\004 \001(\0132\'.liveaction" +
      ".protobuf.net.v1.Ipv4Address\022>\n\rprobe_ad" +
      "dress\030\005 \001(\0132\'.liveaction.protobuf.net.v1" +
      ".Ipv4Address\022I\n\ninterfaces\030\006 \003(\01325.livea" +
      "ction.analytics_api.device_manager.v2.Int" +
      "erface\022\031\n\021enable_processing\030\007 \001(\b\"\223\002\n\tI" +
      "nterface\0224\n\017interface_index\030\001 \001(\0132\033.goog" +
      "le.protobuf.Int32Value\022B\n\021interface_addr" +
      "ess\030\002 \001(\0132\'.liveaction.protobuf.net.v1.I" +
      "pv4Address\0227\n\022input_capacity_bps\030\003 \001(\0132\033" +
      ".google.protobuf.Int64Value\0228\n\023output_ca" +
      "pacity_bps\030\004 \001(\0132\033.google.protobuf.Int64" +
      "Value\022\031\n\021enable_processing\030\005 \001(\b\"\221\001\n\014Dev" +
      "iceChange\022=\n\013change_type\030\001 \001(\0162(.liveact" +
      "ion.protobuf.event.v1.ChangeType\022B\n\006devi" +
      "ce\030\002 \001(\01322.liveaction.analytics_api.devi" +
      "ce_manager.v2.Device2\356\010\n\rDeviceManager\022\220" +
      "\001\n\013ListDevices\022>.liveaction.analytics_ap" +
      "i.device_manager.v2.ListDevicesRequest\032?" +
      ".liveaction.analytics_api.device_manager" +
      ".v2.ListDevicesResponse\"\000\022\177\n\tGetDevice\022" +
      "<.liveaction.analytics_api.device_manage" +
      "r.v2.GetDeviceRequest\0322.liveaction.analy" +
      "tics_api.device_manager.v2.Device\"\000\022\205\001\n" +
      "\014CreateDevice\022?.liveaction.analytics_api" +
      ".device_manager.v2.CreateDeviceRequest\0322" +
      ".liveaction.analytics_api.device_manager" +
      ".v2.Device\"\000\022\205\001\n\014UpdateDevice\022?.liveactio" +
      "n.analytics_api.device_manager.v2.UpdateD" +
      "eviceRequest\0322.liveaction.analytics_api." +
      "device_manager.v2.Device\"\000\022i\n\014DeleteDevi" +
      "ce\022?.liveaction.analytics_api.device_man" +
      "ager.v2.DeleteDeviceRequest\032\026.google.pro" +
      "tobuf.Empty\"\000\022\230\001\n\rStreamDevices\022@.liveac" +
      "tion.analytics_api.device_manager.v2.Stre" +
      "amDevicesRequest\032A.liveaction.analytics_" +
      "api.device_manager.v2.StreamDevicesRespo" +
      "nse\"\0000\001\022\225\001\n\014WatchDevices\022?.liveaction.an" +
      "alytics_api.device_manager.v2.WatchDevice" +
      "sRequest\032@.liveaction.analytics_api.devic" +
      "e_manager.v2.WatchDevicesResponse\"\0000\001\022\232\001" +
      "\n\rManageDevices\022@.liveaction.analytics_a" +
      "pi.device_manager.v2.ManageDevicesReques" +
      "t\032A.liveaction.analytics_api.device_mana" +
      "ger.v2.ManageDevicesResponse\"\000(\0010\001BF\n.co" +
      "m.liveaction.analytics_api.device_manage" +
      "r.v2B\022DeviceManagerProtoP\001b\006proto3"
    };
    // Parses the serialized data and links it to the descriptors of the empty, field-mask, wrapper
    // and two other imported files. Fetching those descriptors here also runs each dependency
    // class's initialisation first. If parsing or linking throws, class initialisation fails with
    // ExceptionInInitializerError, and later uses of the class get NoClassDefFoundError.
    descriptor = com.google.protobuf.Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new com.google.protobuf.Descriptors.FileDescriptor[] {
          com.google.protobuf.EmptyProto.getDescriptor(),
          com.google.protobuf.FieldMaskProto.getDescriptor(),
          com.melritix.protobuf.event.v1.EventProto.getDescriptor(),
          com.melritix.protobuf.net.v1.NetProto.getDescriptor(),
          com.google.protobuf.WrappersProto.getDescriptor(),
        });
    // This must run after the assignment above, because getDescriptor returns the static field;
    // done earlier, it would return null and throw NullPointerException. Position 0 is
    // ListDevicesRequest, and each later lookup takes the next position in the order the file
    // declares its messages.
    internal_static_liveaction_analytics_api_device_manager_v2_ListDevicesRequest_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The table needs the descriptor just assigned, so each descriptor is set before its table.
    // The names follow the order of the message's fields: Parent, then PageSize, then PageToken.
    internal_static_liveaction_analytics_api_device_manager_v2_ListDevicesRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_device_manager_v2_ListDevicesRequest_descriptor,
        new String[] { "Parent", "PageSize", "PageToken", });
    // Position 1 is ListDevicesResponse, whose table pairs the repeated Devices field with
    // NextPageToken.
    internal_static_liveaction_analytics_api_device_manager_v2_ListDevicesResponse_descriptor =
      getDescriptor().getMessageTypes().get(1);
    internal_static_liveaction_analytics_api_device_manager_v2_ListDevicesResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_device_manager_v2_ListDevicesResponse_descriptor,
        new String[] { "Devices", "NextPageToken", });
    internal_static_liveaction_analytics_api_device_manager_v2_GetDeviceRequest_descriptor =
      getDescriptor().getMessageTypes().get(2);
    internal_static_liveaction_analytics_api_device_manager_v2_GetDeviceRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_device_manager_v2_GetDeviceRequest_descriptor,
        new String[] { "Name", });
    // CreateDeviceRequest, at position 3, wraps a single Device. UpdateDeviceRequest, at position
    // 4, adds an UpdateMask alongside its Device.
    internal_static_liveaction_analytics_api_device_manager_v2_CreateDeviceRequest_descriptor =
      getDescriptor().getMessageTypes().get(3);
    internal_static_liveaction_analytics_api_device_manager_v2_CreateDeviceRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_device_manager_v2_CreateDeviceRequest_descriptor,
        new String[] { "Device", });
    internal_static_liveaction_analytics_api_device_manager_v2_UpdateDeviceRequest_descriptor =
      getDescriptor().getMessageTypes().get(4);
    internal_static_liveaction_analytics_api_device_manager_v2_UpdateDeviceRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_device_manager_v2_UpdateDeviceRequest_descriptor,
        new String[] { "Device", "UpdateMask", });
    // DeleteDeviceRequest, at position 5, has only Name, the same single field as GetDeviceRequest
    // at position 2.
    internal_static_liveaction_analytics_api_device_manager_v2_DeleteDeviceRequest_descriptor =
      getDescriptor().getMessageTypes().get(5);
    internal_static_liveaction_analytics_api_device_manager_v2_DeleteDeviceRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_device_manager_v2_DeleteDeviceRequest_descriptor,
        new String[] { "Name", });
    internal_static_liveaction_analytics_api_device_manager_v2_StreamDevicesRequest_descriptor =
      getDescriptor().getMessageTypes().get(6);
    internal_static_liveaction_analytics_api_device_manager_v2_StreamDevicesRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_device_manager_v2_StreamDevicesRequest_descriptor,
        new String[] { "Parent", "PageSize", });
    internal_static_liveaction_analytics_api_device_manager_v2_StreamDevicesResponse_descriptor =
      getDescriptor().getMessageTypes().get(7);
    internal_static_liveaction_analytics_api_device_manager_v2_StreamDevicesResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_device_manager_v2_StreamDevicesResponse_descriptor,
        new String[] { "Devices", });
    internal_static_liveaction_analytics_api_device_manager_v2_WatchDevicesRequest_descriptor =
      getDescriptor().getMessageTypes().get(8);
    internal_static_liveaction_analytics_api_device_manager_v2_WatchDevicesRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_device_manager_v2_WatchDevicesRequest_descriptor,
        new String[] { "Parent", "IncludeExistingDevices", "PageSize", });
    // Position 9 is WatchDevicesResponse. Its three names map in order to the existing-device
    // list, the boolean HasMoreExistingDevices and the DeviceChanges list.
    internal_static_liveaction_analytics_api_device_manager_v2_WatchDevicesResponse_descriptor =
      getDescriptor().getMessageTypes().get(9);
    internal_static_liveaction_analytics_api_device_manager_v2_WatchDevicesResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_device_manager_v2_WatchDevicesResponse_descriptor,
        new String[] { "ExistingDevices", "HasMoreExistingDevices", "DeviceChanges", });
    internal_static_liveaction_analytics_api_device_manager_v2_ManageDevicesRequest_descriptor =
      getDescriptor().getMessageTypes().get(10);
    internal_static_liveaction_analytics_api_device_manager_v2_ManageDevicesRequest_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_device_manager_v2_ManageDevicesRequest_descriptor,
        new String[] { "DeviceChanges", "AckId", });
    internal_static_liveaction_analytics_api_device_manager_v2_ManageDevicesResponse_descriptor =
      getDescriptor().getMessageTypes().get(11);
    internal_static_liveaction_analytics_api_device_manager_v2_ManageDevicesResponse_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_device_manager_v2_ManageDevicesResponse_descriptor,
        new String[] { "AckId", });
    // Position 12 is Device, two places after ManageDevicesResponse at 11. If a message were
    // inserted earlier in the serialized data without updating these indices, this lookup would
    // return the wrong type, and building the table below would fail or bind the wrong fields.
    internal_static_liveaction_analytics_api_device_manager_v2_Device_descriptor =
      getDescriptor().getMessageTypes().get(12);
    // The seven names run from Name to EnableProcessing in field order. Each must match a field of
    // the Device descriptor, or reflective access cannot pair the field with its accessors.
    internal_static_liveaction_analytics_api_device_manager_v2_Device_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_device_manager_v2_Device_descriptor,
        new String[] { "Name", "NodeName", "DeviceSerial", "Address", "ProbeAddress", "Interfaces", "EnableProcessing", });
    internal_static_liveaction_analytics_api_device_manager_v2_Interface_descriptor =
      getDescriptor().getMessageTypes().get(13);
    // Interface names five fields. Four of them, InterfaceIndex, InterfaceAddress and the two
    // capacity fields, are message-typed, which is why InterfaceOrBuilder offers has-methods for
    // them.
    internal_static_liveaction_analytics_api_device_manager_v2_Interface_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_device_manager_v2_Interface_descriptor,
        new String[] { "InterfaceIndex", "InterfaceAddress", "InputCapacityBps", "OutputCapacityBps", "EnableProcessing", });
    // The final lookup at position 14 leaves DeviceChange as the last of the fifteen message
    // types, numbered 0 through 14.
    internal_static_liveaction_analytics_api_device_manager_v2_DeviceChange_descriptor =
      getDescriptor().getMessageTypes().get(14);
    internal_static_liveaction_analytics_api_device_manager_v2_DeviceChange_fieldAccessorTable = new
      com.google.protobuf.GeneratedMessageV3.FieldAccessorTable(
        internal_static_liveaction_analytics_api_device_manager_v2_DeviceChange_descriptor,
        new String[] { "ChangeType", "Device", });
    com.google.protobuf.EmptyProto.getDescriptor();
    com.google.protobuf.FieldMaskProto.getDescriptor();
    com.melritix.protobuf.event.v1.EventProto.getDescriptor();
    com.melritix.protobuf.net.v1.NetProto.getDescriptor();
    com.google.protobuf.WrappersProto.getDescriptor();
  }
}
