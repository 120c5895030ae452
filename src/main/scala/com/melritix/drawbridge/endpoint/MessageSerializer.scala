/*
 * Turns messages into SerializedMessage values and back using the actor system's serialization
 * extension; serialize records the serializer id and manifest that deserialize needs to pick the
 * same serializer.
 */
package com.melritix.drawbridge.endpoint

import akka.actor.ExtendedActorSystem
import akka.serialization.{ SerializationExtension, SerializerWithStringManifest }
import akka.util.ByteString

object MessageSerializer {
  /**
   * Unwraps the Try with get, so a failed deserialization throws; a missing manifest is passed as
   * empty.
   */
  def deserialize(system: ExtendedActorSystem, serializedMessage: SerializedMessage): AnyRef =
    SerializationExtension(system)
      .deserialize(
        serializedMessage.data.toArray,
        serializedMessage.serializerId,
        serializedMessage.manifest.getOrElse(""))
      .get

  def serialize(system: ExtendedActorSystem, message: AnyRef): SerializedMessage = {
    val serialization = SerializationExtension(system)
    val serializer = serialization.findSerializerFor(message)
    val data = ByteString(serializer.toBinary(message))

    val serializerManifest = serializer match {
      case ser2: SerializerWithStringManifest ⇒
        val manifest = ser2.manifest(message)
        // An empty string manifest is stored as None.
        if (manifest != "") Some(manifest) else None

      case _ ⇒
        if (serializer.includeManifest) Some(message.getClass.getName) else None
    }

    SerializedMessage(serializer.identifier, data, serializerManifest)
  }
}
