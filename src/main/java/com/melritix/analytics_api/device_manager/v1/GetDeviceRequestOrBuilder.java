/*
 * Reads a get-device request's name from a message or builder, as text or bytes.
 */
package com.melritix.analytics_api.device_manager.v1;

import com.google.protobuf.ByteString;
import com.google.protobuf.MessageOrBuilder;

public interface GetDeviceRequestOrBuilder extends MessageOrBuilder {
	String getName();

	ByteString getNameBytes();
}
