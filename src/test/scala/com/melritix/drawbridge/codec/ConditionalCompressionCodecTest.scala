/*
 * Checks that a payload compressed by one side is read by a decoder that never compresses, and
 * that a truncated compressed payload decodes to a Failure.
 */
package com.melritix.drawbridge.codec

import akka.util.ByteString
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ConditionalCompressionCodecTest {

  /**
   * 24 characters repeated 200 times gives 4800 bytes, well above MinCompressSize and repetitive
   * enough to shrink, so the compressed flag is set.
   */
  private val payload = ByteString("flow record 0123456789; " * 200)

  @Test
  def compressedPayloadIsReadByAPeerWithCompressionOff(): Unit = {
    val encoded = ConditionalCompressionCodec(GzipCodec).makeEncoder.encode(payload)
    assertTrue(encoded.size < payload.size, s"not compressed: ${encoded.size} bytes")

    val decoded = ConditionalCompressionCodec.neverCompress(GzipCodec).makeDecoder.decode(encoded)
    assertEquals(payload, decoded.get)
  }

  @Test
  def truncatedCompressedPayloadFailsToDecode(): Unit = {
    val encoded = ConditionalCompressionCodec(GzipCodec).makeEncoder.encode(payload)

    // Half the bytes keep the compressed flag, so the gzip decoder receives an incomplete stream.
    val decoded = ConditionalCompressionCodec(GzipCodec).makeDecoder.decode(encoded.take(encoded.size / 2))
    assertTrue(decoded.isFailure, s"decoded: $decoded")
  }
}
