/*
 * Builds a fixed snapshot of node settings from the parsed command-line options, plus two
 * application properties that give the flow collector ports. Test mode and XML config mode are on
 * only when the option is set and the license flag passed in is true. The CLI log directory exists
 * only in test mode. Every value is computed once in the constructor, and the accessors just
 * return it.
 */
package com.melritix.lanet.node.container;

import com.melritix.lanet.common.core.service.ApplicationProperties;
import com.melritix.lanet.server.core.services.ServerSettings;
import com.melritix.lanet.server.main.SdfOptions;

import java.io.File;

import net.jcip.annotations.Immutable;

/**
 * Immutable representation of the node settings passed by the command line options
 */
@Immutable
public class NodeSettingsImpl implements ServerSettings {

    //--------------------------------------------------------------------------------------------
    // Static Fields
    //--------------------------------------------------------------------------------------------

    /** Property for NetFlow collector port */
    public static final String NETFLOW_COLLECTOR_PORT_PROPERTY = "flow.collector.netflow.port";

    /** Property for sFlow collector port */
    public static final String SFLOW_COLLECTOR_PORT_PROPERTY = "flow.collector.sflow.port";

    /** default NetFlow collector port */
    private static final int DEFAULT_NETFLOW_PORT = 2055;

    /** default sFlow collector port */
    private static final int DEFAULT_SLOW_PORT = 6343;

    //--------------------------------------------------------------------------------------------
    // Instance Fields
    //--------------------------------------------------------------------------------------------

    private final int netflowPort;
    /**
     * Read from SFLOW_COLLECTOR_PORT_PROPERTY, with DEFAULT_SLOW_PORT (6343) as the fallback.
     */
    private final int sflowPort;
    private final boolean testMode;
    private final boolean xmlConfigMode;
    private final boolean noSerialValidation;
    private final boolean netflowCollectorOnly;
    /**
     * Null unless testMode is true.
     */
    private final File cliLogFileDir;
    private final boolean usingProductionSlm;

    //--------------------------------------------------------------------------------------------
    // Constructors
    //--------------------------------------------------------------------------------------------

    public NodeSettingsImpl(final SdfOptions sdfOptions, final boolean isDevLicense) {
        if (sdfOptions == null) {
            throw new IllegalArgumentException("sdfOptions is null");
        }

        // Gated on the license, so a test-mode option with isDevLicense false gives testMode
        // false, and because of that a null cliLogFileDir.
        this.testMode = sdfOptions.isTestMode() && isDevLicense;
        this.xmlConfigMode = sdfOptions.isXmlConfigMode() && isDevLicense;
        // These flags are copied from the options as they are, whatever the license flag.
        this.noSerialValidation = sdfOptions.isNoSerialValidation();
        this.netflowCollectorOnly = sdfOptions.isNetFlowCollectorOnly();

        // read ports from the properties, falling back to the defaults
        this.netflowPort = ApplicationProperties.getIntProperty(NETFLOW_COLLECTOR_PORT_PROPERTY, DEFAULT_NETFLOW_PORT);
        // Each property lookup supplies its own default, 2055 for NetFlow and 6343 for sFlow.
        this.sflowPort = ApplicationProperties.getIntProperty(SFLOW_COLLECTOR_PORT_PROPERTY, DEFAULT_SLOW_PORT);
        // Must come after testMode is assigned. In test mode a data directory of /var/node yields
        // /var/node/CLI; otherwise the result is null.
        this.cliLogFileDir = (testMode ? new File(sdfOptions.getDataDir(), "CLI") : null);
        this.usingProductionSlm = sdfOptions.isUsingProductionSlm();
    }

    //--------------------------------------------------------------------------------------------
    // ServerSettings Accessor Methods
    //--------------------------------------------------------------------------------------------

    @Override
    public boolean isTestMode() {
        return testMode;
    }

    @Override
    public boolean isNoSerialValidation() {
        return noSerialValidation;
    }

    @Override
    public boolean isNetFlowCollectorOnly() {
        return netflowCollectorOnly;
    }

    @Override
    public boolean isXmlConfigMode() {
        return xmlConfigMode;
    }

    @Override
    public int getNetflowPort() {
        return netflowPort;
    }

    @Override
    public int getSflowPort() {
        return sflowPort;
    }

    /**
     * Returns null whenever test mode is off.
     */
    @Override
    public File getCliLogFileDir() {
        return cliLogFileDir;
    }

    @Override
    public boolean isUsingProductionSlm() {
        return usingProductionSlm;
    }
}
