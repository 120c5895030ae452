/*
 * Reads single bytes, big-endian ints, variable-length ints and byte runs in order from an
 * immutable ByteString, moving a private cursor forward and, when a Checksum is given, feeding
 * each consumed byte into it. Before moving, each read checks the remaining length and throws
 * BufferUnderflowException instead of running past the end. Typed values go through a Serializer,
 * which calls back into these same read methods. A stream that ByteStringWriter ended with
 * writeChecksum is checked by reading the same fields in the same order and then calling
 * verifyChecksum.
 */
package com.melritix.drawbridge.protocol

import java.util.zip.Checksum

import akka.util.ByteString
import com.melritix.commons.io.VlqUtils
import com.melritix.drawbridge.Utils

final class ByteStringReader(val data: ByteString, val checksum: Option[Checksum] = None) {
  /**
   * Cursor into data; reads only move it forward and nothing rewinds it.
   */
  private var index = 0

  // reusable work variables
  private var tempBuffer: Array[Byte] = _
  /**
   * Scratch arrays are created on first use and then reused on later calls, so they are state
   * shared by every read on this reader.
   */
  private def initTempBuffer(): Unit = {
    if (tempBuffer == null)
      tempBuffer = new Array[Byte](5)
  }

  private var lengthOut: Array[Int] = _
  private def initLengthOut(): Unit = {
    if (lengthOut == null)
      lengthOut = new Array[Int](1)
  }

  private var checksumBuffer: Array[Byte] = _
  private def initChecksumBuffer(): Unit = {
    if (checksumBuffer == null)
      checksumBuffer = new Array[Byte](Utils.ChecksumBufferSize)
  }

  @throws[ReadException]
  def readByte(updateChecksum: Boolean = true): Byte = {
    if (index >= data.length)
      throw new BufferUnderflowException

    val result = data(index)
    index += 1

    if (updateChecksum)
      checksum.foreach(_.update(result))

    result
  }

  @throws[ReadException]
  def readInt(updateChecksum: Boolean = true): Int = {
    // Checking up front makes a short buffer throw before any byte is consumed or checksummed.
    // Bytes are joined big-endian, so 00 00 01 02 gives 258.
    if (index + 4 > data.length)
      throw new BufferUnderflowException

    val b0 = readByte(updateChecksum) & 0xFF
    val b1 = readByte(updateChecksum) & 0xFF
    val b2 = readByte(updateChecksum) & 0xFF
    val b3 = readByte(updateChecksum) & 0xFF

    (b0 << 24) | (b1 << 16) | (b2 << 8) | b3
  }

  @throws[ReadException]
  def readVlqInt(updateChecksum: Boolean = true): Int = {
    try {
      val avail = available.min(5)

      if (avail <= 0)
        throw new BufferUnderflowException

      initTempBuffer()
      initLengthOut()

      // At most 5 bytes are copied. lengthOut(0) then holds how many bytes the decoder used, and
      // only those move the cursor and update the checksum.
      data.slice(index, index + avail).copyToArray(tempBuffer)

      val value = VlqUtils.getVlqInt(tempBuffer, 0, avail, lengthOut)

      index += lengthOut(0)

      if (updateChecksum)
        checksum.foreach(_.update(tempBuffer, 0, lengthOut(0)))

      value
    } catch {
      case x: java.nio.BufferUnderflowException => throw new BufferUnderflowException(cause = x)
    }
  }

  @throws[ReadException]
  def readBytes(length: Int, updateChecksum: Boolean = true): ByteString = {
    if (index + length > data.length)
      throw new BufferUnderflowException()

    val bytes = data.drop(index).take(length)
    index += length

    if (updateChecksum) {
      checksum.foreach { cksm =>
        initChecksumBuffer()

        // The checksum is fed in ChecksumBufferSize chunks through the reused buffer, and the last
        // chunk may be shorter. A length of two chunks plus 3 bytes gives three updates, the last
        // one of 3 bytes.
        for (i <- bytes.indices by Utils.ChecksumBufferSize) {
          bytes.slice(i, i + Utils.ChecksumBufferSize).copyToArray(checksumBuffer)
          cksm.update(checksumBuffer, 0, Utils.ChecksumBufferSize.min(bytes.size - i))
        }
      }
    }

    bytes
  }

  def available: Int = (data.length - index).max(0)

  def readAvailable(updateChecksum: Boolean = true): ByteString = readBytes(available, updateChecksum)

  def endOfStream: Boolean = available <= 0

  def verifyChecksum: Boolean = checksum match {
    // Compares the low 32 bits of the running value with the next int. That int is read without
    // updating the checksum, so the stored value is not folded into itself. Call this only after
    // all checksummed fields are read.
    case Some(cksm) => cksm.getValue.toInt == readInt(updateChecksum = false)
    case None => throw new IllegalStateException("no active checksum")
  }

  @throws[ReadException]
  def read[A](implicit serializer: Serializer[A]): A =
    serializer.fromBytes(this)

  @throws[ReadException]
  def readExpected[A](expected: A)(implicit serializer: Serializer[A]): Unit = {
    // The value is consumed even when it does not match, and the error message carries both
    // values.
    val actual = read[A](serializer)
    if (expected != actual)
      throw new ReadException(s"read expected [$expected] but was [$actual]")
  }
}
