package com.melritix.lanet.server.main;

import java.io.File;

import net.jcip.annotations.Immutable;

/**
 * Startup options for the server. The directory getters never return null and fall back to
 * defaults. getMaxEventTime, getNodeIdString and getProcessControlPort may return null when the
 * option was absent or could not be parsed.
 */
@Immutable
public interface SdfOptions {

    /**
     * @return the test mode flag
     */
    public boolean isTestMode();

    /**
     * @return EDT liveness flag
     */
    public boolean isDebugEdtLivenessMode();

    /**
     * @return EDT liveness max event processing time
     */
    public Long getMaxEventTime();

    /**
     * @return noSerialValidation flag
     */
    public boolean isNoSerialValidation();

    /**
     * @return netFlowCollectorOnly flag
     */
    public boolean isNetFlowCollectorOnly();

    /**
     * @return dataDir value, or the default if the value was not specified on the command line
     */
    public File getDataDir();

    /**
     * @return sharedDataDir value, or the default if the value was not specified on the command line
     */
    public File getSharedDataDir();

    /**
     * @return configDir value, or the default if the value was not specified on the command line
     */
    public File getConfigDir();

    /**
     * @return the xml config flag
     */
    public boolean isXmlConfigMode();

    /**
     * @return the remote node
     */
    public String getNodeIdString();

    /**
     * @return the master process port
     */
    public Integer getProcessControlPort();

    /**
     * @return true if -useStagingSlm was NOT specified on the command-line
     */
    public boolean isUsingProductionSlm();
}
