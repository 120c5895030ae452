/*
 * Contract for an engine that answers a fixed set of yes-or-no probes. They cover CLI connection,
 * login and enable-password checks on separate monitor and configure connections, SNMP access, OS
 * and model support, and a range of feature capability checks. The engine also reports an
 * EngineStatus that can be reset, can close its CLI connections, and exposes a CompoundCliLogger
 * for its CLI traffic.
 */
package com.melritix.lanet.commons.core.tests;

import com.melritix.lanet.commons.core.cli.deviceconn.CompoundCliLogger;
import com.melritix.lanet.commons.core.setup.EngineStatus;

public interface TestEngine
{
    public void resetTestEngineStatus();

    public void closeCliConnections();

    public EngineStatus getTestEngineStatus();

    public boolean testCliMonitorConnection();

    public boolean testCliConfigureConnection();

    public boolean testCliMonitorLogin();

    public boolean testCliConfigureLogin();

    public boolean testCliMonitorEnablePass();

    public boolean testCliConfigureEnablePass();

    public boolean testSNMPAccess();

    public boolean testEnabledSNMP();

    public boolean testOSSupported();

    public boolean testModelSupported();

    public boolean testCapableNBAR();

    public boolean isNbar2Capable();

    public boolean testNetflowExportAvailable();

    public boolean testFlexibleNetflowCapable();

    public boolean testPerfmonCapable();

    public boolean testAvcCapable();

    public boolean testMlsNetflowCapable();

    public boolean testMediatraceCapable();

    public boolean testHqfSupported();

    public boolean testIPSLA();

    public boolean testMacTableSupported();

    public boolean testUnifiedPerfmonSupported();

    public CompoundCliLogger getCompoundCliLogger();
}
