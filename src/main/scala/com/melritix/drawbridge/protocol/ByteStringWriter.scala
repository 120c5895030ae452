/*
 * Builds output in a ByteStringBuilder from single bytes, big-endian ints, variable-length ints
 * and byte runs. When a Checksum is given, each written byte is fed into it in the same order
 * ByteStringReader consumes it. Serializers write typed values through write or +=, and get or
 * getAndClear return a compacted ByteString. writeChecksum appends the checksum's low 32 bits
 * without updating it, which matches verifyChecksum on the reading side.
 */
package com.melritix.drawbridge.protocol

import java.nio.ByteOrder
import java.util.zip.Checksum

import akka.util.{ ByteString, ByteStringBuilder }
import com.melritix.commons.io.VlqUtils
import com.melritix.drawbridge.Utils

final class ByteStringWriter(val checksum: Option[Checksum] = None) {
  private val builder = new ByteStringBuilder()

  // reusable work variables
  private var tempBuffer: Array[Byte] = _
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

  def writeByte(value: Byte, updateChecksum: Boolean = true): Unit = {
    if (updateChecksum)
      checksum.foreach(_.update(value))

    builder += value
  }

  def writeInt(value: Int, updateChecksum: Boolean = true): Unit = {
    if (updateChecksum) {
      checksum.foreach { cksm =>
        initTempBuffer()
        // The checksum gets the same big-endian bytes that putInt writes below, which matches the
        // reader's byte-by-byte updates in readInt.
        tempBuffer(0) = (value >> 24).asInstanceOf[Byte]
        tempBuffer(1) = (value >> 16).asInstanceOf[Byte]
        tempBuffer(2) = (value >> 8).asInstanceOf[Byte]
        tempBuffer(3) = value.asInstanceOf[Byte]
        cksm.update(tempBuffer, 0, 4)
      }
    }

    builder.putInt(value)(ByteOrder.BIG_ENDIAN)
  }

  def writeVlqInt(value: Int, updateChecksum: Boolean = true): Unit = {
    initTempBuffer()
    initLengthOut()

    // Encodes into the reused 5-byte scratch array, and lengthOut(0) receives the encoded length.
    // Only that many bytes go to the checksum and the builder.
    VlqUtils.putVlqInt(tempBuffer, 0, 5, value, lengthOut)

    if (updateChecksum)
      checksum.foreach(_.update(tempBuffer, 0, lengthOut(0)))

    builder ++= ByteString.fromArray(tempBuffer, 0, lengthOut(0))
  }

  def writeBytes(value: ByteString, updateChecksum: Boolean = true): Unit = {
    if (updateChecksum) {
      checksum.foreach { cksm =>
        initChecksumBuffer()

        for (i <- value.indices by Utils.ChecksumBufferSize) {
          value.slice(i, i + Utils.ChecksumBufferSize).copyToArray(checksumBuffer)
          cksm.update(checksumBuffer, 0, Utils.ChecksumBufferSize.min(value.size - i))
        }
      }
    }

    builder ++= value
  }

  def write[A](value: A)(implicit serializer: Serializer[A]): Unit =
    serializer.toBytes(this, value)

  def +=[A](value: A)(implicit serializer: Serializer[A]): Unit =
    write(value)

  /**
   * get does not clear, so each call returns everything written since the last clear.
   */
  def toByteString: ByteString = builder.result().compact

  def get: ByteString = toByteString

  /**
   * Only the bytes are discarded. The checksum keeps its running value.
   */
  def clear(): Unit = builder.clear()

  def getAndClear(): ByteString = {
    val data = get
    clear()
    data
  }

  def writeChecksum() = checksum match {
    case Some(cksm) => writeInt(cksm.getValue.toInt, updateChecksum = false)
    case None => throw new IllegalStateException("no active checksum")
  }
}
