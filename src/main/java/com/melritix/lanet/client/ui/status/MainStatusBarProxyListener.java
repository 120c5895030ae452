/*
 * Callback told the old and new status message source on each change.
 */
package com.melritix.lanet.client.ui.status;

public interface MainStatusBarProxyListener {
    public void statusMessageSourceChanged(StatusMessageSource previousSource, StatusMessageSource newSource);
}
