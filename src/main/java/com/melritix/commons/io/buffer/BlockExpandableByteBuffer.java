/*
 * Stores a growable byte sequence as a list of equal-sized, power-of-two byte arrays taken from a
 * BlockAllocator. A logical index is split into a block number (shift by blockBits) and an offset
 * inside that block (mask with blockMask). Writes first call ensureCapacity to append blocks until
 * the capacity covers the end of the write, then raise length if needed. Reads, comparisons and
 * transfers are bounded by length, not capacity. Every multi-byte operation copies in chunks that
 * never cross a block boundary. Shrinking the length zeroes the tail of the last kept block and
 * hands whole unused blocks back to the allocator.
 */
package com.melritix.commons.io.buffer;

import com.melritix.commons.io.buffer.util.BasicBlockAllocator;
import com.melritix.commons.io.buffer.util.BlockAllocator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.NotThreadSafe;

/**
 * A byte buffer that increases its storage (capacity) in fixed-sized chunks. The block allocation
 * is done through a simple {@link BlockAllocator}.
 */
@NotThreadSafe
public class BlockExpandableByteBuffer extends AbstractCursorByteBuffer {

    /**
     * A power of two, so it passes the block-size check in the allocator-based constructor.
     */
    private static final int DEFAULT_BLOCK_SIZE = 1024;

    /**
     * blockBits and blockMask are derived from this in both constructors; every index split below
     * depends on the three staying consistent.
     */
    private final int blockSize;
    /**
     * log2 of blockSize; with 1024 this is 10, so index 2500 >> 10 gives block 2.
     */
    private final int blockBits;
    /**
     * blockSize - 1; with 1024 this is 1023, so 2500 & 1023 gives offset 452 within block 2.
     */
    private final int blockMask;

    /**
     * Always blocks.size() * blockSize: ensureCapacity adds one blockSize per appended block and
     * length(int) subtracts one per released block.
     */
    private int capacity;
    /**
     * Number of bytes holding data; reads, comparisons and transfers out of the buffer are checked
     * against this, never against capacity.
     */
    private int length;
    /**
     * Cursor position, stored as given by position(int) with no range check in this class.
     */
    private int position;

    /**
     * Each array is indexed from 0 up to blockMask, so every block in this list is expected to
     * hold exactly blockSize bytes.
     */
    private final List<byte[]> blocks;
    /**
     * Source of new blocks in ensureCapacity and destination of blocks dropped when length
     * shrinks.
     */
    private final BlockAllocator allocator;

    /**
     * Creates a new, empty block expandable buffer with a block size of 1 kb.
     */
    public BlockExpandableByteBuffer() {
        this(DEFAULT_BLOCK_SIZE);
    }

    /**
     * Creates a new, empty block expandable buffer.
     */
    public BlockExpandableByteBuffer(int blockSize) {
        this(new BasicBlockAllocator(blockSize));
    }

    /**
     * Creates a new, empty block expandable buffer.
     */
    public BlockExpandableByteBuffer(BlockAllocator allocator) {
        if (allocator == null) {
            throw new IllegalArgumentException("allocator is null");
        }
        final int blockSize = allocator.getBlockSize();
        // The blockSize < 1 test is needed as well as the bit count: Integer.MIN_VALUE also has
        // exactly one set bit, and 0 would give a zero mask.
        if ((blockSize < 1) || (Integer.bitCount(blockSize) != 1)) {
            throw new IllegalArgumentException(
                    "block size must be a power of 2; was: " + blockSize);
        }

        this.blocks = new ArrayList<>();
        this.blockSize = blockSize;
        this.allocator = allocator;
        // For a power of two, the number of trailing zeros is its exponent, so 1024 gives 10.
        this.blockBits = Integer.numberOfTrailingZeros(blockSize);
        this.blockMask = blockSize - 1;
    }

    /**
     * Creates a new block expandable buffer.
     */
    BlockExpandableByteBuffer(List<byte[]> blocks, int blockSize, int length,
            BlockAllocator allocator) {
        // The list is stored directly, not copied, so the caller's list and this buffer share the
        // same block arrays afterwards.
        if (blocks == null) {
            throw new IllegalArgumentException("blocks is null");
        }
        if ((blockSize < 1) || (Integer.bitCount(blockSize) != 1)) {
            throw new IllegalArgumentException(
                    "block size must be a power of 2; was: " + blockSize);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative");
        }
        // Capacity is derived from the number of blocks: 3 blocks of 1024 give 3072, so any length
        // from 0 to 3072 is accepted.
        final int capacity = blocks.size() * blockSize;
        if (length > capacity) {
            throw new IllegalArgumentException("invalid length: " + length);
        }

        this.blocks = blocks;
        this.blockSize = blockSize;
        this.length = length;
        this.capacity = capacity;
        this.allocator = allocator;
        this.blockBits = Integer.numberOfTrailingZeros(blockSize);
        this.blockMask = blockSize - 1;
    }

    @Override
    public int position() {
        return this.position;
    }

    @Override
    public int length() {
        return this.length;
    }

    @Override
    public int capacity() {
        return this.capacity;
    }

    @Override
    public boolean isFixed() {
        // Capacity is never a hard limit here because writes past it append blocks through
        // ensureCapacity.
        return false;
    }

    @Override
    public void position(int position) {
        this.position = position;
    }

    @Override
    public void length(int length) throws BufferOverflowException {

        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }

        // Shrinking path; a new length equal to the current one falls through to ensureCapacity,
        // which then adds nothing.
        if (this.length > length) {

            // The index where the next entire block is to be released.
            int releaseAfter;

            // Clear any remaining bytes in the last block before release.
            final int pos = length;
            // Locates the block and offset of the new end. With blockSize 1024, a new length of
            // 2500 gives block 2 at offset 452.
            final int block = pos >> this.blockBits;
            final int blockPos = pos & this.blockMask;
            // An end that lands exactly on a block boundary means that block holds no data, so it
            // is released too. A length of 2048 gives block 2, offset 0, and releases blocks 2
            // onward.
            if (blockPos == 0) {
                releaseAfter = block;
            } else {
                // Zeroing from the new end to the block's end means that bytes later brought back
                // inside the length, by growing it or by writing past it, read as 0 rather than as
                // old data. For 2500 this clears offsets 452 to 1023 of block 2 and keeps blocks 0
                // to 2.
                int zeroLength = this.blockSize - blockPos;
                byte[] b = this.blocks.get(block);
                Arrays.fill(b, blockPos, blockPos + zeroLength, (byte) 0);
                releaseAfter = block + 1;
            }

            // Release freed blocks.
            final int blocksCount = this.blocks.size();
            // Removes from the end of the list so the indices of the blocks still being visited
            // never shift; capacity drops by one blockSize per block released.
            for (int i = blocksCount - 1; i >= releaseAfter; i--) {
                this.allocator.release(this.blocks.remove(i));
                this.capacity -= this.blockSize;
            }

        } else {

            // Growing appends blocks only as needed. Bytes between the old and new length keep
            // whatever the kept block or the newly allocated blocks contain.
            ensureCapacity(length);
        }

        this.length = length;
    }

    @Override
    public void zero(int position, int length) throws BufferOverflowException {

        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        // Zeroing is limited to existing data; it never extends the length or allocates blocks.
        if ((position + length) > this.length) {
            throw new BufferOverflowException();
        }

        int pos = position;
        int len = length;

        // Each pass handles at most the rest of the current block. With blockSize 1024, position
        // 1000 and length 100, the first pass fills offsets 1000 to 1023 of block 0 (24 bytes) and
        // the second fills offsets 0 to 75 of block 1.
        while (len > 0) {

            int block = pos >> this.blockBits;
            int blockPos = pos & this.blockMask;
            int cLen = Math.min(this.blockSize - blockPos, len);

            byte[] b = this.blocks.get(block);
            Arrays.fill(b, blockPos, blockPos + cLen, (byte) 0);

            pos += cLen;
            len -= cLen;
        }
    }

    @Override
    public void put(int position, byte[] source, int sourcePosition, int length)
            throws BufferOverflowException {

        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        if (sourcePosition < 0) {
            throw new IllegalArgumentException("sourcePosition is negative: " + sourcePosition);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        // Validates the source range before any block is allocated, so a bad range leaves the
        // buffer unchanged.
        if ((sourcePosition + length) > source.length) {
            throw new IndexOutOfBoundsException(
                    String.format("source position/length out of bounds: %s + %s > %s",
                            sourcePosition, length, source.length));
        }

        // Blocks must exist up to position + length before the copy loop indexes them. The length
        // only grows, so overwriting bytes inside existing data never shortens the buffer.
        ensureCapacity(position + length);
        this.length = Math.max(this.length, position + length);

        int pos = position;
        int sPos = sourcePosition;
        int len = length;

        // Same chunking as zero, advancing the source offset in step with the buffer offset.
        while (len > 0) {

            int block = pos >> this.blockBits;
            int blockPos = pos & this.blockMask;
            int cLen = Math.min(this.blockSize - blockPos, len);

            byte[] b = this.blocks.get(block);
            System.arraycopy(source, sPos, b, blockPos, cLen);

            pos += cLen;
            sPos += cLen;
            len -= cLen;
        }
    }

    @Override
    public void get(int position, byte[] dest, int destPosition, int length)
            throws BufferUnderflowException {

        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (dest == null) {
            throw new IllegalArgumentException("dest is null");
        }
        if (destPosition < 0) {
            throw new IllegalArgumentException("destPosition is negative: " + destPosition);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        if ((destPosition + length) > dest.length) {
            throw new IndexOutOfBoundsException(
                    String.format("dest position/length out of bounds: %s + %s > %s", destPosition,
                            length, dest.length));
        }
        // Reads are bounded by the data length; bytes between length and capacity cannot be read.
        if ((position + length) > this.length) {
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s", position, length,
                            this.length));
        }

        int pos = position;
        int dPos = destPosition;
        int len = length;

        while (len > 0) {

            int block = pos >> this.blockBits;
            int blockPos = pos & this.blockMask;
            int cLen = Math.min(this.blockSize - blockPos, len);

            byte[] b = this.blocks.get(block);
            System.arraycopy(b, blockPos, dest, dPos, cLen);

            pos += cLen;
            dPos += cLen;
            len -= cLen;
        }
    }

    @Override
    public void readFrom(int position, InputStream source, int length) throws IOException {

        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }

        // Length is extended before any byte is read. If the stream ends early,
        // ByteBufferImplUtils.read throws EOFException, and the length already covers the range
        // that was not filled.
        ensureCapacity(position + length);
        this.length = Math.max(this.length, position + length);

        int pos = position;
        int len = length;

        while (len > 0) {

            int block = pos >> this.blockBits;
            int blockPos = pos & this.blockMask;
            int cLen = Math.min(this.blockSize - blockPos, len);

            byte[] b = this.blocks.get(block);
            // Loops until cLen bytes are read, or throws EOFException if the stream ends first.
            ByteBufferImplUtils.read(source, b, blockPos, cLen);

            pos += cLen;
            len -= cLen;
        }
    }

    @Override
    public void readFrom(int position, DataInput source, int length) throws IOException {

        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }

        // As with the InputStream variant, length is raised before reading, so a failing readFully
        // leaves it covering the unfilled range.
        ensureCapacity(position + length);
        this.length = Math.max(this.length, position + length);

        int pos = position;
        int len = length;

        while (len > 0) {

            int block = pos >> this.blockBits;
            int blockPos = pos & this.blockMask;
            int cLen = Math.min(this.blockSize - blockPos, len);

            byte[] b = this.blocks.get(block);
            // DataInput.readFully blocks until cLen bytes arrive, or throws EOFException if the
            // input ends first.
            source.readFully(b, blockPos, cLen);

            pos += cLen;
            len -= cLen;
        }
    }

    @Override
    public void putTo(int position, ByteBuffer dest, int destPosition, int length)
            throws BufferUnderflowException, BufferOverflowException {

        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (dest == null) {
            throw new IllegalArgumentException("dest is null");
        }
        if (destPosition < 0) {
            throw new IllegalArgumentException("destPosition is negative: " + destPosition);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        // Only this buffer's range is checked here; whether dest can take the bytes at
        // destPosition is left to dest.put.
        if ((position + length) > this.length) {
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s", position, length,
                            this.length));
        }

        int pos = position;
        int dPos = destPosition;
        int len = length;

        while (len > 0) {

            int block = pos >> this.blockBits;
            int blockPos = pos & this.blockMask;
            int cLen = Math.min(this.blockSize - blockPos, len);

            byte[] b = this.blocks.get(block);
            // Hands dest one contiguous block slice at a time, so dest sees the same chunking as
            // the other copy loops.
            dest.put(dPos, b, blockPos, cLen);

            pos += cLen;
            dPos += cLen;
            len -= cLen;
        }
    }

    @Override
    public void writeTo(int position, DataOutput dest, int length) throws IOException {

        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (dest == null) {
            throw new IllegalArgumentException("dest is null");
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        if ((position + length) > this.length) {
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s", position, length,
                            this.length));
        }

        int pos = position;
        int len = length;

        while (len > 0) {

            int block = pos >> this.blockBits;
            int blockPos = pos & this.blockMask;
            int cLen = Math.min(this.blockSize - blockPos, len);

            byte[] b = this.blocks.get(block);
            // Writes each block slice in order, so the output is the buffer's bytes from position
            // to position + length.
            dest.write(b, blockPos, cLen);

            pos += cLen;
            len -= cLen;
        }
    }

    /**
     * Appends one block at a time until capacity reaches newCapacity. With capacity 1024,
     * blockSize 1024 and newCapacity 2500, it adds two blocks to reach 3072. A newCapacity of zero
     * or less adds nothing.
     */
    private void ensureCapacity(int newCapacity) {

        while (this.capacity < newCapacity) {
            this.blocks.add(this.allocator.allocate());
            this.capacity += this.blockSize;
        }
    }

    @Override
    public void putBoolean(int position, boolean b) throws BufferOverflowException {

        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        // A single byte never crosses a block, so one block lookup is enough after ensuring
        // capacity for position + 1.
        ensureCapacity(position + 1);
        this.length = Math.max(this.length, position + 1);

        int pos = position;
        int block = pos >> this.blockBits;
        int blockPos = pos & this.blockMask;

        byte[] buffer = this.blocks.get(block);
        // Stores exactly 1 or 0; getBoolean treats any non-zero byte as true.
        buffer[blockPos] = b ? (byte) 1 : (byte) 0;
    }

    @Override
    public void putByte(int position, int b) throws BufferOverflowException {

        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }

        ensureCapacity(position + 1);
        this.length = Math.max(this.length, position + 1);

        int pos = position;
        int block = pos >> this.blockBits;
        int blockPos = pos & this.blockMask;

        byte[] buffer = this.blocks.get(block);
        // The cast keeps only the low 8 bits of b, so 0x1FF is stored as the byte 0xFF.
        buffer[blockPos] = (byte) b;
    }

    @Override
    public boolean getBoolean(int position) throws BufferUnderflowException {

        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        // The position must be inside the data length; a position at or past length throws even
        // when the block exists.
        if (position >= this.length) {
            throw newBufferUnderflowException(String.format("position out of bounds: %s >= %s",
                    position, this.length));
        }

        int pos = position;
        int block = pos >> this.blockBits;
        int blockPos = pos & this.blockMask;

        byte[] buffer = this.blocks.get(block);
        return buffer[blockPos] != 0;
    }

    @Override
    public byte getByte(int position) throws BufferUnderflowException {

        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position >= this.length) {
            throw newBufferUnderflowException(String.format("position out of bounds: %s >= %s",
                    position, this.length));
        }

        int pos = position;
        int block = pos >> this.blockBits;
        int blockPos = pos & this.blockMask;

        byte[] buffer = this.blocks.get(block);
        return buffer[blockPos];
    }

    @Override
    public boolean rangeEquals(int position, ByteBuffer source, int sourcePosition, int length)
            throws BufferUnderflowException {

        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        if (sourcePosition < 0) {
            throw new IllegalArgumentException("sourcePosition is negative: " + sourcePosition);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        // Both ranges are checked up front, so the chunked comparison below never runs past either
        // buffer.
        if ((sourcePosition + length) > source.length()) {
            throw newBufferUnderflowException(
                    String.format("source position/length out of bounds: %s + %s > %s",
                            sourcePosition, length, source.length()));
        }
        if ((position + length) > this.length) {
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s", position, length,
                            this.length));
        }

        int pos = position;
        int sPos = sourcePosition;
        int len = length;

        while (len > 0) {

            int block = pos >> this.blockBits;
            int blockPos = pos & this.blockMask;
            int cLen = Math.min(this.blockSize - blockPos, len);

            byte[] b = this.blocks.get(block);
            // Each block slice is compared through the source's array-based rangeEquals, and the
            // method returns at the first chunk that differs.
            if (!source.rangeEquals(sPos, b, blockPos, cLen)) {
                return false;
            }

            pos += cLen;
            sPos += cLen;
            len -= cLen;
        }

        return true;
    }

    @Override
    public boolean rangeEquals(int position, byte[] source, int sourcePosition, int length)
            throws BufferUnderflowException {

        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        if (sourcePosition < 0) {
            throw new IllegalArgumentException("sourcePosition is negative: " + sourcePosition);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        if ((sourcePosition + length) > source.length) {
            throw newBufferUnderflowException(String.format(
                    "source position/length out of bounds: %s + %s > %s", sourcePosition, length,
                    source.length));
        }
        if ((position + length) > this.length) {
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s", position, length,
                            this.length));
        }

        int pos = position;
        int sPosition = sourcePosition;
        int len = length;

        while (len > 0) {

            int block = pos >> this.blockBits;
            int blockPos = pos & this.blockMask;
            int cLen = Math.min(this.blockSize - blockPos, len);

            byte[] buffer = this.blocks.get(block);
            // Compares byte by byte inside the current block and stops at the first mismatch.
            for (int i = 0; i < cLen; i++) {
                if (buffer[blockPos + i] != source[sPosition + i]) {
                    return false;
                }
            }

            pos += cLen;
            sPosition += cLen;
            len -= cLen;
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ByteBuffer)) {
            return false;
        }

        ByteBuffer bb = (ByteBuffer) o;
        // Different lengths are never equal, so the block walk only runs for buffers of the same
        // length.
        if (this.length != bb.length()) {
            return false;
        }

        // position is always a multiple of blockSize here, so block equals position / blockSize.
        // The last chunk is trimmed to the data length: a length of 2500 is compared in chunks of
        // 1024, 1024 and 452. With length 0 the loop never runs, so any ByteBuffer of length 0 is
        // equal.
        for (int position = 0, block = 0; position < this.length; position += this.blockSize, ++block) {
            int len = Math.min(this.length - position, this.blockSize);
            byte[] b = this.blocks.get(block);
            // Delegates to the other buffer's array comparison at the same offset, so the other
            // buffer's own block layout does not matter.
            if (!bb.rangeEquals(position, b, 0, len)) {
                return false;
            }
        }

        return true;
    }

    @Override
    public int rangeHashCode(int position, int length) {

        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        // Unlike get, an out-of-range request here throws IllegalArgumentException rather than
        // BufferUnderflowException.
        if ((position + length) > this.length) {
            throw new IllegalArgumentException(
                    String.format("position/length out of bounds: %s + %s > %s", position, length,
                            this.length));
        }

        // Same recurrence as Arrays.hashCode(byte[]): start at 1, then 31 * h + signed byte. The
        // bytes {1, 2} give 31 * 1 + 1 = 32, then 31 * 32 + 2 = 994, and an empty range gives 1.
        // The value depends only on the bytes, not on how they are split across blocks.
        int hashCode = 1;

        int pos = position;
        int len = length;
        while (len > 0) {

            int block = pos >> this.blockBits;
            int blockPos = pos & this.blockMask;
            int cLen = Math.min(this.blockSize - blockPos, len);

            byte[] b = this.blocks.get(block);
            for (int i = 0; i < cLen; i++) {
                hashCode = 31 * hashCode + b[blockPos + i];
            }

            pos += cLen;
            len -= cLen;
        }

        return hashCode;
    }
}
