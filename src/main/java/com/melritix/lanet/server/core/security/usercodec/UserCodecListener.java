/*
 * Callback for UserCodecEvents, registered through UserCodecManager.addUserCodecListener.
 */
package com.melritix.lanet.server.core.security.usercodec;

public interface UserCodecListener {
    void userCodecEvent(UserCodecEvent event);
}
