package com.melritix.lanet.server.core.services;

import java.io.File;

/**
 * Read-only view of server start-up settings, taken from command-line options, application
 * properties and licensing.
 */
public interface ServerSettings {

    /**
     * Returns true if server is in test mode, false otherwise.
     */
    boolean isTestMode();
    
    /**
     * Returns true if serial validation is disabled.
     */
    boolean isNoSerialValidation();
    
    /**
     * Returns true if server must be started in netflow collector mode only
     */
    boolean isNetFlowCollectorOnly();
    
    /**
     * Returns true if golden XML file is used as configuration mode file.
     */
    boolean isXmlConfigMode();
    
    /**
     * Returns netflow export port.
     */
    int getNetflowPort();    
    
    /**
     * Returns sflow export port.
     */    
    int getSflowPort();

    /**
     * Return the folder where the CLI log file goes.
     */
    File getCliLogFileDir();

    /**
     * Checks whether this server is using SLM in production mode, or is using a evaluation SLM.
     */
    boolean isUsingProductionSlm();
}
