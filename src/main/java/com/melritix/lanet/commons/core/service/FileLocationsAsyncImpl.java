/*
 * Holds three fixed directories and hands them out either directly or through a callback that is
 * called at once on the caller's thread.
 */
package com.melritix.lanet.commons.core.service;

import com.melritix.commons.concurrent.AsyncCallback;

import java.io.File;

import net.jcip.annotations.Immutable;

/**
 * Fields are final and set once in the constructor; the jcip annotation documents this but
 * enforces nothing.
 */
@Immutable
public class FileLocationsAsyncImpl implements FileLocationsAsync {

    public static final String WEB_SERVER_FOLDER = "LiveActionWebServer";
    public static final String STATIC_HTML_REPORTS = "static_reports";

    private final File appDataDir;
    private final File sharedAppDataDir;
    private final File appResourceDir;


    /**
     * Uses one directory for all three locations.
     */
    public FileLocationsAsyncImpl(File dir) {
        this(dir, dir, dir);
    }

    public FileLocationsAsyncImpl(File appDataDir, File sharedAppDataDir, File appResourceDir) {

        // Arguments are checked in order, so the message names the first null one.
        if (appDataDir == null) {
            throw new IllegalArgumentException("appDataDir is null");
        }

        if (sharedAppDataDir == null) {
            throw new IllegalArgumentException("sharedAppDataDir is null");
        }

        if (appResourceDir == null) {
            throw new IllegalArgumentException("appResourceDir is null");
        }

        this.appDataDir = appDataDir;
        this.sharedAppDataDir = sharedAppDataDir;
        this.appResourceDir = appResourceDir;
    }

    @Override
    public void getAppDataDir(AsyncCallback<File> callback) {
        // A null callback makes the call a no-op; otherwise onSuccess runs before this method
        // returns, and onFailure is never called.
        if (callback != null) {
            callback.onSuccess(appDataDir);
        }
    }
    
    @Override
    public void getSharedAppDataDir(AsyncCallback<File> callback) {
        if (callback != null) {
            callback.onSuccess(sharedAppDataDir);
        }
     }

    @Override
    public void getAppResourceDir(AsyncCallback<File> callback) {
        if (callback != null) {
            callback.onSuccess(appResourceDir);
        }
    }

	/**
	 * These synchronous getters return the same values the callbacks receive.
	 */
	@Override
	public File getAppDataDir() {
		return appDataDir;
	}

	@Override
	public File getSharedAppDataDir() {
		return sharedAppDataDir;
	}

	@Override
	public File getAppResourceDir() {
		return appResourceDir;
	}

}
