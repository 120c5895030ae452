package com.melritix.lanet.server.rest;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.connectioninfo.DeviceConnectionType;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.discovery.DiscoveryManager;
import com.melritix.lanet.commons.core.discovery.model.CliProperties;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.ex.UnableToConnectException;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDeviceUtils;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeUnavailableException;

import java.util.UUID;

import javax.ws.rs.core.UriInfo;

/**
 * Static helpers for device visibility checks, device name lookup and credential tests. Each
 * public method validates its own arguments before doing any work.
 */
public class DeviceUtils {

    /**
     * Gets the device serial for the device id if the device is viewable by the user.
     *
     * @param userAccountManager The user account manager
     * @param historicalDeviceInfoService The historical device info service
     * @param configManager The config manager
     * @param username The current user's username
     * @param deviceId The device's id
     * @return The device serial or null
     * @throws IllegalArgumentException
     */
    public static DeviceSerial getDeviceSerialFromDeviceId(UserAccountManager userAccountManager,
            HistoricalDeviceInfoService historicalDeviceInfoService, SdfConfigManager configManager,
            String username, String deviceId) {

        // The same argument checks run again inside isValidDeviceId, so on this path they run
        // twice.
        ValidationUtils.checkEmptyString(deviceId);
        ValidationUtils.checkEmptyString(username);
        ValidationUtils.checkAllNull(userAccountManager, historicalDeviceInfoService, configManager);

        // The returned serial is built from the same id string, and only when the user may view
        // that device. Callers must handle null for ids the user cannot see and for ids no device
        // has.
        if (isValidDeviceId(userAccountManager, historicalDeviceInfoService, configManager, username, deviceId)) {
            return new DeviceSerial(deviceId);
        } else {
            return null;
        }
    }

    /**
     * Check whether the device id belongs to a device viewable by the user.
     *
     * @param userAccountManager The user account manager
     * @param historicalDeviceInfoService The historical device info service
     * @param configManager The config manager
     * @param username The current user's username
     * @param deviceId The device id
     * @return <code>true</code> if the device id is valid; <code>false</code> otherwise
     * @throws IllegalArgumentException
     */
    public static boolean isValidDeviceId(UserAccountManager userAccountManager,
            HistoricalDeviceInfoService historicalDeviceInfoService, SdfConfigManager configManager,
            String username, String deviceId) {
        ValidationUtils.checkEmptyString(deviceId);
        ValidationUtils.checkEmptyString(username);
        ValidationUtils.checkAllNull(userAccountManager, historicalDeviceInfoService, configManager);

        // The id string is used directly as the serial. Visibility therefore depends on
        // DeviceSerial equality with the members of the viewable set.
        DeviceSerial deviceSerial = new DeviceSerial(deviceId);
        // getViewableDeviceSerials is called once per checked id, so checking many ids this way
        // repeats the lookup each time.
        return UserDeviceUtils.getViewableDeviceSerials(userAccountManager,
                historicalDeviceInfoService, configManager, username, true).contains(deviceSerial);
    }

    /**
     * The names of the devices associated with a serial number.
     *
     * @param historicalDeviceInfoService The historical device info service
     * @param configManager The config service
     * @param deviceSerial The device serial
     * @return The pair with the system name as <code>left</code>.
     * @throws IllegalArgumentException
     */
    public static ImmutablePair<String, String> getDeviceNamesForDeviceSerial(HistoricalDeviceInfoService historicalDeviceInfoService,
            SdfConfigManager configManager, DeviceSerial deviceSerial) {
        ValidationUtils.checkAllNull(historicalDeviceInfoService, configManager, deviceSerial);

        // Both lookups run up front, so the historical record is fetched even when the config
        // manager already knows the device.
        DeviceInfo deviceInfo = configManager.getDeviceInfo(deviceSerial);
        HistoricalDeviceInfo2 historicalDeviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);

        String systemName = null;
        String hostName = null;

        // Current config info takes precedence. When it exists, its names are used as they are,
        // even null ones, and history is never consulted.
        if (deviceInfo != null) {
            systemName = deviceInfo.getSystemName();
            hostName = deviceInfo.getHostName();
        } else {
            if (historicalDeviceInfo != null) {
                // The modified device id is preferred, and each name falls back to the historical
                // record on its own. For example, a modified id with a system name but a null host
                // name gives that system name plus the historical host name.
                DeviceId modifiedDeviceId = historicalDeviceInfoService.getModifiedDeviceId(deviceSerial);
                if (modifiedDeviceId != null) {
                    systemName = modifiedDeviceId.getSystemName();
                    hostName = modifiedDeviceId.getHostName();
                }

                if (systemName == null) {
                    systemName = historicalDeviceInfo.getDeviceSystemName();
                }
                if (hostName == null) {
                    hostName = historicalDeviceInfo.getDeviceHostName();
                }
            }
        }

        // Either side, or both, may be null, for example when neither the config manager nor
        // history has the serial.
        return new ImmutablePair<String, String>(systemName, hostName);
    }

    /**
     * Each connection test gets a fresh random id, which is passed to the discovery manager with
     * the request.
     */
    public static UUID generateRequestId() {
        return UUID.randomUUID();
    }

    /**
     * Test monitor, configure, and snmp credentials for the DeviceModel
     * @param discoveryManager
     * @param deviceModel
     * @param nodeIdForDevice
     * @param deviceConnectionType {@link DeviceConnectionType} determines which credentials to test
     * @throws NodeUnavailableException
     * @throws IllegalArgumentException
     * @throws UnableToConnectException
     * @throws ConnectionUnconfiguredException
     */
    public static void testDeviceConnectionOrThrowException(DiscoveryManager discoveryManager, DeviceModel deviceModel, NodeId nodeIdForDevice, DeviceConnectionType deviceConnectionType, UriInfo uriInfo) throws NodeUnavailableException, IllegalArgumentException, UnableToConnectException, ConnectionUnconfiguredException {
        ValidationUtils.checkAllNull(discoveryManager, deviceModel, nodeIdForDevice, deviceConnectionType, uriInfo);
        UUID testRequestId = generateRequestId();

        // SNMP failures keep this empty suffix, so the message reads "Testing SNMP credentials
        // failed".
        String cliType = "";
        if (DeviceConnectionType.SNMP.equals(deviceConnectionType)) {
            // The parameter is replaced by the tested model. Success needs a non-null model whose
            // SNMP properties report identified; any other outcome falls through to the
            // UnableToConnectException at the end.
            deviceModel = discoveryManager.snmpConnectionTestForDevice(testRequestId, nodeIdForDevice, deviceModel, true);
            if(deviceModel != null && deviceModel.getDeviceProperties().getSnmpProperties().isIdentified()) {
                return;
            }
        } else if ( (DeviceConnectionType.CLI_MONITOR.equals(deviceConnectionType)) || (DeviceConnectionType.CLI_CONFIG.equals(deviceConnectionType)) ) {
            deviceModel = discoveryManager.cliConnectionTestForDevice(testRequestId, nodeIdForDevice, deviceModel, deviceConnectionType);
            CliProperties cliTest = deviceModel.getConfigProperties().getCliProperties();
            if (cliTest.isCliConnectionSuccessful()){
                return;
            } else {
                // The suffix names which CLI credentials failed, for example "Testing CLI_CONFIG
                // credentials (Configure) failed".
                switch(deviceConnectionType) {
                case CLI_MONITOR:
                    cliType = " (Monitor)";
                    break;
                case CLI_CONFIG:
                    cliType = " (Configure)";
                    break;
                // This branch is entered only for CLI_MONITOR and CLI_CONFIG, so default leaves
                // the suffix empty.
                default:
                    break;
                }
            }
        } else {
            // Any other connection type is rejected before any test runs and before a failure
            // message is built.
            throw new IllegalArgumentException("Unsupported device connection type");
        }
        // This is reached only after a failed SNMP or CLI test; every successful test has already
        // returned.
        throw new UnableToConnectException(String.format("Testing %s credentials%s failed", deviceConnectionType.name(), cliType));
    }
}
