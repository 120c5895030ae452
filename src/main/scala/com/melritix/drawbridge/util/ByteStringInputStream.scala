/*
 * Serves an in-memory ByteString through the InputStream interface. A position field, advanced by
 * both reads and skip, marks the next byte to return. A closed flag makes later reads and skips
 * throw IOException.
 */
package com.melritix.drawbridge.util

import java.io.{ IOException, InputStream }

import akka.util.ByteString

class ByteStringInputStream(data: ByteString) extends InputStream {
  private var closed = false
  private var position = 0

  override def available(): Int = {
    val avail = data.length - position
    if (avail > 0) avail else 0
  }

  @throws[IOException]
  override def read(): Int =
    if (closed) {
      throw new IOException("input stream is closed")
    } else if (position < data.length) {
      val byte: Int = data(position)
      position += 1
      // ByteString bytes are signed, so a byte of -1 becomes 255 here; results stay in 0 to 255,
      // apart from the -1 end marker.
      byte & 255
    } else {
      -1
    }

  @throws[IOException]
  override def read(b: Array[Byte], offset: Int, length: Int): Int = {
    if (offset < 0) {
      throw new IllegalArgumentException(s"offset is negative: $offset")
    }
    if (length < 0) {
      throw new IllegalArgumentException(s"length is negative: $length")
    }
    if (offset + length > b.length) {
      throw new IndexOutOfBoundsException("%,d + %,d > %,d".format(offset, length, b.length))
    }

    if (closed) {
      throw new IOException("input stream is closed")
    } else if (length == 0) {
      0
    } else if (position < data.length) {
      // For example, with 10 bytes, position 7 and length 5, only the 3 remaining bytes are copied
      // and 3 is returned.
      val bytesCopied = available() min length
      data.slice(position, position + bytesCopied).copyToArray(b, offset, bytesCopied)
      position += bytesCopied
      bytesCopied
    } else {
      -1
    }
  }

  @throws[IOException]
  override def skip(n: Long): Long =
    if (closed) {
      throw new IOException("input stream is closed")
    } else if (n <= 0) {
      0
    } else {
      // Skips at most the bytes left; converting back to Int is sound because available() is an
      // Int.
      val bytesSkipped = (available().toLong min n).toInt
      position += bytesSkipped
      bytesSkipped
    }

  @throws[IOException]
  override def close(): Unit = {
    closed = true
  }
}
