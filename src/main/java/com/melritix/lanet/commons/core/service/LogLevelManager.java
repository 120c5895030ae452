/*
 * Reads a remote log4j Level either through a callback or directly, and sets it.
 */
package com.melritix.lanet.commons.core.service;

import com.melritix.commons.concurrent.AsyncCallback;

import org.apache.logging.log4j.Level;

public interface LogLevelManager {

    void getRemoteLogLevel(AsyncCallback<Level> callback);
    Level getRemoteLogLevel();

    void setRemoteLogLevel(Level logLevel);

}
