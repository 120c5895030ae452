/*
 * Defines a closed set of protocol message types and a codec interface that turns them into bytes
 * and back. The version-one codec hands both directions to one shared serializer.
 */
package com.melritix.drawbridge.protocol

import akka.actor.Address
import akka.util.ByteString

import scala.util.Try

object Pdu {
  case class SupportedVersions(versions: Seq[Int]) extends Pdu
  case class ConnectionInfo(localAddress: Address, remoteAddress: Address, halfKey: Int) extends Pdu
  case object Accept extends Pdu
  case class Disconnect(reason: String) extends Pdu
  case class Payload(bytes: ByteString) extends Pdu
  case class Ping(id: Int) extends Pdu
  case class Pong(id: Int) extends Pdu
  case class ControlMessage(bytes: ByteString) extends Pdu
}

/**
 * Sealed, so every subtype is in this file and matches over Pdu can be checked for exhaustiveness.
 */
sealed trait Pdu

trait PduCodec {
  def decodePdu(raw: ByteString): Try[Pdu]

  def encodePdu(pdu: Pdu): ByteString
}

class PduCodecV1 extends PduCodec {
  private val serializer: Serializer[Pdu] = SerializersV1.pduSerializer

  /**
   * Try turns a serializer exception on malformed bytes into a Failure, while encodePdu lets
   * exceptions propagate.
   */
  override def decodePdu(raw: ByteString): Try[Pdu] = Try {
    serializer.fromBytes(raw)
  }

  override def encodePdu(pdu: Pdu): ByteString = {
    serializer.toBytes(pdu)
  }
}
