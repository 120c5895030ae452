/*
 * Transport exception extending Exception; either argument may be omitted and becomes null.
 */
package com.melritix.drawbridge.transport

class ConnectionException(message: String = null, cause: Throwable = null) extends Exception(message, cause) {
}
