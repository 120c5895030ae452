/*
 * Recorder that block-compresses everything written to it into another recorder, while readers
 * still see the uncompressed bytes. Writes pass through a byte counter into the compressing
 * stream, which writes onto the wrapped recorder's output. Reads decompress the wrapped recorder's
 * data and then append whatever the compressor still holds unflushed.
 */
package com.melritix.epic.impl.util;

import com.google.common.io.CountingOutputStream;
import com.melritix.commons.io.IoUtils;
import com.melritix.epic.impl.compressor.BlockCompressor;
import com.melritix.epic.impl.compressor.BlockCompressorInputStream;
import com.melritix.epic.impl.compressor.BlockCompressorOutputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public class BlockCompressorRecorder implements Recorder {

  private final Recorder recorder;
  private final BlockCompressor compressor;
  private final BlockCompressorOutputStream compressOut;
  private final CountingOutputStream countOut;

  public BlockCompressorRecorder(Recorder recorder, BlockCompressor compressor) {
    if (recorder == null) {
      throw new IllegalArgumentException("recorder is null");
    }
    if (compressor == null) {
      throw new IllegalArgumentException("compressor is null");
    }

    this.recorder = recorder;
    this.compressor = compressor;

    // The wrapped recorder's output stream is fetched once here, so every compressed block goes to
    // that one stream.
    this.compressOut = new BlockCompressorOutputStream(recorder.getOutputStream(), compressor);
    this.countOut = new CountingOutputStream(compressOut);
  }

  @Override
  public OutputStream getOutputStream() {
    return countOut;
  }

  @Override
  public InputStream getInputStream() {
    InputStream in1 = new BlockCompressorInputStream(recorder.getInputStream(), compressor);
    // Bytes still waiting in the compressor's current block have not reached the wrapped recorder
    // yet, so without this tail a reader would miss the last partial block. Only the pending
    // length seen at this call is read.
    InputStream in2 = new ByteArrayInputStream(compressOut.getPendingDataDirect(), 0, compressOut.getPendingDataLength());
    return IoUtils.concatenate(in1, in2);
  }

  @Override
  public long length() {
    // Counts uncompressed bytes written, not the compressed size held by the wrapped recorder.
    return countOut.getCount();
  }
}
