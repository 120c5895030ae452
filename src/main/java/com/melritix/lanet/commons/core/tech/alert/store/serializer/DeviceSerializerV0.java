/*
 * Encodes a DeviceSerial as the raw UTF-8 bytes of its serial string, with no length prefix.
 * Decoding turns the whole buffer back into the string, so a serial must fill its own buffer.
 */
package com.melritix.lanet.commons.core.tech.alert.store.serializer;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.io.serializer.AbstractSerializer;
import com.melritix.commons.io.serializer.SerializationException;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.nio.charset.Charset;

public class DeviceSerializerV0 extends AbstractSerializer<DeviceSerial> {

	private static final Charset UTF_CHARSET = Charset.forName("UTF-8");

	public int getSerializedSize() {
		return 0; // Variable size
	}

	@Override
	public void toBytes(CursorByteBuffer destinationBuffer, DeviceSerial object) {
		if (object == null) {
			throw new IllegalArgumentException("object is null");
		}

		final String serial = object.getSerialString();

		byte[] stringBytes = serial.getBytes(UTF_CHARSET);
		// Without a length prefix, the reader cannot tell where the serial ends and takes every
		// byte in the buffer.
		destinationBuffer.put(stringBytes);
	}

	@Override
	public DeviceSerial fromBytes(ByteBuffer sourceBuffer) throws SerializationException {
		if (sourceBuffer == null) {
			throw new IllegalArgumentException("buffer is null");
		}

		// Any failure while building the DeviceSerial is wrapped in a SerializationException with
		// an empty message.
		try {
			DeviceSerial deviceSerial = new DeviceSerial(new String(sourceBuffer.toByteArray(), UTF_CHARSET));
			return deviceSerial;
		} catch (Exception e) {
			throw new SerializationException("", e);
		}
	}

}
