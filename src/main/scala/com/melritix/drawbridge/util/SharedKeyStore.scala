/*
 * Holds one JKS key store shared by the test code, built when the object is first used. If the
 * fixed file exists it is loaded; otherwise an empty store gets a generated key pair under the
 * alias "cert" and is written to that file.
 */
package com.melritix.drawbridge.util

import java.io.{ File, FileInputStream, FileOutputStream }
import java.security.KeyStore

import com.melritix.drawbridge.transport.SslUtils

object SharedKeyStore {
  val file = new File("c:\\dev\\SharedSslKeyStore.ks")
  val password = "pass"

  val keyStore: KeyStore = {
    val keyStore: KeyStore = KeyStore.getInstance("JKS")

    if (file.exists()) {
      val fin = new FileInputStream(file)
      try keyStore.load(fin, password.toCharArray)
      finally fin.close()
      println(s"loaded keystore from $file")
    } else {
      keyStore.load(null, password.toCharArray)
      SslUtils.generateAndStoreKeyPair(
        keyStore,
        alias = "cert",
        dname = "CN=unknown, O=unknown, L=unknown, ST=unknown, C=unknown",
        password = password,
        validityDays = 365L * 100L
      )
      val fout = new FileOutputStream(file)
      // The flag stays false when store throws, so the finally block deletes the partial file and
      // the next run regenerates instead of loading a broken store.
      var stored = false
      try {
        keyStore.store(fout, password.toCharArray)
        stored = true
      } finally {
        fout.close()
        if (!stored) file.delete()
      }
      println(s"generated keystore into $file")
    }

    keyStore
  }

}
