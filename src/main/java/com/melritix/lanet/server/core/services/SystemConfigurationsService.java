/*
 * Declares the server configuration operations: exporting to a file, staging an uploaded
 * configuration for import when the server shuts down, and restarting the server with or without
 * first resetting all configuration.
 */
package com.melritix.lanet.server.core.services;

import com.melritix.commons.ex.InvalidPasswordException;
import com.melritix.lanet.commons.core.session.SessionId;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;
import java.util.zip.ZipException;

public interface SystemConfigurationsService {

    void requestImportConfigUponShutdown(byte[] systemConfigBytes,
                                         String password,
                                         SessionId sessionId,
                                         String userName) throws IOException, ZipException, DataFormatException, InvalidPasswordException;

    File exportConfig(String password, File outputPath, byte[] webConfigBytes) throws IOException;

    void restartOvaServer() throws Exception;

    void resetAllConfigAndRestartOvaServer() throws Exception;
}
