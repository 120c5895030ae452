/*
 * Pairs a creation time with exactly 256 key bytes and rejects null or wrong-length bytes at
 * construction, so every instance holds a full-length key.
 */
package com.melritix.lanet.server.machinekey;

import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.util.BufferUtils;

import net.jcip.annotations.Immutable;

@Immutable
public final class MachineKeyInfo {

	private final long timestamp;

	private final ImmutableByteBuffer machineKeyBytes;

	public MachineKeyInfo(long timestamp,
			ImmutableByteBuffer machineKeyBytes) {
		if (machineKeyBytes == null) {
			throw new IllegalArgumentException("machineKeyBytes is null");
		}
		if (machineKeyBytes.length() != MachineKey.MACHINE_KEY_LENGTH_BYTES) {
			throw new IllegalArgumentException(
					String.format(
							"machineKeyBytes.length must be %,d; was %,d",
							MachineKey.MACHINE_KEY_LENGTH_BYTES,
							machineKeyBytes.length()));
		}
		this.timestamp = timestamp;
		this.machineKeyBytes = machineKeyBytes;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public ImmutableByteBuffer getMachineKeyBytes() {
		return machineKeyBytes;
	}

	/**
	 * Delegates to BufferUtils.checksumSha256 over the key bytes; MachineKey logs the result as 16
	 * hex digits.
	 */
	public long getMachineKeyChecksum() {
		return BufferUtils.checksumSha256(machineKeyBytes);
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof MachineKeyInfo)) {
			return false;
		}
		MachineKeyInfo mki = (MachineKeyInfo) o;
		return timestamp == mki.timestamp
				&& machineKeyBytes.equals(mki.machineKeyBytes);
	}

	@Override
	public int hashCode() {
		// XORs the low 32 bits of the timestamp with the bytes' hash, so it agrees with equals,
		// which compares both.
		return (int) timestamp ^ machineKeyBytes.hashCode();
	}

}
