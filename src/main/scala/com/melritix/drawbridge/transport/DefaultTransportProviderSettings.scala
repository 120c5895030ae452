/*
 * Reads the provider's on/off switches from the drawbridge.transport.default-transport-provider
 * block; a missing key throws from the Config getter at construction.
 */
package com.melritix.drawbridge.transport

import com.typesafe.config.Config

final class DefaultTransportProviderSettings(config: Config) {

  private val baseConfig = config.getConfig("drawbridge.transport.default-transport-provider")

  val enableSsl = baseConfig.getBoolean("enable-ssl")
  val enableBatching = baseConfig.getBoolean("enable-batching")
  val enableCompression = baseConfig.getBoolean("enable-compression")

  /**
   * These two are given the whole config, not baseConfig.
   */
  val sslSettings = new SslSettings(config)
  val batchingSettings = new BatchingSettings(config)

}
