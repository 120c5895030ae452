/*
 * URL-encodes an actor address's full string form using the UTF-8 charset.
 */
package com.melritix.drawbridge.endpoint

import java.net.URLEncoder

import akka.actor.Address
import akka.util.ByteString

private[drawbridge] object AddressUrlEncoder {
  def apply(address: Address): String =
    URLEncoder.encode(address.toString, ByteString.UTF_8)
}
