package com.melritix.lanet.commons.core.service;

import com.melritix.commons.concurrent.AsyncCallback;

import java.io.File;

/**
 * Interface for getting platform-specific directories for storing the application's files.
 */
public interface FileLocationsAsync {

    /**
     * The file system path for the directory where application data files can be stored. This is
     * a default location intended for user specific progrm configuration files and any other files
     * required for continue user functionality across sessions.
     *
     * @param callback Can be {@code null}
     */
    void getAppDataDir(AsyncCallback<File> callback);
    /**
     * Direct form of the callback method above. It returns the directory to the caller.
     */
    File getAppDataDir();

    /**
     * The file system path for the directory where shared application data files can be stored.
     * Files in this location is not user specific, instead the location should be the same node
     * wide (for all user accounts using the program).
     *
     * @param callback Can be {@code null}
     */
    void getSharedAppDataDir(AsyncCallback<File> callback);
    /**
     * Direct form of the callback method above. It returns the directory to the caller.
     */
    File getSharedAppDataDir();

    /**
     * The file system path for the directory where application resource files. This is a default
     * location to store files required by the program such as:
     * - data templates
     * - reporting template files
     * These files should only be used for reading, e.g. no user specific information should ever
     * be a part of these files.
     *
     * @param callback Can be {@code null}
     */
    void getAppResourceDir(AsyncCallback<File> callback);
    /**
     * Direct form of the callback method above. It returns the directory to the caller.
     */
    File getAppResourceDir();

}
