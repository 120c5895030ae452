/*
 * Implementers write or read a value of type A through a shared writer or reader, and the
 * overloads wrap a whole ByteString.
 */
package com.melritix.drawbridge.protocol

import akka.util.ByteString

trait Serializer[A] {

  def toBytes(writer: ByteStringWriter, value: A): Unit

  def fromBytes(reader: ByteStringReader): A

  def toBytes(value: A): ByteString = {
    val writer = new ByteStringWriter()
    toBytes(writer, value)
    writer.toByteString
  }

  def fromBytes(bytes: ByteString): A = {
    val reader = new ByteStringReader(bytes)
    val value = fromBytes(reader)
    // Bytes left over after one complete value are rejected.
    if (!reader.endOfStream) throw new ReadException("unconsumed bytes")
    value
  }
}
