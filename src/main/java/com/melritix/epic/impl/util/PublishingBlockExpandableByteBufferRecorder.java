/*
 * Recorder backed by a PublishingBlockExpandableByteBuffer. Writes go into the buffer through a
 * ByteBufferOutputStream, live reads open a cursor on the whole buffer, and publish() hands off to
 * the buffer. The buffer's published snapshot and published length serve the published reads.
 */
package com.melritix.epic.impl.util;

import com.melritix.commons.io.buffer.ByteBufferInputStream;
import com.melritix.commons.io.buffer.ByteBufferOutputStream;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.PublishingBlockExpandableByteBuffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Supplier;

public class PublishingBlockExpandableByteBufferRecorder implements PublishingRecorder {
    private final PublishingBlockExpandableByteBuffer buffer;
    private final OutputStream out;

    /**
     * Uses the buffer's default block size.
     */
    public PublishingBlockExpandableByteBufferRecorder() {
        this.buffer = new PublishingBlockExpandableByteBuffer();
        this.out = new ByteBufferOutputStream(buffer);
    }

    public PublishingBlockExpandableByteBufferRecorder(int blockSize) {
        this.buffer = new PublishingBlockExpandableByteBuffer(blockSize);
        this.out = new ByteBufferOutputStream(buffer);
    }

    @Override
    public OutputStream getOutputStream() {
        return out;
    }

    @Override
    public InputStream getInputStream() {
        // Each call opens its own cursor, so streams read independently of each other.
        return new ByteBufferInputStream(buffer.cursor());
    }

    @Override
    public void publish() {
        buffer.publish();
    }

    @Override
    public InputStream getPublishedInputStream() {
        return new ByteBufferInputStream(buffer.getPublishedSnapshot().cursor());
    }

    @Override
    public Supplier<InputStream> getPublishedInputSource() {
        // Fetched once, so the supplier's streams stay on this publish even after later publish()
        // calls.
        ImmutableByteBuffer snapshot = buffer.getPublishedSnapshot();
        return () -> new ByteBufferInputStream(snapshot.cursor());
    }

    @Override
    public long length() {
        return buffer.length();
    }

    @Override
    public long publishedLength() {
        return buffer.publishedLength();
    }
}
