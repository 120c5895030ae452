/*
 * Callback form that delivers the data directory String to an AsyncCallback.
 */
package com.melritix.lanet.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;

public interface ServerBackupServiceAsync {

    void getDataDir(AsyncCallback<String> async);

}
