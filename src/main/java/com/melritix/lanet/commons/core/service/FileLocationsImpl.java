/*
 * Holds three directories, for app data, shared app data and resources, and returns each exactly
 * as given to the constructor. It also publishes folder-name constants for subfolders, though
 * nothing in this class joins them to a directory.
 */
package com.melritix.lanet.commons.core.service;

import java.io.File;

import net.jcip.annotations.Immutable;

/**
 * Fields are final and assigned once; the annotation only documents immutability.
 */
@Immutable
public class FileLocationsImpl implements FileLocations {

    /**
     * These are plain folder names, not paths; WEB_SERVER_FOLDER and STATIC_HTML_REPORTS hold the
     * same strings as the constants of the same name in FileLocationsAsyncImpl.
     */
    public static final String WEB_SERVER_FOLDER            = "LiveActionWebServer";
    public static final String SWAGGER_UI_FOLDER            = "SwaggerUi";
    public static final String COLLATION_FOLDER             = "collation_reports";
    public static final String LEGACY_HTML_REPORTS          = "web_legacy";
    public static final String STATIC_HTML_REPORTS          = "static_reports";
    public static final String CLIENT_PRINT_OUTPUT_DIR      = "client_reports";

    public static final String NETFERRET_RESOURCE_ROOT_FOLDER           = "device-discovery-config";
    public static final String NETFERRET_ROOT_LOG_FOLDER                = "device_discovery";
    public static final String NETFERRET_DEVDISCOVERY_LOG_FOLDER        = "discovery";
    public static final String NETFERRET_DEVREFRESH_LOG_FOLDER          = "refresh";
    public static final String NETFERRET_REPORT_FOLDER                  = "report";
    public static final String NETFERRET_VENDOR_FOLDER                  = "vendor";

    public static final String ANALYTICS_NODE_SERVER_FOLDER             = "AnalyticsNodeServer";
    public static final String NODE_WEB_SERVER_FOLDER                    = "NodeWebServer";
    public static final String NETFERRET_CONFIG_FOLDER                   = "config";
    public static final String NETFERRET_STATIC_FOLDER                   = "static";

    private final File appDataDir;
    private final File sharedAppDataDir;
    private final File appResourceDir;


    /**
     * One directory serves all three locations, so new FileLocationsImpl(d) returns d from each
     * getter.
     */
    public FileLocationsImpl(File dir) {
        this(dir, dir, dir);
    }

    public FileLocationsImpl(File appDataDir, File sharedAppDataDir, File appResourceDir) {

        // Arguments are checked in order, and the IllegalArgumentException message names the first
        // null one.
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

	/**
	 * Returns the constructor argument unchanged, which the constructor checks guarantee is never
	 * null.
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
