package com.melritix.drawbridge.codec

/**
  * A codec whose encoder compresses, such as [[GzipCodec]]. Only these can be wrapped in a
  * [[ConditionalCompressionCodec]].
  */
trait CompressionCodec extends Codec
