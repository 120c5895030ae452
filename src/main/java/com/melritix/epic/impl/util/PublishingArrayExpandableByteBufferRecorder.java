/*
 * Recorder over an expandable array buffer that separates written bytes from published bytes.
 * getInputStream reads everything written so far, while the published readers see only the
 * snapshot made at the last publish.
 */
package com.melritix.epic.impl.util;

import com.melritix.commons.io.buffer.ByteBufferInputStream;
import com.melritix.commons.io.buffer.ByteBufferOutputStream;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.io.buffer.PublishingArrayExpandableByteBuffer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.function.Supplier;

public class PublishingArrayExpandableByteBufferRecorder implements PublishingRecorder {

  private final PublishingArrayExpandableByteBuffer buffer;
  private final OutputStream out;

  public PublishingArrayExpandableByteBufferRecorder() {
    this.buffer = new PublishingArrayExpandableByteBuffer();
    this.out = new ByteBufferOutputStream(buffer);
  }

  public PublishingArrayExpandableByteBufferRecorder(int initialCapacity) {
    this.buffer = new PublishingArrayExpandableByteBuffer(initialCapacity);
    this.out = new ByteBufferOutputStream(buffer);
  }

  @Override
  public OutputStream getOutputStream() {
    return out;
  }

  @Override
  public InputStream getInputStream() {
    return new ByteBufferInputStream(buffer.cursor());
  }

  @Override
  public void publish() {
    buffer.publish();
  }

  @Override
  public InputStream getPublishedInputStream() {
    // Takes the published snapshot at each call, so a later publish changes what the next call
    // reads.
    return new ByteBufferInputStream(buffer.getPublishedSnapshot().cursor());
  }

  @Override
  public Supplier<InputStream> getPublishedInputSource() {
    // The snapshot is taken once, so every stream from this supplier replays the same bytes, even
    // after later publishes.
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
