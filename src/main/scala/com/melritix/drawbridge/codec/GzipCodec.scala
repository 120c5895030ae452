/*
 * Compresses and decompresses ByteStrings with GZIP through encoder and decoder instances. Each
 * instance reuses one output buffer across calls: the whole result is written into it and copied
 * out. A finally block then resets the buffer, or replaces it at its starting capacity if the
 * result grew past a cap. Because the buffer is mutable instance state, calls on one instance must
 * not overlap.
 */
package com.melritix.drawbridge.codec

import java.io.{ByteArrayOutputStream, InputStream, OutputStream}
import java.util.zip.{GZIPInputStream, GZIPOutputStream}

import akka.util.ByteString
import com.melritix.drawbridge.util.ByteStringInputStream
import com.typesafe.scalalogging.LazyLogging

import scala.util.Try

/**
  * GZIP compression
  */
object GzipCodec extends CompressionCodec {

  private val GzipBufferSize = 512

  private val MinCompressBufferSize = 256 << 10 // 256 KiB
  private val MaxCompressBufferSize = 4 << 20 // 4 MiB

  private val MinUncompressBufferSize = 1 << 20 // 1 MiB
  private val MaxUncompressBufferSize = 16 << 20 // 16 MiB

  override def makeEncoder: Encoder = new GzipEncoder()

  override def makeDecoder: Decoder = new GzipDecoder()

  // Let default buffer size grow up to 4 MiB
  private class GzipEncoder extends Encoder with LazyLogging {
    private var encodeBuffer = new ByteArrayOutputStream(MinCompressBufferSize)

    override def encode(plain: ByteString): ByteString = {
      try {
        val out = compressingOutputStream(encodeBuffer)
        out.write(plain.toArray)
        // Closing writes the GZIP trailer into encodeBuffer, so it must come before toByteArray.
        out.close()
        ByteString(encodeBuffer.toByteArray)
      }
      finally {
        // For example, a 5 MiB result exceeds 4 MiB, so the buffer is reallocated at 256 KiB;
        // smaller results are reset and keep their grown capacity.
        if (encodeBuffer.size > MaxCompressBufferSize)
          encodeBuffer = new ByteArrayOutputStream(MinCompressBufferSize)
        else
          encodeBuffer.reset()
      }
    }
  }

  // Decompression buffer can be much larger than input buffer
  // Let default buffer size grow up to 16 MiB
  private class GzipDecoder extends Decoder with LazyLogging {
    private var decodeBuffer = new ByteArrayOutputStream(MinUncompressBufferSize) // 1 MiB
    private val decodeTemp = new Array[Byte](4096)

    /**
     * Corrupt or truncated input becomes a Failure, and the inner finally still clears the buffer.
     */
    override def decode(encoded: ByteString): Try[ByteString] = Try {
      try {
        val in = uncompressingInputStream(new ByteStringInputStream(encoded))
        try {
          var len = in.read(decodeTemp)
          // read returns -1 at end of stream; each chunk holds up to 4096 bytes.
          while (len != -1) {
            decodeBuffer.write(decodeTemp, 0, len)
            len = in.read(decodeTemp)
          }
        }
        finally in.close()

        ByteString(decodeBuffer.toByteArray)
      }
      finally {
        if (decodeBuffer.size > MaxUncompressBufferSize)
          decodeBuffer = new ByteArrayOutputStream(MinUncompressBufferSize)
        else
          decodeBuffer.reset()
      }
    }
  }

  private def compressingOutputStream(out: OutputStream): OutputStream = {
    new GZIPOutputStream(out, GzipBufferSize)
  }

  private def uncompressingInputStream(in: InputStream): InputStream = {
    new GZIPInputStream(in, GzipBufferSize)
  }
}
