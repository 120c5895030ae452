/*
 * Transport exception extending Exception directly; message and cause default to null.
 */
package com.melritix.drawbridge.transport

class BindingException(message: String = null, cause: Throwable = null) extends Exception(message, cause) {
}
