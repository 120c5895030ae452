/*
 * Specialised ReadException; both constructor arguments default to null, as in its parent.
 */
package com.melritix.drawbridge.protocol

class BufferUnderflowException(message: String = null, cause: Throwable = null) extends ReadException(message, cause)
