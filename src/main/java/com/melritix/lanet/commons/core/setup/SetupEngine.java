/*
 * Declares a setup probe for one device. It covers identification, SNMP and CLI access checks,
 * feature capability flags, and device facts such as serial, name, location, OS, vendor product
 * and addresses. It also gives access to a config model and a test engine.
 */
package com.melritix.lanet.commons.core.setup;

import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.tests.TestEngine;
import com.melritix.lanet.commons.device.vendor.os.OS;
import com.melritix.lanet.commons.device.vendor.product.VendorProduct;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.monitormodel.InterfaceNode;

import java.util.List;

public interface SetupEngine {

    EngineStatus getEngineStatus();

    /**
     * There are two identification entry points, full and shallow. This interface does not say
     * which getters each one fills.
     */
    void identifyDevice();

    void shallowIdentifyDevice();

    IpSlaCommandType getIpSlaType();

    boolean isCapableNBAR();

    boolean isCapableNetFlowTopN();

    boolean isCapableMlsNetFlow();

    boolean isCapableNetFlowExport();

    boolean isCapableMediatrace();

    boolean isCapablePerfmon();

    boolean isCapableAvc();

    /**
     * The SNMP checks come in two steps: whether SNMP is enabled, and whether access to it is
     * valid.
     */
    boolean isEnabledSNMP();

    boolean isValidSNMPAccess();

    /**
     * The CLI checks come in two sets, monitor and configure. Each set checks connection
     * availability, the login and the enable password.
     */
    boolean isCliMonitorConnectionAvailable();

    boolean isValidCliMonitorLogin();

    boolean isValidCliMonitorEnablePass();

    boolean isValidCliConfigureLogin();

    boolean isValidCliConfigureEnablePass();

    boolean isCliConfigureConnectionAvailable();

    DeviceSerial getSerialNumber();

    String getSystemName();

    List<InterfaceNode> getSelectableInterfaceNodes();

    OS getOsVersion();

    VendorProduct getVendorProduct();

    boolean isExtendedTraceRouteCapable();

    String getSystemLocation();

    String getSystemDescription();

    /**
     * Two Ipv4Address values are exposed: the device address and a client IP.
     */
    Ipv4Address getAddress();

    Ipv4Address getClientIp();

    /**
     * Two methods return a ConfigModel, retrieveConfigModel and getConfigModel. This interface
     * does not say how they differ.
     */
    ConfigModel retrieveConfigModel();

    ConfigModel getConfigModel();

    TestEngine getTestEngine();

    boolean isHqfSupported();

    boolean isFlexibleNetFlowSupported();

    boolean isNbar2Capable();

    boolean isUnifiedPerfmonSupported();
}
