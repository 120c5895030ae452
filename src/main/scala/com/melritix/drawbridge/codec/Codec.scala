package com.melritix.drawbridge.codec

import akka.util.ByteString

import scala.util.Try

/**
  * Transforms whole payloads, one encoded payload per plain payload.
  */
trait Encoder {
  def encode(plain: ByteString): ByteString
}

/**
  * Reverses an [[Encoder]]; a payload that cannot be decoded gives a Failure.
  */
trait Decoder {
  def decode(encoded: ByteString): Try[ByteString]
}

/**
  * A codec makes encoders and decoders. An encoder or decoder may keep buffers between calls, so
  * each connection makes its own pair.
  */
trait Codec {
  def makeEncoder: Encoder

  def makeDecoder: Decoder

  def makeEncoderDecoder(): (Encoder, Decoder) = (makeEncoder, makeDecoder)
}
