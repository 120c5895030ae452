/*
 * Builds an in-memory JKS keystore holding one newly generated key pair under alias "cert",
 * passing the store password on to key generation.
 */
package com.melritix.drawbridge.transport

import java.security.{KeyStore, KeyStoreException}

import com.melritix.commons.security.cert.KeyStoreUtils

object SslUtils {

  @throws[KeyStoreException]
  def genKeyStore(password: String): KeyStore = {
    val keyStore = KeyStore.getInstance("JKS")
    // A null stream creates an empty store; a KeyStore must be loaded before entries can be added.
    keyStore.load(null, password.toCharArray) // init keystore
    // 36500 days gives a validity of about 100 years.
    SslUtils.generateAndStoreKeyPair(keyStore, "cert", "CN=unknown, O=unknown, L=unknown, ST=unknown, C=unknown", password, 36500)
    keyStore
  }

  @throws[KeyStoreException]
  def generateAndStoreKeyPair(keyStore: KeyStore, alias: String, dname: String, password: String, validityDays: Long) {
    // Every pair made here uses this fixed 2048-bit size.
    val sslKeySize = 2048
    KeyStoreUtils.genKeyPair(keyStore, alias, dname, password.toCharArray, sslKeySize, validityDays, false)
  }

}
