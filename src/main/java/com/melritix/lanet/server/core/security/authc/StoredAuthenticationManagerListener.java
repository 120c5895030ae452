/*
 * Callback for receiving StoredAuthenticationManagerEvent objects.
 */
package com.melritix.lanet.server.core.security.authc;

public interface StoredAuthenticationManagerListener {

    void storedAuthenticationManagerEvent(StoredAuthenticationManagerEvent event);

}
