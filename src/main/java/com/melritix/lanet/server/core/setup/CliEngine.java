/*
 * Wraps one CLI connection to a device, together with the device's SNMP connection info, and loads
 * its configuration model through a messenger built from both. The constructor checks its
 * collaborators, builds a single ConnectionInfoDeviceMessenger and sets the status to OK.
 * retrieveConfigModel always reloads the model and downgrades the status when nothing could be
 * loaded. getConfigModel reuses the last loaded model. closeCliMessenger shuts the shared
 * messenger down, while the engine keeps its reference to it.
 */
package com.melritix.lanet.server.core.setup;

import com.melritix.commons.ex.SnmpException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.cli.ex.AlreadyConnectedException;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.setup.EngineStatus;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.server.core.deviceconfig.manager.ConfigureEngine;
import com.melritix.lanet.server.core.messenger.ConnectionInfoDeviceMessenger;
import com.melritix.lanet.server.core.messenger.DeviceMessenger;
import com.melritix.lanet.server.core.snmp.SnmpManager;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;

import java.io.IOException;
import java.text.ParseException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CliEngine {
    private static final Logger LOGGER = LogManager.getLogger();

    private final DeviceSerial deviceSerial;
    private final ConnectionInfoDeviceMessenger deviceMessenger;
    private final SdfConfigManager configManager;
    private final AlertsManager alertsManager;
    private final SnmpManager snmpManager;
    private final ProductModelManager productModelManager;

    private final SnmpConnectionInfo snmpConnectionInfo;
    private final CliConnectionInfo cliConnectionInfo;


    /**
     * Cache for getConfigModel; it stays null after a load that returned nothing, so the next
     * getConfigModel call tries again.
     */
    private ConfigModel configModel = null;
    /**
     * Set to OK at the end of the constructor; afterwards only retrieveConfigModel changes it, to
     * OK at the start of each attempt and to CONNECTION_ERROR when the loader returns null.
     */
    private EngineStatus engineStatus = EngineStatus.NOT_INITIALIZED;

    public CliEngine(DeviceSerial deviceSerial, SnmpConnectionInfo snmpConnectionInfo, CliConnectionInfo cliConnectionInfo,
                     SdfConfigManager configManager, AlertsManager alertsManager, SnmpManager snmpManager, ProductModelManager productModelManager) {
        // deviceSerial is not checked, so a null serial is passed unchanged to the config-model
        // loader.
        ValidationUtils.checkNull(snmpConnectionInfo);
        ValidationUtils.checkNull(cliConnectionInfo);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(alertsManager);
        ValidationUtils.checkNull(snmpManager);
        ValidationUtils.checkNull(productModelManager);

        this.deviceSerial = deviceSerial;
        this.configManager = configManager;
        this.alertsManager = alertsManager;
        this.snmpConnectionInfo = snmpConnectionInfo;
        this.cliConnectionInfo = cliConnectionInfo;
        this.snmpManager = snmpManager;
        this.productModelManager = productModelManager;

        // One messenger per engine, used by both retrieveConfigModel and getClientIp; the two
        // getters and closeCliMessenger all act on this same instance.
        this.deviceMessenger = new ConnectionInfoDeviceMessenger(this.snmpManager, this.snmpConnectionInfo, this.cliConnectionInfo);
        engineStatus = EngineStatus.OK;
    }

    public CliConnectionInfo getCliConnectInfo() {
        return this.cliConnectionInfo;
    }

    public DeviceMessenger getDeviceMessenger() {
        return this.deviceMessenger;
    }

    public void closeCliMessenger() {
        deviceMessenger.shutDown();
    }

    public ConfigModel retrieveConfigModel() throws ParseException, ConfigureException, SnmpException, ConnectionUnavailableException {
        // Reset first so that a previous failure does not stick after a successful reload; if the
        // loader throws, the status stays OK, configModel keeps its old value and the exception
        // reaches the caller.
        engineStatus = EngineStatus.OK;
        configModel = ConfigureEngine.loadUnvalidatedConfigModel(deviceSerial, deviceMessenger, configManager, alertsManager, productModelManager);
        if (configModel == null) {
            engineStatus = EngineStatus.CONNECTION_ERROR;
        }
        return configModel;
    }

    public ConfigModel getConfigModel() throws ParseException, ConfigureException, SnmpException, ConnectionUnavailableException {
        // Once a non-null model is cached the device is not asked again; only retrieveConfigModel
        // forces a fresh load.
        if (configModel != null) {
            return configModel;
        }
        configModel = retrieveConfigModel();
        return configModel;
    }

    public EngineStatus getEngineStatus() {
        return engineStatus;
    }

    public Ipv4Address getClientIp() throws ConnectionUnavailableException, IOException, AlreadyConnectedException, AuthenticationException, IOTimeoutException, IncompatibleCliException {
        Ipv4Address clientIp = deviceMessenger.getLocalIpAddress();
        // A null address is logged as an error with a stack trace and is still returned as null to
        // the caller.
        if (clientIp == null) {
            try {
                throw new RuntimeException("client ip is null in configure engine");
            } catch (Exception e) {
                LOGGER.error("unable to retrieve client ip", e);
            }
        }
        LOGGER.debug("Assigning client IP of {} through connection for device with IP of {}", clientIp, snmpConnectionInfo.getAddress());
        return clientIp;
    }

}
