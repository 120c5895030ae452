/*
 * Implicit Serializer instances that define the version-one wire format, so that calls such as
 * reader.read[T] and writer += value can find them. Bytes and VLQ ints are the base cases. Byte
 * strings, strings, options and sequences add an int count before their contents. Address and Pdu
 * are built from these. A Pdu is a one-byte type tag followed by its fields, and fromBytes must
 * read fields in exactly the order toBytes wrote them. Bad lengths or tags raise ReadException.
 */
package com.melritix.drawbridge.protocol

import akka.actor.Address
import akka.util.ByteString

object SerializersV1 {

  implicit val byteSerializer = new Serializer[Byte] {
    override def toBytes(writer: ByteStringWriter, b: Byte): Unit = {
      writer.writeByte(b)
    }

    override def fromBytes(reader: ByteStringReader): Byte = {
      reader.readByte()
    }
  }

  implicit val intSerializer = new Serializer[Int] {
    override def toBytes(writer: ByteStringWriter, i: Int): Unit = {
      // Ints go through writeVlqInt, so every int on the wire, including length prefixes, must be
      // read back with readVlqInt.
      writer.writeVlqInt(i)
    }

    override def fromBytes(reader: ByteStringReader): Int = {
      reader.readVlqInt()
    }
  }

  implicit val byteStringSerializer = new Serializer[ByteString] {
    override def toBytes(writer: ByteStringWriter, bs: ByteString): Unit = {
      // The prefix is the byte count written as an int. For example, three bytes become the int 3
      // followed by those three bytes.
      writer += bs.size
      writer.writeBytes(bs)
    }

    override def fromBytes(reader: ByteStringReader): ByteString = {
      val length = reader.read[Int]
      // A negative count from corrupt input is rejected before readBytes is asked for it.
      if (length < 0) {
        throw new ReadException(s"not a valid length for byte string: $length")
      }
      reader.readBytes(length)
    }
  }

  implicit val stringSerializer = new Serializer[String] {
    override def toBytes(writer: ByteStringWriter, s: String): Unit = {
      // ByteString(s) encodes the string as UTF-8, so the prefix counts bytes rather than
      // characters. For example, "é" gets a prefix of 2.
      writer += ByteString(s)
    }

    override def fromBytes(reader: ByteStringReader): String = {
      reader.read[ByteString].utf8String
    }
  }

  implicit def optionSerializer[A: Serializer] = new Serializer[Option[A]] {
    override def toBytes(writer: ByteStringWriter, option: Option[A]): Unit = {
      // An option is framed like a sequence of zero or one elements: the count 0 or 1, then the
      // value if present.
      writer += option.size
      option.foreach(writer += _)
    }

    override def fromBytes(reader: ByteStringReader): Option[A] = {
      val length = reader.read[Int]
      length match {
        case 0 => None
        case 1 => Some(reader.read[A])
        // Any other count, including a negative one, is a read error.
        case _ => throw new ReadException(s"not a valid length for option: $length")
      }
    }
  }

  implicit def seqSerializer[A: Serializer] = new Serializer[Seq[A]] {
    override def toBytes(writer: ByteStringWriter, seq: Seq[A]): Unit = {
      writer += seq.size
      seq.foreach(writer += _)
    }

    override def fromBytes(reader: ByteStringReader): Seq[A] = {
      val length = reader.read[Int]
      if (length < 0) {
        throw new ReadException(s"not a valid length for seq: $length")
      }
      val builder = Seq.newBuilder[A]
      var i = 0
      while (i < length) {
        // Each element is decoded with the element type's own serializer, in the order toBytes
        // wrote them.
        builder += reader.read[A]
        i += 1
      }
      builder.result()
    }
  }

  implicit val addressSerializer = new Serializer[Address] {
    override def toBytes(writer: ByteStringWriter, address: Address): Unit = {
      // This field order must match fromBytes. Host and port are Options, so an address with
      // neither ends in two 0 counts.
      writer += address.protocol
      writer += address.system
      writer += address.host
      writer += address.port
    }

    override def fromBytes(reader: ByteStringReader): Address = {
      val protocol = reader.read[String]
      val system = reader.read[String]
      val host = reader.read[Option[String]]
      val port = reader.read[Option[Int]]
      Address(protocol, system, host, port)
    }
  }

  implicit val pduSerializer = new Serializer[Pdu] {
    // type tag written before each PDU body
    private val SupportedVersionsPduType: Byte = 1
    private val ConnectionInfoPduType: Byte = 2
    private val AcceptPduType: Byte = 3
    private val DisconnectPduType: Byte = 4
    private val PayloadPduType: Byte = 5
    private val PingPduType: Byte = 6
    private val ControlMessagePduType: Byte = 7
    private val PongPduType: Byte = 8

    override def toBytes(writer: ByteStringWriter, pdu: Pdu): Unit = {
      pdu match {
        case Pdu.SupportedVersions(versions) =>
          writer += SupportedVersionsPduType
          writer += versions

        case Pdu.ConnectionInfo(localAddress, remoteAddress, halfKey) =>
          writer += ConnectionInfoPduType
          writer += localAddress
          writer += remoteAddress
          writer += halfKey

        // Accept has no body; only its tag byte is written.
        case Pdu.Accept =>
          writer += AcceptPduType

        case Pdu.Disconnect(reason) =>
          writer += DisconnectPduType
          writer += reason

        case Pdu.Payload(bytes) =>
          writer += PayloadPduType
          writer += bytes

        case Pdu.Ping(id) =>
          writer += PingPduType
          writer += id

        case Pdu.Pong(id) =>
          writer += PongPduType
          writer += id

        case Pdu.ControlMessage(bytes) =>
          writer += ControlMessagePduType
          writer += bytes
      }
    }

    override def fromBytes(reader: ByteStringReader): Pdu = {
      val pduType = reader.read[Byte]
      pduType match {
        // These names start with a capital letter, so Scala compares against their values instead
        // of binding a new variable. A lowercase name here would match every tag.
        case SupportedVersionsPduType =>
          Pdu.SupportedVersions(reader.read[Seq[Int]])

        case ConnectionInfoPduType =>
          val localAddress = reader.read[Address]
          val remoteAddress = reader.read[Address]
          // halfKey is a VLQ int, like the ids in Ping and Pong.
          val halfKey = reader.read[Int]
          Pdu.ConnectionInfo(localAddress, remoteAddress, halfKey)

        case AcceptPduType =>
          Pdu.Accept

        case DisconnectPduType =>
          Pdu.Disconnect(reader.read[String])

        case PayloadPduType =>
          Pdu.Payload(reader.read[ByteString])

        case PingPduType =>
          Pdu.Ping(reader.read[Int])

        case PongPduType =>
          Pdu.Pong(reader.read[Int])

        case ControlMessagePduType =>
          Pdu.ControlMessage(reader.read[ByteString])

        // Unknown tags, including 0, fail instead of being skipped, because the body length of an
        // unknown type cannot be known.
        case unknownType =>
          throw new ReadException(s"unknown pdu type: $unknownType")
      }
    }
  }
}
