/*
 * Wire form of a message: serializer id, payload bytes, optional manifest.
 */
package com.melritix.drawbridge.endpoint

import akka.util.ByteString

case class SerializedMessage(serializerId: Int, data: ByteString, manifest: Option[String])
