package com.melritix.commons.debug.tools.profiler;

import com.melritix.commons.debug.tools.profiler.ProfilerProtobuf.ProfilerEventMsg;
import com.melritix.commons.io.IoUtils;
import com.melritix.commons.io.LimitInputStream;
import com.melritix.commons.io.VlqReader;
import com.melritix.commons.util.ValidationUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.Checksum;

import net.jcip.annotations.NotThreadSafe;

/**
 * Reads profiler events from a stream.
 * <p>
 * Note: the event stream should be a file or ByteBuffer of profiler data.
 */
@NotThreadSafe
public class ProfilerEventStreamReader {

    private final DataInputStream in;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final VlqReader vlqReader = new VlqReader();
    private final Checksum checksum = new CRC32();

    /**
     * Constructor
     * @param in profiler event stream.
     * @throws IOException if the stream doesn't contain valid profiler messages
     */
    public ProfilerEventStreamReader(InputStream in) throws IOException {
        ValidationUtils.checkNull(in);

        this.in = new DataInputStream(in);

        // the stream MUST start with a magic number and a version number
        int magicNumber = this.in.readInt();
        // Both header ints are big-endian, matching DataOutputStream.writeInt in the writer.
        if (magicNumber != ProfilerEventStreamWriter.MAGIC_NUMBER) {
            throw new IOException(String.format("not a profiler event stream (magic number doesn't match: 0x%x",
                    magicNumber));
        }

        int version = this.in.readInt();
        // Only version 1 is understood; any other value is rejected before any event is read.
        if (version != 1) {
            throw new IOException(String.format("unsupported stream version: %d", version));
        }
    }

    /**
     * Reads the next event from a profiler stream.
     * @return the next profiler event message.
     * @throws IOException if there was a problem reading an event or if its checksum value was invalid.
     */
    public ProfilerEventMsg readEvent() throws IOException {
        buffer.reset();
        checksum.reset();

        int length = vlqReader.readUnsignedVlqInt(in);
        // A zero length is rejected, so every event must serialize to at least one byte.
        if (length <= 0) {
            throw new IOException("invalid message length: " + length);
        }

        // The limit keeps the copy from reading into the checksum that follows; the CRC covers
        // only the message bytes.
        InputStream checked = new CheckedInputStream(new LimitInputStream(in, length), checksum);
        IoUtils.copyStream(checked, buffer);

        // A CRC32 value fits in 32 bits, so the int cast keeps all of it and matches the writer's
        // cast.
        int expectedChecksum = (int) checksum.getValue();
        int actualChecksum = in.readInt();
        if (actualChecksum != expectedChecksum) {
            throw new IOException(String.format("checksum failed; expected 0x%x but was 0x%08x",
                    expectedChecksum,
                    actualChecksum));
        }

        // Parsed only after the checksum matches, so corrupt bytes never reach the protobuf
        // parser.
        return ProfilerEventMsg.parseFrom(new ByteArrayInputStream(buffer.toByteArray()));
    }
}
