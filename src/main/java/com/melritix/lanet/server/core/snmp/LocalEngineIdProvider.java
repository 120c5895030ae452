package com.melritix.lanet.server.core.snmp;

import net.jcip.annotations.ThreadSafe;

/**
 * Provides the local engine id.
 */
@ThreadSafe
public interface LocalEngineIdProvider {
   /**
    * Gets the local engine id bytes.
    *
    * @return local engine id bytes.
    */
   byte[] getLocalEngineIdBytes();
}
