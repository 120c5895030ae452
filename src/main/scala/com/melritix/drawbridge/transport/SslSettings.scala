/*
 * Reads SSL transport settings eagerly from the drawbridge.transport.ssl config section when
 * constructed; a missing key or wrongly typed value makes the constructor throw a Typesafe
 * ConfigException.
 */
package com.melritix.drawbridge.transport

import com.typesafe.config.Config
import java.io.File
import scala.collection.JavaConverters._

final class SslSettings(val config: Config) {
  private val sslConfig = config getConfig "drawbridge.transport.ssl"

  /**
   * Only wraps the path; nothing here checks that the file exists, and a relative path resolves
   * against the working directory.
   */
  val keyStore = new File(sslConfig getString "key-store")
  val keyStorePassword = sslConfig getString "key-store-password"

  val keyPassword = sslConfig getString "key-password"

  val trustStore = new File(sslConfig getString "trust-store")
  val trustStorePassword = sslConfig getString "trust-store-password"

  val twoWayAuthentication = sslConfig getBoolean "two-way-authentication"

  val outputBufferSize = sslConfig getInt "output-buffer-size"
  val inputBufferSize = sslConfig getInt "input-buffer-size"

  val maxPendingOutputBytes = sslConfig getInt "max-pending-output-bytes"

  /**
   * Converted from Java lists; an empty list in the config gives an empty Seq.
   */
  val disabledProtocols: Seq[String] = (sslConfig getStringList "disabled-protocols").asScala
  val disabledCipherSuites: Seq[String] = (sslConfig getStringList "disabled-cipher-suites").asScala
}
