package com.melritix.epic.impl.common;

import java.io.BufferedInputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.function.Supplier;
import java.util.zip.Checksum;

/**
 * Buffered sequential reader of a store file, the counterpart of {@link FileWriter}.
 * <p>
 * Checksums nest: {@link #startChecksum()} opens a checksum over every byte read from then on,
 * and {@link #verifyChecksum()} closes the innermost one and compares it with the 8-byte
 * big-endian value that follows it in the file. The stored checksum bytes count towards any
 * checksum still open around it, as they do when written.
 */
public final class FileReader extends InputStream implements DataInput {

    private static final int BUFFER_SIZE_BYTES = 64 * 1024;

    private final File file;
    private final InputStream in;
    private final DataInputStream dataIn;
    private final Supplier<Checksum> checksumFactory;
    private final boolean enableReadCount;

    /** Open checksums, innermost first. */
    private final Deque<Checksum> checksums = new ArrayDeque<>();

    private long bytesRead;

    private FileReader(Builder builder) throws IOException {
        this.file = builder.file;
        this.checksumFactory = builder.checksumFactory;
        this.enableReadCount = builder.enableReadCount;
        this.in = new BufferedInputStream(new FileInputStream(file), BUFFER_SIZE_BYTES);
        // DataInput reads come back through this stream's read methods, so they are counted and
        // checksummed too.
        this.dataIn = new DataInputStream(this);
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
     * Closes the innermost checksum and reads the stored value that follows it.
     *
     * @return true if the stored value equals the checksum of the bytes read since its start
     */
    public boolean verifyChecksum() throws IOException {
        if (checksums.isEmpty()) {
            throw new IllegalStateException("no checksum started: " + file);
        }
        // The value is taken before the stored checksum is read, so its bytes are not part of it.
        long actual = checksums.pop().getValue();
        long expected = dataIn.readLong();
        return expected == actual;
    }

    public long getBytesRead() {
        if (!enableReadCount) {
            throw new IllegalStateException("read count not enabled: " + file);
        }
        return bytesRead;
    }

    @Override
    public int read() throws IOException {
        int b = in.read();
        if (b >= 0) {
            ++bytesRead;
            for (Checksum checksum : checksums) {
                checksum.update(b);
            }
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = in.read(b, off, len);
        if (n > 0) {
            bytesRead += n;
            for (Checksum checksum : checksums) {
                checksum.update(b, off, n);
            }
        }
        return n;
    }

    @Override
    public long skip(long n) throws IOException {
        // Skipped bytes are read, so open checksums still cover them.
        byte[] buffer = new byte[(int) Math.min(Math.max(n, 0), 8192)];
        long remaining = n;
        while (remaining > 0) {
            int r = read(buffer, 0, (int) Math.min(remaining, buffer.length));
            if (r < 0) {
                break;
            }
            remaining -= r;
        }
        return n - Math.max(remaining, 0);
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    // DataInput

    @Override
    public void readFully(byte[] b) throws IOException {
        dataIn.readFully(b);
    }

    @Override
    public void readFully(byte[] b, int off, int len) throws IOException {
        dataIn.readFully(b, off, len);
    }

    @Override
    public int skipBytes(int n) throws IOException {
        return (int) skip(n);
    }

    @Override
    public boolean readBoolean() throws IOException {
        return dataIn.readBoolean();
    }

    @Override
    public byte readByte() throws IOException {
        return dataIn.readByte();
    }

    @Override
    public int readUnsignedByte() throws IOException {
        return dataIn.readUnsignedByte();
    }

    @Override
    public short readShort() throws IOException {
        return dataIn.readShort();
    }

    @Override
    public int readUnsignedShort() throws IOException {
        return dataIn.readUnsignedShort();
    }

    @Override
    public char readChar() throws IOException {
        return dataIn.readChar();
    }

    @Override
    public int readInt() throws IOException {
        return dataIn.readInt();
    }

    @Override
    public long readLong() throws IOException {
        return dataIn.readLong();
    }

    @Override
    public float readFloat() throws IOException {
        return dataIn.readFloat();
    }

    @Override
    public double readDouble() throws IOException {
        return dataIn.readDouble();
    }

    @Override
    @Deprecated
    public String readLine() throws IOException {
        return dataIn.readLine();
    }

    @Override
    public String readUTF() throws IOException {
        return dataIn.readUTF();
    }

    @Override
    public String toString() {
        return "FileReader[" + file + "]";
    }

    public static final class Builder {

        private final File file;
        private Supplier<Checksum> checksumFactory;
        private boolean enableReadCount;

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

        public Builder setEnableReadCount(boolean enableReadCount) {
            this.enableReadCount = enableReadCount;
            return this;
        }

        public FileReader build() throws IOException {
            return new FileReader(this);
        }
    }
}
