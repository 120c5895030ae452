package com.melritix.commons.debug.tools.profiler;

import com.melritix.commons.debug.tools.profiler.ProfilerProtobuf.ProfilerEventMsg;
import com.melritix.commons.io.VlqWriter;
import com.melritix.commons.util.ValidationUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedOutputStream;
import java.util.zip.Checksum;

import net.jcip.annotations.NotThreadSafe;

/**
 * Writes profiler events to an output stream.
 */
@NotThreadSafe
public class ProfilerEventStreamWriter {

    /**
     * Must match what ProfilerEventStreamReader checks; changing it makes existing streams
     * unreadable.
     */
    public static final int MAGIC_NUMBER = 61929296;

    private final DataOutputStream out;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final VlqWriter vlqWriter = new VlqWriter();
    private final Checksum checksum = new CRC32();

    /**
     * Constructor
     * @param out where to write the contents (you probably want to use a buffered stream)
     * @throws IOException
     */
    public ProfilerEventStreamWriter(OutputStream out) throws IOException {
        ValidationUtils.checkNull(out);

        this.out = new DataOutputStream(out);

        this.out.writeInt(MAGIC_NUMBER);
        // Stream format version; the reader accepts only 1.
        this.out.writeInt(1);
    }

    /**
     * Writes a profiler event to the output stream.
     * @param event a valid profiler event.
     * @throws IOException if an I/O exception occurs
     */
    public void writeEvent(ProfilerEventMsg event) throws IOException {
        // Each record is a VLQ length, the message bytes, then their CRC32 as a 4-byte big-endian
        // int.
        ValidationUtils.checkNull(event);
        // The buffer and checksum are reused on every call, so concurrent calls would mix records.
        buffer.reset();
        checksum.reset();

        // Serialize the message to the buffer.  This is done to find out
        // the size of the serialized data and to be able to compute a CRC.
        event.writeTo(buffer);

        // Start with a VLQ containing the serialized size
        vlqWriter.writeUnsignedVlqInt(out, buffer.size());

        // Now write the protobuf message data
        OutputStream checked = new CheckedOutputStream(out, checksum);
        // The checksum covers the message bytes only, not the length prefix.
        buffer.writeTo(checked);

        // Finally, write a CRC32 of the protobuf message data
        out.writeInt((int) checksum.getValue());
    }
}
