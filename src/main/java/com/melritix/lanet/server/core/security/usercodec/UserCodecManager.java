package com.melritix.lanet.server.core.security.usercodec;

import com.melritix.commons.encoding.Codec;

public interface UserCodecManager {

    void addUserCodecListener(UserCodecListener listener);

    void removeUserCodecListener(UserCodecListener listener);

    /**
     * Returns the private codec of the named user.
     *
     * @param username the user name
     * @return the codec
     * @throws CodecUnavailableException if no codec can be returned for this user
     */
    Codec getCodec(String username) throws CodecUnavailableException;
}
