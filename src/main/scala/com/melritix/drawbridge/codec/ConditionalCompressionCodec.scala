package com.melritix.drawbridge.codec

import akka.util.ByteString

import scala.util.{Failure, Try}

/**
  * Compresses only when it pays off. Each encoded payload starts with a flag byte telling whether
  * the rest is compressed, so a decoder reads payloads from peers with compression on or off.
  * Payloads shorter than MinCompressSize, or that do not shrink, are sent plain.
  */
class ConditionalCompressionCodec private (codec: CompressionCodec, compress: Boolean) extends Codec {
  import ConditionalCompressionCodec._

  override def makeEncoder: Encoder = new Encoder {
    private val compressor = codec.makeEncoder

    override def encode(plain: ByteString): ByteString = {
      if (compress && plain.size >= MinCompressSize) {
        val compressed = compressor.encode(plain)
        if (compressed.size < plain.size) CompressedFlag +: compressed
        else PlainFlag +: plain
      } else {
        PlainFlag +: plain
      }
    }
  }

  override def makeDecoder: Decoder = new Decoder {
    private val decompressor = codec.makeDecoder

    override def decode(encoded: ByteString): Try[ByteString] = {
      if (encoded.isEmpty) Failure(new IllegalArgumentException("missing compression flag"))
      else encoded.head match {
        case PlainFlag      => Try(encoded.tail)
        case CompressedFlag => decompressor.decode(encoded.tail)
        case flag           => Failure(new IllegalArgumentException(s"invalid compression flag: $flag"))
      }
    }
  }
}

object ConditionalCompressionCodec {
  private val PlainFlag: Byte = 0
  private val CompressedFlag: Byte = 1

  /**
    * Below this size compression rarely saves more than its header costs.
    */
  val MinCompressSize = 128

  def apply(codec: CompressionCodec): ConditionalCompressionCodec = new ConditionalCompressionCodec(codec, compress = true)

  /**
    * Never compresses, but still decodes compressed payloads from peers that do.
    */
  def neverCompress(codec: CompressionCodec): ConditionalCompressionCodec = new ConditionalCompressionCodec(codec, compress = false)
}
