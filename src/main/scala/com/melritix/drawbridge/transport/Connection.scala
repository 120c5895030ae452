/*
 * Describes one transport connection: its role, its endpoints, byte counters, writes and a close
 * lifecycle whose end is observed through a future.
 */
package com.melritix.drawbridge.transport

import akka.util.ByteString

import scala.concurrent.{Future, Promise}

trait Connection {
  def role: ConnectionRole

  def localAddress: Address

  def remoteAddress: Address

  def listenerPromise: Promise[ConnectionListener]

  def write(payload: ByteString): Boolean

  def bytesSent: Long

  def bytesReceived: Long

  def close(): Future[Unit]

  def closedFuture: Future[Unit]

  /**
   * True once closedFuture has completed, whether it succeeded or failed.
   */
  def closed: Boolean = closedFuture.value match {
    case Some(_) => true
    case None => false
  }
}
