/*
 * Wraps a transport so that each of its connections encodes outgoing payloads and decodes inbound
 * ones with an encoder/decoder pair from the codec. A write is accepted only when no earlier
 * encode-and-write is still running. The encoding runs on the global execution context, and the
 * encoded bytes are retried against the underlying connection until it accepts them. Inbound
 * payload events are decoded before they reach the wrapped listener, and a decode failure closes
 * the connection.
 */
package com.melritix.drawbridge.transport

import java.util.concurrent.atomic.AtomicBoolean

import akka.util.ByteString
import com.melritix.drawbridge.Utils
import com.melritix.drawbridge.codec.Codec
import scala.concurrent.ExecutionContext.Implicits.global
import scala.concurrent.Future
import scala.concurrent.duration._
import scala.util.{Failure, Success}

object CodecTransport {
  def apply(transport: Transport, codec: Codec): Transport = {
    new TransportWrapper(transport, makeCodecConnection(codec))
  }

  /**
   * Curried, so makeCodecConnection(codec) is the Connection => Connection function that
   * TransportWrapper applies to each connection.
   */
  private def makeCodecConnection(codec: Codec)(connection: Connection): Connection = {
    new ConnectionWrapper(connection) {
      // Evaluated once per wrapped connection, so each connection gets its own encoder and decoder
      // from makeEncoderDecoder.
      private val (encoder, decoder) = codec.makeEncoderDecoder()
      // only one encode-and-write may be in flight at a time
      private val writing = new AtomicBoolean()

      override def write(payload: ByteString): Boolean = {
        if (closed) {
          false
        } else if (payload.size <= 0) {
          true
        } else if (writing.compareAndSet(false, true)) {
          // The flag is cleared whether encoding or writing succeeds or fails, so a failed encode
          // does not block later writes.
          encodeAndWrite(payload).onComplete(_ => writing.set(false))
          true
        } else {
          false
        }
      }

      private def encodeAndWrite(data: ByteString): Future[Unit] = {
        Future(encoder.encode(data)) flatMap { encoded =>
          writeWithRetry(encoded) map { _ =>
            ()
          }
        }
      }

      // retries with a doubling delay until the underlying connection accepts the data or gets closed
      private def writeWithRetry(data: ByteString, retryDelay: FiniteDuration = 10 millis): Future[Unit] = {
        // With the default start, the retry waits are 10, 20, 40, 80 ms and so on, up to
        // Transport.MaxWriteRetryDelay. A close ends the loop as a success.
        if (!closed && !underlying.write(data)) {
          // flatten joins the scheduled future with the retried write's future, so the result
          // completes only when the whole retry chain ends.
          Utils.schedule(retryDelay)(writeWithRetry(data, (retryDelay * 2) min Transport.MaxWriteRetryDelay)).flatten
        } else {
          Future.successful(())
        }
      }

      override protected def wrapListener: Option[ConnectionListener => ConnectionListener] = {
        Some(listener => new ConnectionListener() {
          override def notify(event: ConnectionEvent): Unit = {
            event match {
              case ConnectionEvent.InboundPayload(payload) =>
                // The decoded bytes replace the raw payload in the event passed on.
                decoder.decode(payload) match {
                  case Success(decoded) =>
                    listener.notify(ConnectionEvent.InboundPayload(decoded))

                  case Failure(t) =>
                    logger.error("fatal connection error (stream corrupted); closing connection!", t)
                    // The corrupt payload is dropped, not forwarded; only the close is visible to
                    // the listener.
                    close()
                }
              case anyOtherEvent => listener.notify(anyOtherEvent)
            }
          }
        })
      }
    }.init()
  }
}
