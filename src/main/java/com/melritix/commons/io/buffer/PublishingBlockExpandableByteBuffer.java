/*
 * Stores a growable byte sequence in a list of fixed-size blocks taken from a BlockAllocator,
 * whose size must be a power of two. Every absolute-position method turns a position into a block
 * index and an in-block offset with a shift and a mask. It then walks the range one block at a
 * time, because a range may span several blocks. publish() records the current length as the stamp
 * of an AtomicStampedReference that also holds the block list, so getPublishedSnapshot can read a
 * length and list that were set together. Bytes below the published length may not be written,
 * zeroed or cut off. Shrinking zeroes the tail of the last kept block and returns unpublished
 * blocks past it to the allocator.
 */
package com.melritix.commons.io.buffer;

import com.melritix.commons.collection.PublishingArrayList;
import com.melritix.commons.io.buffer.util.BasicBlockAllocator;
import com.melritix.commons.io.buffer.util.BlockAllocator;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicStampedReference;

import net.jcip.annotations.ThreadSafe;

/**
 * Similar semantic to {@link BlockExpandableByteBuffer}, but
 * offer the ability to publish some data.
 * <p/>
 * Public method are thread-safe in multi-writers /multi-readers environment.
 * <p/>
 * One should only modify published data in a prepend-only fashion (write method will only append data).
 * <p/>
 * One can only get index after published length (will be length / published length if not prepended-only).
 * <p/>
 * Modifying length will clear out all data after actual length,
 * but will keep all published data (throw else).
 * Length cannot be reduced under published length.
 * <p/>
 */
@ThreadSafe
public class PublishingBlockExpandableByteBuffer extends AbstractCursorByteBuffer {

    /**
     * Used by the no-argument constructor; 1024 is a power of two, giving blockBits 10 and
     * blockMask 1023.
     */
    private static final int DEFAULT_BLOCK_SIZE = 1024;

    /**
     * Bytes held by all allocated blocks, kept at block count times blockSize: ensureCapacity adds
     * blockSize per block appended and length(int) subtracts it per block released. It can exceed
     * length; for example, length 2500 with 1024-byte blocks gives capacity 3072.
     */
    private int capacity;

    /**
     * Last published offset.
     * Can only operate upon it in a prepended fashion
     */
    private int publishedLength;

    /**
     * Block i covers bytes i*blockSize to (i+1)*blockSize-1. publish() calls its publish method,
     * and length(int) reads its publishedSize() to keep blocks counted there from being released.
     */
    private final PublishingArrayList<byte[]> blocks = new PublishingArrayList<byte[]>();
    /**
     * blockBits is log2 of blockSize and blockMask is blockSize-1, so position >> blockBits
     * selects the block and position & blockMask the offset in it. Both splits rely on the
     * constructor rejecting sizes that are not powers of two.
     */
    private final int blockSize;
    private final int blockBits;
    private final int blockMask;

    /**
     * Supplies new blocks in ensureCapacity, takes back released ones in length(int), and is
     * passed to every snapshot built by getPublishedSnapshot.
     */
    private final BlockAllocator allocator;
    /**
     * The stamp is the length at the last publish(); reading reference and stamp through one get
     * call keeps them consistent with each other.
     */
    private final AtomicStampedReference<List<byte[]>> publishedBlocks;

    /**
     * length/position are not consistent (thread) internally if not published.
     */
    private int length;
    /**
     * The cursor set and read by position(); the position-taking methods in this class neither
     * read nor move it.
     */
    private int position;

    /**
     * Uses 1024-byte blocks from a BasicBlockAllocator.
     */
    public PublishingBlockExpandableByteBuffer() {
        this(DEFAULT_BLOCK_SIZE);
    }

    /**
     * The power-of-two check is applied by the allocator-taking constructor, on the size the
     * allocator reports.
     */
    public PublishingBlockExpandableByteBuffer(int blockSize) {
        this(new BasicBlockAllocator(blockSize));
    }

    /**
     * Rejects a null allocator, or one whose block size is not a power of two, with
     * IllegalArgumentException.
     */
    public PublishingBlockExpandableByteBuffer(BlockAllocator allocator) {
        if (allocator == null) {
            throw new IllegalArgumentException("allocator is null");
        }
        int blockSize = allocator.getBlockSize();
        // A power of two has exactly one bit set, so 1024 passes while 1000 (six bits set) and 0
        // fail. The blockSize < 1 test also rejects Integer.MIN_VALUE, whose bit count is 1.
        if (blockSize < 1 || Integer.bitCount(blockSize) != 1) {
            throw new IllegalArgumentException("block size must be a power of 2"
                    + "; was: " + blockSize);
        }
        this.blockSize = allocator.getBlockSize();
        this.allocator = allocator;
        // Before the first publish(), publishedLength() returns 0 and a snapshot is empty.
        publishedBlocks = new AtomicStampedReference<List<byte[]>>(Collections.<byte[]>emptyList(), 0);
        // For a block size of 1024, numberOfTrailingZeros gives 10.
        blockBits = Integer.numberOfTrailingZeros(blockSize);
        blockMask = blockSize - 1;
    }

    /**
     * Publish all buffers modifications.
     * Provide the required memory barriers to be able to ensure a published object
     * will see all published changes.
     * <p/>
     * This is done for 2 reasons:
     * <ul>
     *     <li>
     *         The reference storage do not contain the internal length;
     *         put its is internal array class under synchronization does.
     *     </li>
     *     <li>
     *         Under read heavy environment, volatile reference access is more efficient.
     *     </li>
     * </ul>
     */
    public void publish() {
        // The block list is published first, then the plain field used by the write checks, and
        // last the stamped reference, so the list readers obtain through it has already gone
        // through its publish step when they see the new stamp.
        blocks.publish();
        // From here on, any write starting below this length, and any length(int) call below it,
        // throws UnsupportedOperationException.
        publishedLength = length;
        publishedBlocks.set(blocks, length);
    }

    /**
     * @return number of byte already published.
     */
    public int publishedLength() {
        // Reads the stamp, so it reports the length at the last publish(); it lags length() when
        // writes have happened since.
        return publishedBlocks.getStamp();
    }

    /**
     * Get a snapshot consistent up to the latest last published data.
     * Modification to the returned buffer will have a random effect.
     *
     * @return an immutable view of the published data
     */
    public ImmutableByteBuffer getPublishedSnapshot() {
        // The one-element array receives the stamp from the same atomic read that returns the
        // list.
        int[] lengthHolder = new int[1];
        List<byte[]> blocks = publishedBlocks.get(lengthHolder);
        // The snapshot is limited by the published length, not by how many blocks the list holds,
        // so bytes appended later are outside its range.
        ByteBuffer snapshot = new BlockExpandableByteBuffer(blocks,
                blockSize,
                lengthHolder[0],
                allocator);
        return ByteBufferUtils.asImmutableByteBuffer(snapshot);
    }

    @Override
    public int position() {
        // TODO: handle proper concurrency control here
        return position;
    }

    @Override
    public int length() {
        // TODO: handle proper concurrency control here
        return length;
    }

    /**
     * Always a whole number of blocks, and at least length, since every length increase goes
     * through ensureCapacity first.
     */
    @Override
    public int capacity() {
        return capacity;
    }

    /**
     * The buffer grows on demand through ensureCapacity, so it reports itself as not fixed.
     */
    @Override
    public boolean isFixed() {
        return false;
    }

    /**
     * Stores the value without checks; negative values or values past length are accepted here.
     */
    @Override
    public void position(int position) {
        // TODO: implement proper concurrency control
        this.position = position;
    }

    /**
     * A negative length throws IllegalArgumentException, and a length below publishedLength throws
     * UnsupportedOperationException. Growing only allocates blocks. Shrinking zeroes the cut-off
     * bytes of the last kept block and releases unpublished blocks past it.
     */
    @Override
    public void length(int length)
            throws BufferOverflowException {
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        if (length < publishedLength) {
            throw new UnsupportedOperationException("can't modify published data");
        }
        if (this.length > length) {
            // shrink; dealloc all blocks exceeding new length
            // so that no memory is leaked

            // check if block at the tail should be released
            int releaseAfter;
            {
                // Example with 1024-byte blocks and new length 2500: blockIndex 2 and
                // blockPosition 452. Bytes 452 to 1023 of block 2 are zeroed, and blocks from
                // index 3 on are released.
                int position = length;
                int blockIndex = position >> blockBits;
                int blockPosition = position & blockMask;
                // A boundary length such as 2048 keeps nothing of block 2, so release starts at
                // index 2 itself and nothing needs zeroing.
                if (blockPosition == 0) {
                    // no need to clear some bytes
                    releaseAfter = blockIndex;
                } else {
                    // clear out bytes after new length to
                    // avoid data being seen if extended again
                    int zeroLength = blockSize - blockPosition;
                    byte[] block = blocks.get(blockIndex);
                    Arrays.fill(block, blockPosition, blockPosition + zeroLength, (byte) 0);
                    releaseAfter = blockIndex + 1;
                }
            }

            // never release blocks that have been published
            releaseAfter = Math.max(releaseAfter, blocks.publishedSize());
            // Taking the max with publishedSize() keeps every block counted as published even when
            // it lies wholly past the new length, so capacity can then stay above what length
            // needs.
            int blockCount = blocks.size();
            // Removing from the tail backward makes each remove(i) take the last element, so the
            // lower indices still to visit keep their meaning.
            for (int i = blockCount - 1; i >= releaseAfter; i--) {
                allocator.release(blocks.remove(i));
                capacity -= blockSize;
            }
        } else {
            // stretch length; allocate any necessary blocks
            ensureCapacity(length);
        }
        // adjust length
        this.length = length;
    }

    /**
     * Fills [position, position + length) with zeros inside the current length and never grows the
     * buffer. Example with 1024-byte blocks: position 1000 and length 100 zero 24 bytes at the end
     * of block 0, then 76 at the start of block 1.
     */
    @Override
    public void zero(int position, int length)
            throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        // A range ending past length throws BufferOverflowException instead of extending, unlike
        // put.
        if (position + length > this.length) {
            throw new BufferOverflowException();
        }
        // Only the start is compared with publishedLength; a range starting at or past it lies
        // wholly in unpublished bytes.
        if (position < publishedLength) {
            throw new UnsupportedOperationException("can't modify published data");
        }
        while (length > 0) {
            int blockIndex = position >> blockBits;
            int blockPosition = position & blockMask;
            int zeroLength = Math.min(blockSize - blockPosition, length);
            byte[] block = blocks.get(blockIndex);
            Arrays.fill(block, blockPosition, blockPosition + zeroLength, (byte) 0);
            position += zeroLength;
            length -= zeroLength;
        }
    }

    /**
     * Copies source bytes into this buffer, growing capacity and length to cover the range when it
     * ends past length.
     */
    @Override
    public void put(int position,
                    byte[] source,
                    int sourcePosition,
                    int length)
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
        // Source bounds are checked before anything is allocated or length changes.
        if (sourcePosition + length > source.length) {
            throw new IndexOutOfBoundsException(
                    String.format("source position/length out of bounds: %s + %s > %s",
                            sourcePosition, length,
                            source.length));
        }
        if (position < publishedLength) {
            throw new UnsupportedOperationException("can't modify published data");
        }
        // Length only increases, so a put wholly inside existing data leaves it unchanged; with
        // length 3000, writing 100 bytes at 100 keeps 3000.
        ensureCapacity(position + length);
        this.length = Math.max(this.length, position + length);
        // Each pass copies up to the end of the current block: with 1024-byte blocks, 300 bytes at
        // position 900 go as 124 bytes into block 0 and 176 into block 1.
        while (length > 0) {
            int blockIndex = position >> blockBits;
            int blockPosition = position & blockMask;
            int copyLength = Math.min(blockSize - blockPosition, length);
            byte[] block = blocks.get(blockIndex);
            System.arraycopy(source, sourcePosition, block, blockPosition, copyLength);
            position += copyLength;
            sourcePosition += copyLength;
            length -= copyLength;
        }
    }

    /**
     * Reads are allowed anywhere below length, published or not, so there is no publishedLength
     * check; a range past length throws.
     */
    @Override
    public void get(int position,
                    byte[] dest,
                    int destPosition,
                    int length)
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
        if (destPosition + length > dest.length) {
            throw new IndexOutOfBoundsException(
                    String.format("dest position/length out of bounds: %s + %s > %s",
                            destPosition, length,
                            dest.length));
        }
        if (position + length > this.length) {
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, length,
                            this.length));
        }
        while (length > 0) {
            int blockIndex = position >> blockBits;
            int blockPosition = position & blockMask;
            int copyLength = Math.min(blockSize - blockPosition, length);
            byte[] block = blocks.get(blockIndex);
            System.arraycopy(block, blockPosition, dest, destPosition, copyLength);
            position += copyLength;
            destPosition += copyLength;
            length -= copyLength;
        }
    }

    /**
     * Same growth and block walk as put, filling each chunk through ByteBufferImplUtils.read.
     * Length and capacity are raised before the first byte is read and stay raised if the read
     * throws.
     */
    @Override
    public void readFrom(int position,
                         InputStream source,
                         int length)
            throws IOException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        if (position < publishedLength) {
            throw new UnsupportedOperationException("can't modify published data");
        }
        ensureCapacity(position + length);
        this.length = Math.max(this.length, position + length);
        while (length > 0) {
            int blockIndex = position >> blockBits;
            int blockPosition = position & blockMask;
            int copyLength = Math.min(blockSize - blockPosition, length);
            byte[] block = blocks.get(blockIndex);
            ByteBufferImplUtils.read(source, block, blockPosition, copyLength);
            position += copyLength;
            length -= copyLength;
        }
    }

    /**
     * DataInput.readFully fills exactly copyLength bytes per chunk or throws, with EOFException
     * when the input ends early.
     */
    @Override
    public void readFrom(int position,
                         DataInput source,
                         int length) throws IOException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (source == null) {
            throw new IllegalArgumentException("source is null");
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        if (position < publishedLength) {
            throw new UnsupportedOperationException("can't modify published data");
        }
        ensureCapacity(position + length);
        this.length = Math.max(this.length, position + length);
        while (length > 0) {
            int blockIndex = position >> blockBits;
            int blockPosition = position & blockMask;
            int copyLength = Math.min(blockSize - blockPosition, length);
            byte[] block = blocks.get(blockIndex);
            source.readFully(block, blockPosition, copyLength);
            position += copyLength;
            length -= copyLength;
        }
    }

    /**
     * Copies this buffer's bytes into dest one block chunk at a time through dest.put; only this
     * buffer's bounds are checked here, and dest's are left to dest.put.
     */
    @Override
    public void putTo(int position,
                      ByteBuffer dest,
                      int destPosition,
                      int length)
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
        if (position + length > this.length) {
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, length,
                            this.length));
        }
        while (length > 0) {
            int blockIndex = position >> blockBits;
            int blockPosition = position & blockMask;
            int copyLength = Math.min(blockSize - blockPosition, length);
            byte[] block = blocks.get(blockIndex);
            dest.put(destPosition, block, blockPosition, copyLength);
            position += copyLength;
            destPosition += copyLength;
            length -= copyLength;
        }
    }

    /**
     * Writes the range to dest in block-sized chunks through DataOutput.write; a range past length
     * throws before anything is written.
     */
    @Override
    public void writeTo(int position, DataOutput dest, int length)
            throws IOException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (dest == null) {
            throw new IllegalArgumentException("dest is null");
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        if (position + length > this.length) {
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, length,
                            this.length));
        }
        while (length > 0) {
            int blockIndex = position >> blockBits;
            int blockPosition = position & blockMask;
            int copyLength = Math.min(blockSize - blockPosition, length);
            byte[] block = blocks.get(blockIndex);
            dest.write(block, blockPosition, copyLength);
            position += copyLength;
            length -= copyLength;
        }
    }

    /**
     * Appends blocks until capacity reaches length and never releases any. From capacity 0, a
     * length of 2500 with 1024-byte blocks adds three blocks, for 3072; a length at or below
     * capacity adds none.
     */
    private void ensureCapacity(int length) {
        while (capacity < length) {
            blocks.add(allocator.allocate());
            capacity += blockSize;
        }
    }

    /**
     * Stores 1 for true and 0 for false, extending length by one byte when position is at or past
     * it.
     */
    @Override
    public void putBoolean(int position, boolean b)
            throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position < publishedLength) {
            throw new UnsupportedOperationException("can't modify published data");
        }
        ensureCapacity(position + 1);
        length = Math.max(length, position + 1);
        int blockIndex = position >> blockBits;
        int blockPosition = position & blockMask;
        byte[] block = blocks.get(blockIndex);
        block[blockPosition] = b ? (byte) 1 : (byte) 0;
    }

    /**
     * Keeps only the low 8 bits of b, so 300 is stored as 44.
     */
    @Override
    public void putByte(int position, int b)
            throws BufferOverflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position < publishedLength) {
            throw new UnsupportedOperationException("can't modify published data");
        }
        ensureCapacity(position + 1);
        length = Math.max(length, position + 1);
        int blockIndex = position >> blockBits;
        int blockPosition = position & blockMask;
        byte[] block = blocks.get(blockIndex);
        block[blockPosition] = (byte) b;
    }

    /**
     * Any non-zero byte reads as true, not only the 1 that putBoolean writes.
     */
    @Override
    public boolean getBoolean(int position)
            throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position >= length) {
            throw newBufferUnderflowException(
                    String.format("position out of bounds: %s >= %s",
                            position,
                            length));
        }
        int blockIndex = position >> blockBits;
        int blockPosition = position & blockMask;
        byte[] block = blocks.get(blockIndex);
        return block[blockPosition] != (byte) 0;
    }

    /**
     * Only positions below length are readable; the block holding the byte comes from the same
     * shift and mask as the writes.
     */
    @Override
    public byte getByte(int position)
            throws BufferUnderflowException {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (position >= length) {
            throw newBufferUnderflowException(
                    String.format("position out of bounds: %s >= %s",
                            position,
                            length));
        }
        int blockIndex = position >> blockBits;
        int blockPosition = position & blockMask;
        byte[] block = blocks.get(blockIndex);
        return block[blockPosition];
    }

    /**
     * Checks both ranges, then hands each block chunk to source.rangeEquals against the raw block
     * array and stops at the first chunk that differs. A zero length returns true.
     */
    @Override
    public boolean rangeEquals(int position,
                               ByteBuffer source,
                               int sourcePosition,
                               int length)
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
        if (sourcePosition + length > source.length()) {
            throw newBufferUnderflowException(
                    String.format("source position/length out of bounds: %s + %s > %s",
                            sourcePosition, length,
                            source.length()));
        }
        if (position + length > this.length) {
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, length,
                            this.length));
        }
        while (length > 0) {
            int blockIndex = position >> blockBits;
            int blockPosition = position & blockMask;
            int compareLength = Math.min(blockSize - blockPosition, length);
            byte[] block = blocks.get(blockIndex);
            if (!source.rangeEquals(sourcePosition, block, blockPosition, compareLength)) {
                return false;
            }
            position += compareLength;
            sourcePosition += compareLength;
            length -= compareLength;
        }
        return true;
    }

    /**
     * Compares byte by byte within each block chunk and returns false at the first mismatch; a
     * zero length returns true.
     */
    @Override
    public boolean rangeEquals(int position,
                               byte[] source,
                               int sourcePosition,
                               int length)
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
        if (sourcePosition + length > source.length) {
            throw newBufferUnderflowException(
                    String.format("source position/length out of bounds: %s + %s > %s",
                            sourcePosition, length,
                            source.length));
        }
        if (position + length > this.length) {
            throw newBufferUnderflowException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, length,
                            this.length));
        }
        while (length > 0) {
            int blockIndex = position >> blockBits;
            int blockPosition = position & blockMask;
            int compareLength = Math.min(blockSize - blockPosition, length);
            byte[] block = blocks.get(blockIndex);
            for (int i = 0; i < compareLength; i++) {
                if (block[blockPosition + i] != source[sourcePosition + i]) {
                    return false;
                }
            }
            position += compareLength;
            sourcePosition += compareLength;
            length -= compareLength;
        }
        return true;
    }

    /**
     * Equal to any ByteBuffer of the same length and contents, whatever its class. Whole blocks
     * are compared against bb with the last one trimmed: length 2500 is checked as 1024, 1024 and
     * 452 bytes.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ByteBuffer)) {
            return false;
        }
        ByteBuffer bb = (ByteBuffer) o;
        if (length != bb.length()) {
            return false;
        }
        for (int position = 0, blockIndex = 0;
             position < length;
             position += blockSize, blockIndex++) {
            int blockLength = Math.min(length - position, blockSize);
            byte[] block = blocks.get(blockIndex);
            if (!bb.rangeEquals(position, block, 0, blockLength)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Uses the same formula as Arrays.hashCode on the range's signed bytes, starting from 1. Bytes
     * {1, 2} give 31 * (31 * 1 + 1) + 2 = 994, and an empty range gives 1. Out-of-bounds ranges
     * throw IllegalArgumentException here rather than an underflow.
     */
    @Override
    public int rangeHashCode(int position, int length) {
        if (position < 0) {
            throw new IllegalArgumentException("position is negative: " + position);
        }
        if (length < 0) {
            throw new IllegalArgumentException("length is negative: " + length);
        }
        if (position + length > this.length) {
            throw new IllegalArgumentException(
                    String.format("position/length out of bounds: %s + %s > %s",
                            position, length,
                            this.length));
        }
        int hashCode = 1;
        while (length > 0) {
            int blockIndex = position >> blockBits;
            int blockPosition = position & blockMask;
            int compareLength = Math.min(blockSize - blockPosition, length);
            byte[] block = blocks.get(blockIndex);
            for (int i = 0; i < compareLength; i++) {
                hashCode = 31 * hashCode + block[blockPosition + i];
            }
            position += compareLength;
            length -= compareLength;
        }
        return hashCode;
    }

}
