/*
 * Callback receiving status text tagged with its producing source.
 */
package com.melritix.lanet.client.ui.status;

public interface StatusMessageListener {
    public void statusMessageChanged(StatusMessageEvent statusMessageEvent);
}
