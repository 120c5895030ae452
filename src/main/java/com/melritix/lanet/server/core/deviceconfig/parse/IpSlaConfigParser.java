/*
 * Sends "show ip sla" to a device over a CLI messenger and classifies the device's IP SLA
 * configuration style from the first ten characters of the reply. The two public entry points
 * differ only in how the command is sent and logged. One resolves a device id and hands the query
 * to the CLI logging-and-alerting helper. The other sends through a compound logger supplied by
 * the caller. Both start from UNSUPPORTED, keep it when the reply is too short or anything throws,
 * and pass the trimmed prefix to one private classifier.
 */
package com.melritix.lanet.server.core.deviceconfig.parse;

import com.melritix.commons.ex.ParseException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLoggerUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CompoundCliLogger;
import com.melritix.lanet.commons.core.cli.managed.ContextMessage;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DeviceCapabilities;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.domain.device.DeviceId;

import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpSlaConfigParser {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String MONITOR_REG_EX = "^monitor(.*)$";
    private static final String NORMAL_REG_EX = "^apm(.*)$";
    private static final Pattern monitorPattern = Pattern.compile(MONITOR_REG_EX);
    private static final Pattern normalPattern = Pattern.compile(NORMAL_REG_EX);

    private IpSlaConfigParser() {
    }

    /**
     * Resolves the device id from the serial, the config manager and the messenger's connection
     * info, then passes the query to the logging-and-alerting helper; the reply is read back from
     * the same message object afterwards. Any exception inside the try is logged and swallowed, so
     * callers get UNSUPPORTED rather than an error.
     */
    public static DeviceCapabilities.IpSlaConfigType getIpSlaConfig(DeviceSerial deviceSerial, ConfigChanger changer, CliMessenger messenger, SdfConfigManager configManager, AlertsManager alertsManager)
            throws IOException, ConfigureException, ParseException, InvalidChangeException, ConfigureAuthenticationException {

        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(alertsManager);
        // Stays "unsupported" if the configuration type cannot be retrieved
        DeviceCapabilities.IpSlaConfigType configType = DeviceCapabilities.IpSlaConfigType.UNSUPPORTED;

        ContextMessage ipSlaQuery = MessageFactory.makeGenericGlobalCommandHelpContextMessage("show ip sla");

        try {
                DeviceId deviceId = CliLoggerUtils.getDeviceId(deviceSerial, configManager, messenger.getConnectionInfo());

                CliLoggerUtils.handleLoggingAndAlertingForCliMessengerSendMessage(
                        "Get IP SLA Configuration", messenger, ipSlaQuery, deviceId,
                        messenger.getConnectionInfo().getAddress(), messenger.getConnectionInfo().getUsername(), alertsManager);

                String response = ipSlaQuery.getResponse();
                // Only replies longer than ten characters are classified, so a short or empty
                // reply stays UNSUPPORTED. For example, a reply beginning "monitor 1 ..." becomes
                // "monitor 1" and yields MONITOR; a null reply throws here and ends in the catch.
                if (response.length() > 10) {
                    response = response.substring(0, 10).trim();
                    configType = getIpSlaConfigTypeFromResponse(response);
                }

        } catch (Exception ex) {
            // This also catches the classifier's RuntimeException, which is thrown when the
            // trimmed prefix is empty, such as ten leading spaces; in that case the default
            // UNSUPPORTED is returned.
            LOGGER.warn("Error in getting IpSla Configuration Type", ex);
        }

        return configType;
    }

    /**
     * Variant for callers that already hold a CompoundCliLogger. It sends the query directly
     * through the messenger instead of the alerting helper, with the same length check, fallback
     * and exception swallowing.
     */
    public static DeviceCapabilities.IpSlaConfigType getIpSlaConfig(ConfigChanger changer, CliMessenger messenger
                                             , CompoundCliLogger compoundCliLogger)
            throws IOException, ConfigureException, ParseException, InvalidChangeException, ConfigureAuthenticationException {

        ValidationUtils.checkNull(changer);
        ValidationUtils.checkNull(messenger);
        ValidationUtils.checkNull(compoundCliLogger);


        // Stays "unsupported" if the configuration type cannot be retrieved
        DeviceCapabilities.IpSlaConfigType configType = DeviceCapabilities.IpSlaConfigType.UNSUPPORTED;

        ContextMessage ipSlaQuery = MessageFactory.makeGenericGlobalCommandHelpContextMessage("show ip sla");

        try {

            messenger.sendMessage(ipSlaQuery, compoundCliLogger);


            String response = ipSlaQuery.getResponse();
            if (response.length() > 10) {
                    response = response.substring(0, 10).trim();
                    configType = getIpSlaConfigTypeFromResponse(response);
            }

        } catch (Exception ex) {
            LOGGER.warn("Error in getting IpSla Configuration Type", ex);
        }
        return configType;
    }

    /**
     * The checks run in a fixed order. A "%" means an invalid-command reply, so a prefix
     * containing both "%" and "monitor" is UNSUPPORTED. Any other text without "monitor" is
     * NORMAL.
     */
    private static DeviceCapabilities.IpSlaConfigType getIpSlaConfigTypeFromResponse(String response) {
        if (response == null || "".equals(response)) {
            throw new RuntimeException("IpSla Response should not be null or empty string.");
        }
      //If "%"(Invalid command) is returned in the response then we change the
      //configuration type to "Unsupported"
        else if (response.contains("%")) {
             return DeviceCapabilities.IpSlaConfigType.UNSUPPORTED;
        }
        else if (response.contains("monitor")) {
            return DeviceCapabilities.IpSlaConfigType.MONITOR;
        } else {
            return DeviceCapabilities.IpSlaConfigType.NORMAL;
        }
    }

}
