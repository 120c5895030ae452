package com.melritix.epic.impl.common;

import com.melritix.commons.io.ThreadedOutputStream;

import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;
import java.util.zip.Checksum;

/**
 * Sequential writer of a new store file, the counterpart of {@link FileReader}.
 * <p>
 * Checksums nest: {@link #startChecksum()} opens a checksum over every byte written from then on,
 * and {@link #writeChecksum()} closes the innermost one and writes its value as an 8-byte
 * big-endian long. Those 8 bytes count towards any checksum still open around it.
 */
public final class FileWriter extends OutputStream implements DataOutput {

    private final File file;
    private final FileOutputStream fileOut;
    private final OutputStream out;
    private final DataOutputStream dataOut;
    private final Supplier<Checksum> checksumFactory;
    private final boolean enableWriteCount;
    private final boolean syncOnClose;

    /** Open checksums, innermost first. */
    private final Deque<Checksum> checksums = new ArrayDeque<>();

    private long position;
    private boolean closed;

    private FileWriter(Builder builder) throws IOException {
        this.file = builder.file;
        this.checksumFactory = builder.checksumFactory;
        this.enableWriteCount = builder.enableWriteCount;
        this.syncOnClose = builder.syncOnClose;

        this.fileOut = new FileOutputStream(file);
        OutputStream o = fileOut;
        if (builder.enableThreadedWrite) {
            o = new ThreadedOutputStream(o);
        }
        if (builder.enableBuffering) {
            o = new BufferedOutputStream(o, builder.bufferSizeBytes);
        }
        this.out = o;
        // DataOutput writes come back through this stream's write methods, so they are counted
        // and checksummed too.
        this.dataOut = new DataOutputStream(this);
    }

    public File getFile() {
        return file;
    }

    public void startChecksum() {
        if (checksumFactory == null) {
            throw new IllegalStateException("no checksum factory set: " + file);
        }
        checksums.push(checksumFactory.get());
    }

    /**
     * Closes the innermost checksum and writes its value.
     */
    public void writeChecksum() throws IOException {
        if (checksums.isEmpty()) {
            throw new IllegalStateException("no checksum started: " + file);
        }
        writeLong(checksums.pop().getValue());
    }

    /**
     * @return the number of bytes written to the file, buffered ones included
     */
    public long getBytesWritten() {
        if (!enableWriteCount) {
            throw new IllegalStateException("write count not enabled: " + file);
        }
        return position;
    }

    /**
     * @return the file offset at which the next byte is written
     */
    public long getPosition() {
        return position;
    }

    @Override
    public void write(int b) throws IOException {
        out.write(b);
        ++position;
        for (Checksum checksum : checksums) {
            checksum.update(b);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
        position += len;
        for (Checksum checksum : checksums) {
            checksum.update(b, off, len);
        }
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        if (closed) {
            return;
        }
        closed = true;
        try {
            out.flush();
            if (syncOnClose) {
                fileOut.getFD().sync();
            }
        } finally {
            out.close();
        }
    }

    // DataOutput

    @Override
    public void writeBoolean(boolean v) throws IOException {
        dataOut.writeBoolean(v);
    }

    @Override
    public void writeByte(int v) throws IOException {
        dataOut.writeByte(v);
    }

    @Override
    public void writeShort(int v) throws IOException {
        dataOut.writeShort(v);
    }

    @Override
    public void writeChar(int v) throws IOException {
        dataOut.writeChar(v);
    }

    @Override
    public void writeInt(int v) throws IOException {
        dataOut.writeInt(v);
    }

    @Override
    public void writeLong(long v) throws IOException {
        dataOut.writeLong(v);
    }

    @Override
    public void writeFloat(float v) throws IOException {
        dataOut.writeFloat(v);
    }

    @Override
    public void writeDouble(double v) throws IOException {
        dataOut.writeDouble(v);
    }

    @Override
    public void writeBytes(String s) throws IOException {
        dataOut.writeBytes(s);
    }

    @Override
    public void writeChars(String s) throws IOException {
        dataOut.writeChars(s);
    }

    @Override
    public void writeUTF(String s) throws IOException {
        dataOut.writeUTF(s);
    }

    @Override
    public String toString() {
        return "FileWriter[" + file + "]";
    }

    public static final class Builder {

        private static final int DEFAULT_BUFFER_SIZE_BYTES = 64 * 1024;

        private final File file;
        private Supplier<Checksum> checksumFactory;
        private boolean enableWriteCount;
        private boolean enableBuffering = true;
        private boolean enableThreadedWrite;
        private int bufferSizeBytes = DEFAULT_BUFFER_SIZE_BYTES;
        private boolean syncOnClose;

        public Builder(File file) {
            if (file == null) {
                throw new IllegalArgumentException("file is null");
            }
            this.file = file;
        }

        public Builder setChecksumFactory(Supplier<Checksum> checksumFactory) {
            this.checksumFactory = checksumFactory;
            return this;
        }

        public Builder setEnableWriteCount(boolean enableWriteCount) {
            this.enableWriteCount = enableWriteCount;
            return this;
        }

        public Builder setEnableBuffering(boolean enableBuffering) {
            this.enableBuffering = enableBuffering;
            return this;
        }

        public Builder setEnableThreadedWrite(boolean enableThreadedWrite) {
            this.enableThreadedWrite = enableThreadedWrite;
            return this;
        }

        public Builder setBufferSizeBytes(int bufferSizeBytes) {
            if (bufferSizeBytes < 1) {
                throw new IllegalArgumentException("bufferSizeBytes is less than one: " + bufferSizeBytes);
            }
            this.bufferSizeBytes = bufferSizeBytes;
            return this;
        }

        public Builder setSyncOnClose(boolean syncOnClose) {
            this.syncOnClose = syncOnClose;
            return this;
        }

        public FileWriter build() throws IOException {
            return new FileWriter(this);
        }
    }
}
