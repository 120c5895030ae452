/*
 * Converts outgoing user messages and watch/terminated control messages into byte frames and
 * decodes received frames back into actor refs and payloads. Each actor path is written as a VLQ
 * length followed by its UTF-8 bytes. A user frame holds the recipient path, a sender count with
 * an optional sender path, then the serializer id, data length and data. A control frame starts
 * with a type byte followed by one path. Decoders must read fields in the same order the encoders
 * wrote them, resolve paths through the provider against the local address, and wrap any non-fatal
 * failure in ProtocolException.
 */
package com.melritix.drawbridge.protocol

import akka.actor.{Address, _}
import akka.drawbridge.DrawbridgeActorRefProvider
import akka.util.ByteString
import com.melritix.drawbridge.ControlMessage
import com.melritix.drawbridge.endpoint.EndpointManager.{InboundRemoteTerminated, InboundRemoteWatch, InboundControl}
import com.melritix.drawbridge.endpoint.SerializedMessage

import scala.util.control.NonFatal

/**
  * `Protocol` contains the components that make up
  * a Drawbridge PDU (Protocol Data Unit), as well as logic for encoding
  * and decoding.
  */
object Protocol {

  def constructMessage(localAddress: Address,
                       recipient: ActorRef,
                       senderOption: Option[ActorRef],
                       serializedMessage: SerializedMessage): ByteString = {
    val writer = new ByteStringWriter
    // The recipient's own address is passed as the fallback, so a recipient path with no host is
    // written with that same host-less address.
    val recipientPath = ByteString(serializeActorRef(recipient.path.address, recipient))

    writer.writeVlqInt(recipientPath.size)
    writer.writeBytes(recipientPath)

    // sender is optional, size 0 == None
    writer.writeVlqInt(senderOption.size)
    senderOption.foreach { ref ⇒
      // A sender path with no host is filled in with localAddress before it is written.
      val senderPath = ByteString(serializeActorRef(localAddress, ref))
      writer.writeVlqInt(senderPath.size)
      writer.writeBytes(senderPath)
    }

    // 1st layer of serialization
    writer.writeVlqInt(serializedMessage.serializerId)
    writer.writeVlqInt(serializedMessage.data.size)
    writer.writeBytes(serializedMessage.data)

    writer.toByteString
  }

  def constructRemoteWatchMessage(watchee: ActorRef): ByteString = {
    val writer = new ByteStringWriter
    // The type byte comes first so that decodeControlMessage can choose how to parse the rest of
    // the frame.
    writer.writeByte(ControlMessage.RemoteWatchControlMessageType)
    val watcheePath = ByteString(serializeActorRef(watchee.path.address, watchee))
    writer.writeVlqInt(watcheePath.size)
    writer.writeBytes(watcheePath)
    writer.toByteString
  }

  def constructRemoteTerminatedMessage(localAddress: Address, actorRef: ActorRef): ByteString = {
    val writer = new ByteStringWriter
    // Unlike the watch message, this path falls back to localAddress when the ref has no host.
    writer.writeByte(ControlMessage.RemoteTerminatedControlMessageType)
    val actorPath = ByteString(serializeActorRef(localAddress, actorRef))
    writer.writeVlqInt(actorPath.size)
    writer.writeBytes(actorPath)
    writer.toByteString
  }

  /**
   * Returns the resolved recipient, the address parsed from the recipient path, the payload with
   * None as its third field, and the optional sender.
   */
  def decodeMessage(payload: ByteString,
                    provider: DrawbridgeActorRefProvider,
                    localAddress: Address): (ActorRef, Address, SerializedMessage, Option[ActorRef]) = {
    try {
      val reader = new ByteStringReader(payload)

      val recipientPathSize = reader.readVlqInt()
      val recipientPath = reader.readBytes(recipientPathSize).decodeString("UTF-8")

      // sender is optional, size 0 == None
      val hasSender = reader.readVlqInt()
      // The encoder writes a count of 0 or 1 here, and only a count of 1 is followed by a sender
      // path.
      val senderOption: Option[ActorRef] = if (hasSender == 1) {
        val senderPathSize = reader.readVlqInt()
        val senderPath = reader.readBytes(senderPathSize).decodeString("UTF-8")
        Some(provider.resolveActorRefWithLocalAddress(senderPath, localAddress))
      } else None

      // 1st layer of serialization
      val serializerId = reader.readVlqInt()
      val serializedMessageSize = reader.readVlqInt()
      val serializedMessage: ByteString = reader.readBytes(serializedMessageSize)

      val recipient: ActorRef = provider.resolveActorRefWithLocalAddress(recipientPath, localAddress)
      val recipientAddresses: Address = AddressFromURIString(recipientPath)
      (recipient, recipientAddresses, SerializedMessage(serializerId, serializedMessage, None), senderOption)

    } catch {
      // A read past the end of the payload or a path that cannot be parsed surfaces here as a
      // single ProtocolException.
      case NonFatal(e) ⇒ throw new ProtocolException("failed to decode incoming Drawbridge PDU", e)
    }
  }

  def decodeControlMessage(msg: ByteString,
                           provider: DrawbridgeActorRefProvider,
                           localAddress: Address,
                           remoteAddress: Address): InboundControl = {
    try {
      val reader = new ByteStringReader(msg)
      val controlMessageType = reader.readByte()
      controlMessageType match {
        case ControlMessage.RemoteWatchControlMessageType ⇒

          val watcheePathSize = reader.readVlqInt()
          val watcheePath = reader.readBytes(watcheePathSize).decodeString("UTF-8")

          InboundRemoteWatch(
            provider.resolveActorRefWithLocalAddress(watcheePath, localAddress),
            remoteAddress)

        case ControlMessage.RemoteTerminatedControlMessageType ⇒
          val actorPathSize = reader.readVlqInt()
          val actorPath = reader.readBytes(actorPathSize).decodeString("UTF-8")

          InboundRemoteTerminated(provider.resolveActorRefWithLocalAddress(actorPath, localAddress))

        case _ ⇒
          // This exception is caught by the handler below and wrapped again, with this one as its
          // cause.
          throw new ProtocolException("Invalid control message type")
      }
    } catch {
      case NonFatal(e) ⇒
        throw ProtocolException("failed to decode incoming Control Message PDU", e)
    }
  }

  /**
    * Uses the ref's own address when it has a host, otherwise fills in defaultAddress.
    */
  private def serializeActorRef(defaultAddress: Address, ref: ActorRef): String = {
    if (ref.path.address.host.isDefined)
      ref.path.toSerializationFormat
    else
      ref.path.toSerializationFormatWithAddress(defaultAddress)
  }
}
