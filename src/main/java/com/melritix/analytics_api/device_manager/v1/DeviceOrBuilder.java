/*
 * Read accessors shared by a device message and its builder, so code can inspect either one; text
 * fields come as String and as raw bytes, and the addresses are nested messages.
 */
package com.melritix.analytics_api.device_manager.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;
import com.melritix.protobuf.net.v1.Ipv4Address;
import com.melritix.protobuf.net.v1.Ipv4AddressOrBuilder;

import java.util.List;

public interface DeviceOrBuilder extends MessageOrBuilder {

	String getName();

	ByteString getNameBytes();

	String getNodeName();

	ByteString getNodeNameBytes();

	String getDeviceSerial();

	ByteString getDeviceSerialBytes();

	/**
	 * Separates a set address from an unset one, which getAddress alone cannot show.
	 */
	boolean hasAddress();

	Ipv4Address getAddress();

	Ipv4AddressOrBuilder getAddressOrBuilder();

	boolean hasProbeAddress();

	Ipv4Address getProbeAddress();

	Ipv4AddressOrBuilder getProbeAddressOrBuilder();

	List<Ipv4Address> getInterfaceAddressesList();

	/**
	 * Valid indexes run from zero to getInterfaceAddressesCount() minus one.
	 */
	Ipv4Address getInterfaceAddresses(int i);

	int getInterfaceAddressesCount();

	List<? extends Ipv4AddressOrBuilder> getInterfaceAddressesOrBuilderList();

	Ipv4AddressOrBuilder getInterfaceAddressesOrBuilder(int i);

	boolean getDisableNetflow();
}
