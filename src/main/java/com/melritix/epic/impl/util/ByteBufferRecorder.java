/*
 * Recorder backed by one cursor byte buffer: writes go through a single output stream onto the
 * buffer, and each read gets a new input stream over a fresh cursor, so readers keep separate
 * positions.
 */
package com.melritix.epic.impl.util;

import com.melritix.commons.io.buffer.ByteBufferInputStream;
import com.melritix.commons.io.buffer.ByteBufferOutputStream;
import com.melritix.commons.io.buffer.CursorByteBuffer;

import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class ByteBufferRecorder implements Recorder {

  private final CursorByteBuffer buffer;
  private final OutputStream out;

  public ByteBufferRecorder(CursorByteBuffer buffer) {
    if (buffer == null) {
      throw new IllegalArgumentException("buffer is null");
    }

    this.buffer = buffer;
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
  public long length() {
    // Reports the buffer's own length, so it covers every byte written through the output stream.
    return buffer.length();
  }
}
