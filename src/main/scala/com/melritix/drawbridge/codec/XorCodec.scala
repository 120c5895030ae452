/*
 * Inverts every bit of each byte; applying it twice restores the input, so one object serves as
 * codec, encoder and decoder.
 */
package com.melritix.drawbridge.codec

import akka.util.ByteString

import scala.util.Try

/**
  * Dummy "XOR" codec.
  */
object XorCodec extends Codec with Encoder with Decoder {
  override def makeEncoder: XorCodec.type = this
  override def makeDecoder: XorCodec.type = this

  override def encode(data: ByteString): ByteString = xor(data)
  override def decode(data: ByteString): Try[ByteString] = Try { xor(data) }

  private def xor(data: ByteString): ByteString = {
    // Flip every bit of every byte
    ByteString(data.toArray.map(byte => (byte ^ 0xFF).toByte))
  }
}
