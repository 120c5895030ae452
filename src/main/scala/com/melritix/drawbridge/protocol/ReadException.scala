/*
 * Base protocol exception extending Exception; message and cause default to null.
 */
package com.melritix.drawbridge.protocol

class ReadException(message: String = null, cause: Throwable = null) extends Exception(message, cause)
