/*
 * Wraps a Transport so that every connection it opens or accepts splits each write into chunks of
 * at most maxMessageSize bytes and retries each chunk until the underlying connection takes it or
 * is closed. Only one chunked write runs per connection at a time, and write returns false while
 * one is in flight, so callers must try again later.
 */
package com.melritix.drawbridge.transport

import scala.concurrent._
import com.melritix.drawbridge.Utils._
import scala.concurrent.ExecutionContext.Implicits._
import akka.util.ByteString
import scala.concurrent.duration._
import java.util.concurrent.atomic.AtomicBoolean

object ChunkingTransport {
  def apply(transport: Transport, maxMessageSize: Int): Transport = {
    new TransportWrapper(transport, makeChunkingConnection(maxMessageSize)(_))
  }

  private def makeChunkingConnection(maxMessageSize: Int)(connection: Connection): Connection = {
    new ConnectionWrapper(connection) {
      // Set while a chunked write runs. compareAndSet lets only one caller start a write, and the
      // end of that write clears the flag whether it succeeded or failed.
      private val writing = new AtomicBoolean()

      override def write(payload: ByteString): Boolean = {
        if (closed) {
          false
        } else if (payload.size <= 0) {
          true
        } else if (writing.compareAndSet(false, true)) {
          writeChunked(payload) onComplete {
            case _ =>
              writing.set(false)
          }
          true
        } else {
          // a chunked write is still in progress
          false
        }
      }

      private def writeChunked(payload: ByteString): Future[Unit] = {
        // For example, 2500 bytes with a limit of 1000 become chunks of 1000, 1000 and 500.
        processSequentialFutures(payload.grouped(maxMessageSize)) {
          chunk => writeWithRetry(chunk)
        }
      }

      private def writeWithRetry(data: ByteString, retryDelay: FiniteDuration = 10.millis): Future[Unit] = {
        // Closing ends retries as a success; otherwise retries never stop, with delays of 10, 20,
        // 40 ms and so on, up to Transport.MaxWriteRetryDelay.
        if (closed || underlying.write(data)) {
          Future.successful()
        } else {
          schedule(retryDelay) {
            writeWithRetry(data, (retryDelay * 2) min Transport.MaxWriteRetryDelay)
          }.flatten
        }
      }

    }.init()
  }
}
