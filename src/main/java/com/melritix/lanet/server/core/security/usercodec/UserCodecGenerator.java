/*
 * Contract for building a user's private Codec from their credentials.
 */
package com.melritix.lanet.server.core.security.usercodec;

import com.melritix.commons.encoding.Codec;

public interface UserCodecGenerator {
    Codec generate(String username, String password);
}
