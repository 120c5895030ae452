/*
 * Encodes a MachineKeyInfo as a fixed 269-byte record: version byte 0, an 8-byte timestamp, 256
 * key bytes, then a 4-byte Adler-32 checksum of the preceding 265 bytes. fromBytes checks length,
 * version and checksum in that order. It reports every failure as SerializationException, which
 * MachineKey treats as a corrupt value.
 */
package com.melritix.lanet.server.machinekey;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.util.BufferUtils;
import com.melritix.commons.io.serializer.AbstractSerializer;
import com.melritix.commons.io.serializer.SerializationException;

final class MachineKeyInfoSerializer extends AbstractSerializer<MachineKeyInfo> {

	/**
	 * 1 + 8 + 256 + 4 = 269 bytes.
	 */
	private static final int SERIALIZED_SIZE = 1 // serialization version
			+ 8 // timestamp
			+ MachineKey.MACHINE_KEY_LENGTH_BYTES // machine key bytes
			+ 4; // checksum

	private static final int CHECKSUM_OFFSET = 1 // serialization version
			+ 8 // timestamp
			+ MachineKey.MACHINE_KEY_LENGTH_BYTES; // machine key bytes

	public int getSerializedSize() {
		return SERIALIZED_SIZE;
	}

	@Override
	public void toBytes(CursorByteBuffer buffer,
			MachineKeyInfo machineKeyInfo) {
		int start = buffer.position();
		buffer.putByte(0); // serialization scheme version
		buffer.putLong(machineKeyInfo.getTimestamp());
		buffer.put(machineKeyInfo.getMachineKeyBytes());
		// The checksum covers only the bytes this call wrote, from start up to the current
		// position, so it stays correct when the buffer already holds earlier data.
		int checksum = BufferUtils.checksumAdler32(buffer.view(start, buffer
				.position()));
		buffer.putInt(checksum);
	}

	@Override
	public MachineKeyInfo fromBytes(ByteBuffer buffer)
			throws SerializationException {
		if (buffer.length() != SERIALIZED_SIZE) {
			throw new SerializationException(
					String.format(
							"invalid machine key info (length was %,d but should be %,d)",
							buffer.length(), SERIALIZED_SIZE));
		}
		try {
			CursorByteBuffer in = buffer.cursor();
			byte version = in.getByte();
			if (version != 0) {
				throw new SerializationException(
						String.format(
								"invalid machine key info (unknown serialization version: %,d)",
								version));
			}

			long timestamp = in.getLong();
			ImmutableByteBuffer machineKeyBytes = in.viewRelative(
					MachineKey.MACHINE_KEY_LENGTH_BYTES)
					.toImmutableByteBuffer();

			int storedChecksum = in.getInt();
			// Recomputes over bytes 0 to 264 of the whole buffer; this lines up with the write
			// side because the length check means the record is exactly the whole buffer.
			int calculatedChecksum = BufferUtils.checksumAdler32(buffer
					.view(0, CHECKSUM_OFFSET));
			if (storedChecksum != calculatedChecksum) {
				throw new SerializationException(
						"invalid machine key info (checksum failed)");
			}

			return new MachineKeyInfo(timestamp, machineKeyBytes);
		} catch (SerializationException se) {
			throw se;
		} catch (Exception e) {
			throw new SerializationException("failed to deserialize", e);
		}
	}

}
