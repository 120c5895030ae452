/*
 * Declares one read of the server data directory as a String.
 */
package com.melritix.lanet.remote.service;

public interface ServerBackupService {

    String getDataDir();

}
