/*
 * Builds a fixed set of server settings once from startup options, a development-license flag, a
 * production-license flag and application properties. Test mode and XML config mode are on only
 * when both the option and isDevLicense are true. The CLI log folder is set only in test mode.
 * Every getter returns the value stored at construction.
 */
package com.melritix.lanet.server.core.services;

import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.server.main.SdfOptions;

import java.io.File;

import net.jcip.annotations.Immutable;

@Immutable
public final class ServerSettingsImpl implements ServerSettings {

    /**
     * Property keys read by the constructor; when a key is absent the port falls back to 2055 for
     * NetFlow or 6343 for sFlow.
     */
    public static final String NETFLOW_COLLECTOR_PORT_PROPERTY = "flow.collector.netflow.port";
    public static final String SFLOW_COLLECTOR_PORT_PROPERTY = "flow.collector.sflow.port";

    private static final int DEFAULT_NETFLOW_PORT = 2055;
    private static final int DEFAULT_SLOW_PORT = 6343;

    private final boolean testMode;
    private final boolean xmlConfigMode;
    private final boolean noSerialValidation;
    private final boolean netflowCollectorOnly;

    private final int netflowExportPort;
    private final int sflowExportPort;

    private final File cliLogFileDir;

    /** True if the server is using SLM in production mode, else it is using an evaluation SLM. */
    private final boolean usingProductionSlm;

    public ServerSettingsImpl(final SdfOptions sdfOptions, final boolean isDevLicense, boolean usingProductionSlm) {
        if (sdfOptions == null) {
            throw new IllegalArgumentException("sdfOptions is null");
        }
        // Example: test mode requested on a non-development license gives false, which also makes
        // getCliLogFileDir return null.
        this.testMode = sdfOptions.isTestMode() && isDevLicense;
        this.xmlConfigMode = sdfOptions.isXmlConfigMode() && isDevLicense;
        this.noSerialValidation = sdfOptions.isNoSerialValidation();
        this.netflowCollectorOnly = sdfOptions.isNetFlowCollectorOnly();
        
        // Get netflow/sflow export ports.
        this.netflowExportPort = ApplicationProperties.getIntProperty(NETFLOW_COLLECTOR_PORT_PROPERTY, DEFAULT_NETFLOW_PORT);
        // Ports are read once here into final fields, so later property changes do not reach this
        // object.
        this.sflowExportPort = ApplicationProperties.getIntProperty(SFLOW_COLLECTOR_PORT_PROPERTY, DEFAULT_SLOW_PORT);
        
        // In test mode the folder is "CLI" under the data directory; otherwise null, which callers
        // of getCliLogFileDir must handle.
        this.cliLogFileDir = testMode ? new File(sdfOptions.getDataDir(), "CLI") : null;
        this.usingProductionSlm = usingProductionSlm;
    }

    @Override
    public boolean isTestMode() {
        return testMode;
    }

    @Override
    public boolean isXmlConfigMode() {
        return xmlConfigMode;
    }
    
    @Override
    public boolean isNoSerialValidation() {
        return noSerialValidation;
    }
    
    @Override
    public boolean isNetFlowCollectorOnly() {
        return this.netflowCollectorOnly;
    }
    
    @Override
    public int getNetflowPort() {
        return netflowExportPort;
    }
    
    @Override
    public int getSflowPort() {
        return sflowExportPort;
    }
    
    @Override
    public File getCliLogFileDir() {
        return this.cliLogFileDir;
    }

    @Override
    public boolean isUsingProductionSlm() {
        return usingProductionSlm;
    }
}
