/*
 * Tells whether a connection plays the client or the server role.
 */
package com.melritix.drawbridge.transport

sealed trait ConnectionRole

object ConnectionRole {

  case object Client extends ConnectionRole
  case object Server extends ConnectionRole

}
