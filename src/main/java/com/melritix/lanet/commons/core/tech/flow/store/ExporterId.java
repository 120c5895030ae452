/*
 * Wraps the raw bytes that identify an exporter in an immutable buffer and converts between those
 * bytes and two forms: an IPv4 address stored as four bytes, or a device serial string stored as
 * two bytes per char. The bytes carry no tag for their kind, so readers decide by length: toString
 * treats exactly four bytes as an address and anything else as a serial, and falls back to hex
 * when decoding fails. Equality, hashing and ordering all work on the bytes alone.
 */
package com.melritix.lanet.commons.core.tech.flow.store;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.io.buffer.util.BufferUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;

import java.io.Serializable;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Uniquely identifies an exporter, either by its IPv4 address or by its device serial.
 *
 */
@Immutable
public final class ExporterId implements Serializable, Comparable<ExporterId> {
    /**
     * Static, so it is not part of the serialized form.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * The only instance state; every constructor and factory ends up storing a buffer here, and
     * every conversion reads from it.
     */
    private final ImmutableByteBuffer data;

    public ExporterId(ByteBuffer data) {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }

        this.data = data.toImmutableByteBuffer();
    }

    public ExporterId(byte[] data) {
        if (data == null) {
            throw new IllegalArgumentException("data is null");
        }

        this.data = ByteBufferUtils.toImmutableByteBuffer(data);
    }

    public static ExporterId fromIpv4Address(Ipv4Address address) {
        if (address == null) {
            throw new IllegalArgumentException("address is null");
        }

        // The address's int value is written at index 0, so the id is exactly 4 bytes long, the
        // length that toIpv4Address and toString test for.
        ImmutableByteBufferBuilder buffer = new ImmutableByteBufferBuilder(4);
        buffer.putInt(0, address.getValue());
        return new ExporterId(buffer.freeze());
    }

    public static ExporterId fromDeviceSerial(DeviceSerial serial) {
        if (serial == null) {
            throw new IllegalArgumentException("serial is null");
        }

        // A serial goes through fromString, so it is encoded char by char like any other string.
        return fromString(serial.getSerialString());
    }

    public static ExporterId fromString(String s) {
        if (s == null) {
            throw new IllegalArgumentException("s is null");
        }

        // Capacity is two bytes per char, matching putChar; a two-char string such as "AB" yields
        // four bytes, the same length as an IPv4 id, and an empty string yields a zero-length id.
        ImmutableByteBufferBuilder buffer = new ImmutableByteBufferBuilder(s.length() * 2);
        for (int i = 0; i < s.length(); i++) {
            buffer.putChar(s.charAt(i));
        }

        return new ExporterId(buffer.freeze());
    }

    /**
     * Converts each serial in list order; a null element fails with the same
     * IllegalArgumentException as the single-value factory, so no partial list is returned.
     */
    public static List<ExporterId> fromDeviceSerial(List<DeviceSerial> serials) {
        if (serials == null) {
            throw new IllegalArgumentException("serial is null");
        }

        List<ExporterId> exporterIds = new ArrayList<>();
        for (DeviceSerial serial : serials) {
            exporterIds.add(fromDeviceSerial(serial));
        }

        return exporterIds;
    }

    public static Ipv4Address toIpv4Address(ExporterId exporterId)
            throws InvalidDataException {
        if (exporterId == null) {
            throw new IllegalArgumentException("exporterId is null");
        }

        // Only the length is checked, so any four-byte id, including one built from a two-char
        // string, decodes as an address.
        if (exporterId.data.length() != 4) {
            throw new InvalidDataException("not an ipv4 address");
        }
        return new Ipv4Address(exporterId.data.toByteArray());
    }

    public static DeviceSerial toDeviceSerial(ExporterId exporterId)
            throws InvalidDataException {
        if (exporterId == null) {
            throw new IllegalArgumentException("exporterId is null");
        }

        try {
            // Reads chars from a fresh cursor until the position reaches the length, so a
            // four-byte id also decodes, as a two-char serial.
            CursorByteBuffer buffer = exporterId.data.cursor();
            StringBuilder buf = new StringBuilder(buffer.length() / 2);
            while (buffer.position() < buffer.length()) {
                buf.append(buffer.getChar());
            }
            return new DeviceSerial(buf.toString());
        } catch (BufferUnderflowException bue) {
            throw new InvalidDataException("not a device serial string");
        }
    }

    /**
     * Returns null instead of throwing when the bytes cannot be decoded, after logging a warning;
     * a null argument still throws IllegalArgumentException from toDeviceSerial.
     */
    public static DeviceSerial toDeviceSerialNoException(ExporterId exporterId) {
        try {
            return toDeviceSerial(exporterId);
        } catch (InvalidDataException e) {
            LOGGER.warn("Unable to convert exporter ID \"" + exporterId + "\" to a DeviceSerial value");
            return null;
        }
    }

    /**
     * Converts in iteration order and stops at the first undecodable id, rethrowing unchecked with
     * the original cause; an empty collection gives an empty list.
     */
    public static List<DeviceSerial> toDeviceSerials(Collection<ExporterId> exporterIds) {
        List<DeviceSerial> serials = new ArrayList<>();
        for (ExporterId exporterId : exporterIds) {
            try {
                serials.add(exporterId.toDeviceSerial());
            } catch (InvalidDataException e) {
                throw new IllegalArgumentException("Could not turn " + exporterId + " into a device serial...", e);
            }
        }
        return serials;
    }

    public Ipv4Address toIpv4Address()
            throws InvalidDataException {
        return toIpv4Address(this);
    }

    public DeviceSerial toDeviceSerial() throws InvalidDataException {
        return toDeviceSerial(this);
    }

    public ImmutableByteBuffer getData() {
        return data;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof ExporterId)) {
            return false;
        }

        ExporterId ei = (ExporterId) o;
        // Compares the buffers, and hashCode uses the same buffer, so equal ids hash alike.
        return this.data.equals(ei.data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder buf = new StringBuilder();
        buf.append("ExporterId[");
        try {
            // Length alone picks the form; here toIpv4Address cannot throw, because its only check
            // has just passed.
            if (data.length() == 4) {
                buf.append(toIpv4Address().format());
            } else {
                buf.append(toDeviceSerial().getSerialString());
            }
        } catch (InvalidDataException ide) {
            // When serial decoding fails the raw bytes are shown in hex, so toString never lets
            // InvalidDataException escape.
            buf.append(BufferUtils.hex(this.data));
        }
        buf.append("]");

        return buf.toString();
    }

    @Override
    public int compareTo(ExporterId o) {
        if (o == null) {
            throw new IllegalArgumentException("o is null");
        }

        // Orders byte by byte; bytes are compared as signed values, so 0x80 sorts before 0x7F.
        int len1 = data.length();
        int len2 = o.data.length();
        int length = Math.min(len1, len2);
        for (int i = 0; i < length; i++) {
            byte b1 = data.getByte(i);
            byte b2 = o.data.getByte(i);
            if (b1 < b2) {
                return -1;
            } else if (b1 > b2) {
                return 1;
            }
        }
        // When one id is a prefix of the other, the shorter sorts first, e.g. {1} before {1, 0};
        // equal length and bytes give 0.
        return len1 < len2 ? -1 : (len1 > len2 ? 1 : 0);
    }
}
