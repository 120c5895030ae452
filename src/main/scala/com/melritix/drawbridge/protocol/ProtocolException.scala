/*
 * Exception raised when a frame fails to encode or decode.
 */
package com.melritix.drawbridge.protocol

case class ProtocolException(msg: String = null, cause: Throwable = null) extends Exception(msg, cause)
