package com.melritix.analytics_api.device_manager.v1;

import com.google.protobuf.Descriptors;
import com.google.protobuf.EmptyProto;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.FieldMaskProto;
import com.google.protobuf.GeneratedMessageV3;
import com.melritix.protobuf.event.v1.EventProto;
import com.melritix.protobuf.net.v1.NetProto;

public final class DeviceManagerProto {
	static final Descriptors.Descriptor internal_static_liveaction_analytics_api_device_manager_v1_ListDevicesRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_device_manager_v1_ListDevicesRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_liveaction_analytics_api_device_manager_v1_ListDevicesResponse_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_device_manager_v1_ListDevicesResponse_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_liveaction_analytics_api_device_manager_v1_GetDeviceRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_device_manager_v1_GetDeviceRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_liveaction_analytics_api_device_manager_v1_CreateDeviceRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_device_manager_v1_CreateDeviceRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_liveaction_analytics_api_device_manager_v1_UpdateDeviceRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_device_manager_v1_UpdateDeviceRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_liveaction_analytics_api_device_manager_v1_DeleteDeviceRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_device_manager_v1_DeleteDeviceRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_liveaction_analytics_api_device_manager_v1_StreamDevicesRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_device_manager_v1_StreamDevicesRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_liveaction_analytics_api_device_manager_v1_StreamDevicesResponse_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_device_manager_v1_StreamDevicesResponse_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_liveaction_analytics_api_device_manager_v1_WatchDevicesRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_device_manager_v1_WatchDevicesRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_liveaction_analytics_api_device_manager_v1_WatchDevicesResponse_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_device_manager_v1_WatchDevicesResponse_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_liveaction_analytics_api_device_manager_v1_ManageDevicesRequest_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_device_manager_v1_ManageDevicesRequest_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_liveaction_analytics_api_device_manager_v1_ManageDevicesResponse_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_device_manager_v1_ManageDevicesResponse_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_liveaction_analytics_api_device_manager_v1_Device_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_device_manager_v1_Device_fieldAccessorTable;
	static final Descriptors.Descriptor internal_static_liveaction_analytics_api_device_manager_v1_DeviceChange_descriptor;
	static final GeneratedMessageV3.FieldAccessorTable internal_static_liveaction_analytics_api_device_manager_v1_DeviceChange_fieldAccessorTable;
	private static Descriptors.FileDescriptor descriptor;

	static {
		String[] descriptorData = { "\n0liveaction/analytics_api/device_manager_v1.proto\u0012*liveaction.analytics_api.device_manager.v1\u001a\u001bgoogle/protobuf/empty.proto\u001a google/protobuf/field_mask.proto\u001a\"liveaction/protobuf/event_v1.proto\u001a liveaction/protobuf/net_v1.proto\"K\n\u0012ListDevicesRequest\u0012\u000e\n\u0006parent\u0018\u0001 \u0001(\t\u0012\u0011\n\tpage_size\u0018\u0002 \u0001(\u0005\u0012\u0012\n\npage_token\u0018\u0003 \u0001(\t\"s\n\u0013ListDevicesResponse\u0012C\n\u0007devices\u0018\u0001 \u0003(\u000b22.liveaction.analytics_api.device_manager.v1.Device\u0012\u0017\n\u000fnext_page_token\u0018\u0002 \u0001(\t\" \n\u0010GetDeviceRequest\u0012\f\n\u0004name\u0018\u0001 \u0001(\t\"Y\n\u0013CreateDeviceRequest\u0012B\n\u0006device\u0018\u0001 \u0001(\u000b22.liveaction.analytics_api.device_manager.v1.Device\"\u008a\u0001\n\u0013UpdateDeviceRequest\u0012B\n\u0006device\u0018\u0001 \u0001(\u000b22.liveaction.analytics_api.device_manager.v1.Device\u0012/\n\u000bupdate_mask\u0018\u0002 \u0001(\u000b2\u001a.google.protobuf.FieldMask\"#\n\u0013DeleteDeviceRequest\u0012\f\n\u0004name\u0018\u0001 \u0001(\t\"9\n\u0014StreamDevicesRequest\u0012\u000e\n\u0006parent\u0018\u0001 \u0001(\t\u0012\u0011\n\tpage_size\u0018\u0002 \u0001(\u0005\"\\\n\u0015StreamDevicesResponse\u0012C\n\u0007devices\u0018\u0001 \u0003(\u000b22.liveaction.analytics_api.device_manager.v1.Device\"Z\n\u0013WatchDevicesRequest\u0012\u000e\n\u0006parent\u0018\u0001 \u0001(\t\u0012 \n\u0018include_existing_devices\u0018\u0002 \u0001(\b\u0012\u0011\n\tpage_size\u0018\u0003 \u0001(\u0005\"\u00d9\u0001\n\u0014WatchDevicesResponse\u0012L\n\u0010existing_devices\u0018\u0001 \u0003(\u000b22.liveaction.analytics_api.device_manager.v1.Device\u0012!\n\u0019has_more_existing_devices\u0018\u0002 \u0001(\b\u0012P\n\u000edevice_changes\u0018\u0003 \u0003(\u000b28.liveaction.analytics_api.device_manager.v1.DeviceChange\"x\n\u0014ManageDevicesRequest\u0012P\n\u000edevice_changes\u0018\u0001 \u0003(\u000b28.liveaction.analytics_api.device_manager.v1.DeviceChange\u0012\u000e\n\u0006ack_id\u0018\u0002 \u0001(\u0005\"'\n\u0015ManageDevicesResponse\u0012\u000e\n\u0006ack_id\u0018\u0002 \u0001(\u0005\"\u0099\u0002\n\u0006Device\u0012\f\n\u0004name\u0018\u0001 \u0001(\t\u0012\u0011\n\tnode_name\u0018\u0002 \u0001(\t\u0012\u0015\n\rdevice_serial\u0018\u0003 \u0001(\t\u00128\n\u0007address\u0018\u0004 \u0001(\u000b2'.liveaction.protobuf.net.v1.Ipv4Address\u0012>\n\rprobe_address\u0018\u0005 \u0001(\u000b2'.liveaction.protobuf.net.v1.Ipv4Address\u0012D\n\u0013interface_addresses\u0018\u0006 \u0003(\u000b2'.liveaction.protobuf.net.v1.Ipv4Address\u0012\u0017\n\u000fdisable_netflow\u0018\u0007 \u0001(\b\"\u0091\u0001\n\fDeviceChange\u0012=\n\u000bchange_type\u0018\u0001 \u0001(\u000e2(.liveaction.protobuf.event.v1.ChangeType\u0012B\n\u0006device\u0018\u0002 \u0001(\u000b22.liveaction.analytics_api.device_manager.v1.Device2î\b\n\rDeviceManager\u0012\u0090\u0001\n\u000bListDevices\u0012>.liveaction.analytics_api.device_manager.v1.ListDevicesRequest\u001a?.liveaction.analytics_api.device_manager.v1.ListDevicesResponse\"\u0000\u0012\u007f\n\tGetDevice\u0012<.liveaction.analytics_api.device_manager.v1.GetDeviceRequest\u001a2.liveaction.analytics_api.device_manager.v1.Device\"\u0000\u0012\u0085\u0001\n\fCreateDevice\u0012?.liveaction.analytics_api.device_manager.v1.CreateDeviceRequest\u001a2.liveaction.analytics_api.device_manager.v1.Device\"\u0000\u0012\u0085\u0001\n\fUpdateDevice\u0012?.liveaction.analytics_api.device_manager.v1.UpdateDeviceRequest\u001a2.liveaction.analytics_api.device_manager.v1.Device\"\u0000\u0012i\n\fDeleteDevice\u0012?.liveaction.analytics_api.device_manager.v1.DeleteDeviceRequest\u001a\u0016.google.protobuf.Empty\"\u0000\u0012\u0098\u0001\n\rStreamDevices\u0012@.liveaction.analytics_api.device_manager.v1.StreamDevicesRequest\u001aA.liveaction.analytics_api.device_manager.v1.StreamDevicesResponse\"\u00000\u0001\u0012\u0095\u0001\n\fWatchDevices\u0012?.liveaction.analytics_api.device_manager.v1.WatchDevicesRequest\u001a@.liveaction.analytics_api.device_manager.v1.WatchDevicesResponse\"\u00000\u0001\u0012\u009a\u0001\n\rManageDevices\u0012@.liveaction.analytics_api.device_manager.v1.ManageDevicesRequest\u001aA.liveaction.analytics_api.device_manager.v1.ManageDevicesResponse\"\u0000(\u00010\u0001BF\n.com.liveaction.analytics_api.device_manager.v1B\u0012DeviceManagerProtoP\u0001b\u0006proto3" };

		DeviceManagerProto.descriptor = Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData,
				new Descriptors.FileDescriptor[] { EmptyProto.getDescriptor(), FieldMaskProto.getDescriptor(),
						EventProto.getDescriptor(), NetProto.getDescriptor() });

		internal_static_liveaction_analytics_api_device_manager_v1_ListDevicesRequest_descriptor = (Descriptors.Descriptor) DeviceManagerProto
				.getDescriptor().getMessageTypes().get(0);
		internal_static_liveaction_analytics_api_device_manager_v1_ListDevicesRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_ListDevicesRequest_descriptor,
				new String[] { "Parent", "PageSize", "PageToken" });

		internal_static_liveaction_analytics_api_device_manager_v1_ListDevicesResponse_descriptor = (Descriptors.Descriptor) DeviceManagerProto
				.getDescriptor().getMessageTypes().get(1);
		internal_static_liveaction_analytics_api_device_manager_v1_ListDevicesResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_ListDevicesResponse_descriptor,
				new String[] { "Devices", "NextPageToken" });

		internal_static_liveaction_analytics_api_device_manager_v1_GetDeviceRequest_descriptor = (Descriptors.Descriptor) DeviceManagerProto
				.getDescriptor().getMessageTypes().get(2);
		internal_static_liveaction_analytics_api_device_manager_v1_GetDeviceRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_GetDeviceRequest_descriptor,
				new String[] { "Name" });

		internal_static_liveaction_analytics_api_device_manager_v1_CreateDeviceRequest_descriptor = (Descriptors.Descriptor) DeviceManagerProto
				.getDescriptor().getMessageTypes().get(3);
		internal_static_liveaction_analytics_api_device_manager_v1_CreateDeviceRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_CreateDeviceRequest_descriptor,
				new String[] { "Device" });

		internal_static_liveaction_analytics_api_device_manager_v1_UpdateDeviceRequest_descriptor = (Descriptors.Descriptor) DeviceManagerProto
				.getDescriptor().getMessageTypes().get(4);
		internal_static_liveaction_analytics_api_device_manager_v1_UpdateDeviceRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_UpdateDeviceRequest_descriptor,
				new String[] { "Device", "UpdateMask" });

		internal_static_liveaction_analytics_api_device_manager_v1_DeleteDeviceRequest_descriptor = (Descriptors.Descriptor) DeviceManagerProto
				.getDescriptor().getMessageTypes().get(5);
		internal_static_liveaction_analytics_api_device_manager_v1_DeleteDeviceRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_DeleteDeviceRequest_descriptor,
				new String[] { "Name" });

		internal_static_liveaction_analytics_api_device_manager_v1_StreamDevicesRequest_descriptor = (Descriptors.Descriptor) DeviceManagerProto
				.getDescriptor().getMessageTypes().get(6);
		internal_static_liveaction_analytics_api_device_manager_v1_StreamDevicesRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_StreamDevicesRequest_descriptor,
				new String[] { "Parent", "PageSize" });

		internal_static_liveaction_analytics_api_device_manager_v1_StreamDevicesResponse_descriptor = (Descriptors.Descriptor) DeviceManagerProto
				.getDescriptor().getMessageTypes().get(7);
		internal_static_liveaction_analytics_api_device_manager_v1_StreamDevicesResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_StreamDevicesResponse_descriptor,
				new String[] { "Devices" });

		internal_static_liveaction_analytics_api_device_manager_v1_WatchDevicesRequest_descriptor = (Descriptors.Descriptor) DeviceManagerProto
				.getDescriptor().getMessageTypes().get(8);
		internal_static_liveaction_analytics_api_device_manager_v1_WatchDevicesRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_WatchDevicesRequest_descriptor,
				new String[] { "Parent", "IncludeExistingDevices", "PageSize" });

		internal_static_liveaction_analytics_api_device_manager_v1_WatchDevicesResponse_descriptor = (Descriptors.Descriptor) DeviceManagerProto
				.getDescriptor().getMessageTypes().get(9);
		internal_static_liveaction_analytics_api_device_manager_v1_WatchDevicesResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_WatchDevicesResponse_descriptor,
				new String[] { "ExistingDevices", "HasMoreExistingDevices", "DeviceChanges" });

		internal_static_liveaction_analytics_api_device_manager_v1_ManageDevicesRequest_descriptor = (Descriptors.Descriptor) DeviceManagerProto
				.getDescriptor().getMessageTypes().get(10);
		internal_static_liveaction_analytics_api_device_manager_v1_ManageDevicesRequest_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_ManageDevicesRequest_descriptor,
				new String[] { "DeviceChanges", "AckId" });

		internal_static_liveaction_analytics_api_device_manager_v1_ManageDevicesResponse_descriptor = (Descriptors.Descriptor) DeviceManagerProto
				.getDescriptor().getMessageTypes().get(11);
		internal_static_liveaction_analytics_api_device_manager_v1_ManageDevicesResponse_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_ManageDevicesResponse_descriptor,
				new String[] { "AckId" });

		internal_static_liveaction_analytics_api_device_manager_v1_Device_descriptor = (Descriptors.Descriptor) DeviceManagerProto
				.getDescriptor().getMessageTypes().get(12);
		internal_static_liveaction_analytics_api_device_manager_v1_Device_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_Device_descriptor,
				new String[] { "Name", "NodeName", "DeviceSerial", "Address", "ProbeAddress", "InterfaceAddresses",
						"DisableNetflow" });

		internal_static_liveaction_analytics_api_device_manager_v1_DeviceChange_descriptor = (Descriptors.Descriptor) DeviceManagerProto
				.getDescriptor().getMessageTypes().get(13);
		internal_static_liveaction_analytics_api_device_manager_v1_DeviceChange_fieldAccessorTable = new GeneratedMessageV3.FieldAccessorTable(
				DeviceManagerProto.internal_static_liveaction_analytics_api_device_manager_v1_DeviceChange_descriptor,
				new String[] { "ChangeType", "Device" });

		EmptyProto.getDescriptor();
		FieldMaskProto.getDescriptor();
		EventProto.getDescriptor();
		NetProto.getDescriptor();
	}

	private DeviceManagerProto() {
	}

	public static void registerAllExtensions(ExtensionRegistryLite registry) {
	}

	public static void registerAllExtensions(ExtensionRegistry registry) {
		registerAllExtensions((ExtensionRegistryLite) registry);
	}

	public static Descriptors.FileDescriptor getDescriptor() {
		return DeviceManagerProto.descriptor;
	}
}
