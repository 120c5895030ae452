/*
 * Loads a device's configuration model and pushes CLI configuration changes to a device, checking
 * arguments and translating failures into the configuration exception types. The two
 * loadConfigModel overloads delegate to ConfigureEngine and map SNMP and parse failures to
 * ConfigException reasons, while ConnectionUnavailableException passes through unchanged. The
 * update methods run UpdateCommand objects over a CliMessenger, collecting CLI output in one
 * CompoundCliLogger. A finally block then hands that logger to CliLoggerUtils for logging and
 * alerting, tagged with the connection's address and user names. performUpdates can then copy the
 * running configuration to startup-config through saveRunningToStartup, which follows the same
 * capture-then-log pattern.
 */
package com.melritix.lanet.server.core.deviceconfig.manager;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.SnmpException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLoggerUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CompoundCliLogger;
import com.melritix.lanet.commons.core.cli.managed.SaveRunningConfigMessage;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.cli.CliCommands;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureAuthenticationException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureIOException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.layer2.model.InterfaceConfiguration;
import com.melritix.lanet.server.core.messenger.DeviceMessenger;
import com.melritix.lanet.server.device.vendor.product.ProductModelManager;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds only static helpers; the logger is the sole field, so no state is shared between calls.
 */
public class ServerConfigUtils {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * All five collaborators are required and rejected with IllegalArgumentException when null,
     * while validate is forwarded unchanged to ConfigureEngine.
     */
    public static ConfigModel loadConfigModel(
        final DeviceSerial deviceSerial,
        final DeviceMessenger messenger,
        final SdfConfigManager configManager,
        final AlertsManager alertsManager,
        final ProductModelManager productModelManager,
        final boolean validate) throws ConfigException, ConnectionUnavailableException {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (configManager == null) {
            throw new IllegalArgumentException("configManager is null");
        }
        if (alertsManager == null) {
            throw new IllegalArgumentException("alertsManager is null");
        }
        if (productModelManager == null) {
            throw new IllegalArgumentException("productModelManager is null");
        }
        // Catch clauses are tried in order, so ConnectionUnavailableException must come first to
        // escape the catch-all at the end unwrapped. Only the GENERAL case is logged here; SNMP
        // and parse failures are wrapped silently with their specific reason.
        try {
            final ConfigModel model = ConfigureEngine.loadConfigModel(deviceSerial, messenger, configManager, alertsManager, productModelManager, validate);
            return model;
        } catch (final ConnectionUnavailableException cue) {
            throw cue;
        } catch (final SnmpException se) {
            throw new ConfigException(se, ConfigException.Reason.SNMP_CONNECTION);
        } catch (final ParseException pe) {
            throw new ConfigException(pe, ConfigException.Reason.PARSE);
        } catch (final Exception e) {
            LOGGER.error("Error loading config model", e);
            throw new ConfigException(e, ConfigException.Reason.GENERAL);
        }
    }

    /**
     * Differs from the other overload by taking an InterfaceConfiguration instead of a
     * ProductModelManager. interfaceConfiguration is not null-checked, so a null value reaches
     * ConfigureEngine as is.
     */
    public static ConfigModel loadConfigModel(
        final DeviceSerial deviceSerial,
        final SdfConfigManager configManager,
        final AlertsManager alertsManager,
        final InterfaceConfiguration interfaceConfiguration,
        final DeviceMessenger messenger,
        final boolean validate) throws ConfigException, ConnectionUnavailableException {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (configManager == null) {
            throw new IllegalArgumentException("configManager is null");
        }
        if (alertsManager == null) {
            throw new IllegalArgumentException("alertsManager is null");
        }
        try {
            final ConfigModel model = ConfigureEngine.loadConfigModel(deviceSerial, messenger, configManager, alertsManager, interfaceConfiguration, validate);
            return model;
        } catch (final ConnectionUnavailableException cue) {
            throw cue;
        } catch (final SnmpException se) {
            throw new ConfigException(se, ConfigException.Reason.SNMP_CONNECTION);
        } catch (final ParseException pe) {
            throw new ConfigException(pe, ConfigException.Reason.PARSE);
        } catch (final Exception e) {
            LOGGER.error("Error loading config model", e);
            throw new ConfigException(e, ConfigException.Reason.GENERAL);
        }
    }

    /**
     * Commands run in list order and the first one that throws ends the loop, so later commands
     * are not executed, though output captured so far is still logged. An empty list executes
     * nothing but still logs and, when saveToStartup is true, still saves. A failure propagates
     * past the save step, so nothing is saved after a failed update.
     */
    public static void performUpdates(
        final DeviceSerial deviceSerial,
        final CliMessenger messenger,
        final String label,
        final SdfConfigManager configManager,
        final AlertsManager alertsManager,
        final List<UpdateCommand> updates,
        final boolean saveToStartup) throws CliConfigureException, ConnectionUnavailableException {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (configManager == null) {
            throw new IllegalArgumentException("configManager is null");
        }
        if (alertsManager == null) {
            throw new IllegalArgumentException("alertsManager is null");
        }
        if (updates == null) {
            throw new IllegalArgumentException("updates is null");
        }
        try {
            // One logger collects output from every command so the whole batch is reported once
            // under the caller's label.
            final CompoundCliLogger cliLogger = CliLoggerUtils.createDefaultCompoundCliLogger();
            try {
                for (final UpdateCommand update : updates) {
                    update.execute(messenger, cliLogger);
                }
            } finally {
                // deviceId stays null when the config manager has no device info for this serial,
                // and the logging call then receives null.
                DeviceId deviceId = null;
                if (configManager.getDeviceInfo(deviceSerial) != null) {
                    deviceId = CliLoggerUtils.getDeviceId(deviceSerial, configManager, messenger.getConnectionInfo());
                }
                CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger(label, cliLogger, deviceId, messenger
                    .getConnectionInfo().getAddress(), messenger.getConnectionInfo().getUsername(), messenger.getConnectionInfo()
                    .getLaUsername(), alertsManager);
            }
            // Runs only after the batch has been logged, so the save is reported separately under
            // its own label.
            if (saveToStartup) {
                saveRunningToStartup(configManager, alertsManager, deviceSerial, messenger);
            }

        } catch (final ConnectionUnavailableException cue) {
            // Rethrown so that connection loss is not turned into a configuration error by the
            // next catch.
            throw cue;
        } catch (final Exception e) {
            // A CliConfigureException raised by saveRunningToStartup is caught here too and
            // wrapped again, with its message copied.
            throw new CliConfigureException(e.getMessage(), e);
        }
    }

    /**
     * Unlike performUpdates, a failing command does not stop the loop. Each failure is recorded as
     * a pair of the command and its exception message, which may be null. For three updates where
     * only the second throws, all three run and the list holds one pair, for the second. An empty
     * result means every command completed without throwing. Nothing is saved to startup here.
     */
    public static List<ImmutablePair<UpdateCommand, String>> performUpdatesAndReturnResults(
        final DeviceSerial deviceSerial,
        final CliMessenger messenger,
        final String label,
        final SdfConfigManager configManager,
        final AlertsManager alertsManager,
        final List<UpdateCommand> updates) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (configManager == null) {
            throw new IllegalArgumentException("configManager is null");
        }
        if (alertsManager == null) {
            throw new IllegalArgumentException("alertsManager is null");
        }
        if (updates == null) {
            throw new IllegalArgumentException("updates is null");
        }
        final List<ImmutablePair<UpdateCommand, String>> messages = new ArrayList<ImmutablePair<UpdateCommand, String>>();
        final CompoundCliLogger cliLogger = CliLoggerUtils.createDefaultCompoundCliLogger();
        try {
            for (final UpdateCommand update : updates) {
                // Connection failures are recorded like any other error, so the remaining commands
                // are still attempted on the same messenger.
                try {
                    update.execute(messenger, cliLogger);
                } catch (final ConnectionUnavailableException cue) {
                    LOGGER.debug("Connection unavailable exception occured while performing updates", cue);
                    messages.add(new ImmutablePair<UpdateCommand, String>(update, cue.getMessage()));
                } catch (final Exception e) {
                    LOGGER.debug("Exception occured while performing updates", e);
                    messages.add(new ImmutablePair<UpdateCommand, String>(update, e.getMessage()));
                }
            }

        } finally {
            // Same lookup as in performUpdates: deviceId is null when the serial has no device
            // info.
            DeviceId deviceId = null;
            if (configManager.getDeviceInfo(deviceSerial) != null) {
                deviceId = CliLoggerUtils.getDeviceId(deviceSerial, configManager, messenger.getConnectionInfo());
            }
            CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger(label, cliLogger, deviceId, messenger
                .getConnectionInfo().getAddress(), messenger.getConnectionInfo().getUsername(), messenger.getConnectionInfo()
                .getLaUsername(), alertsManager);
        }
        return messages;
    }

    /**
     * Sends the save through a fresh compound logger and reports it under a fixed label. Here the
     * device id is looked up without first checking getDeviceInfo.
     */
    public static void saveRunningToStartup(final SdfConfigManager configManager, final AlertsManager alertsManager, final DeviceSerial deviceSerial,
        final CliMessenger messenger) throws CliConfigureException, ConnectionUnavailableException {
        if (configManager == null) {
            throw new IllegalArgumentException("configManager is null");
        }
        if (alertsManager == null) {
            throw new IllegalArgumentException("alertsManager is null");
        }
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        try {
            final CompoundCliLogger compoundCliLogger = CliLoggerUtils.createDefaultCompoundCliLogger();
            try {
                // The target name given to SaveRunningConfigMessage selects which stored
                // configuration receives the running one.
                saveRunningToFile(messenger, "startup-config", compoundCliLogger);
            } finally {
                final DeviceId deviceId = CliLoggerUtils.getDeviceId(deviceSerial, configManager, messenger.getConnectionInfo());
                CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger("Save Running Config to Startup Config", compoundCliLogger, deviceId,
                    messenger.getConnectionInfo().getAddress(), messenger.getConnectionInfo().getUsername(), messenger.getConnectionInfo()
                        .getLaUsername(), alertsManager);
            }
        } catch (final ConnectionUnavailableException cue) {
            throw cue;
        } catch (final Exception e) {
            // Any other failure, including IO or authentication errors from the send, is wrapped
            // with its message copied.
            throw new CliConfigureException(e.getMessage(), e);
        }
    }

    /**
     * Builds a SaveRunningConfigMessage for the named configuration and sends it through
     * CliCommands. Output goes to the caller's logger, so the logging and alerting are left to the
     * caller.
     */
    private static void saveRunningToFile(
        final CliMessenger messenger,
        final String configurationName,
        final CliLogger cliLogger) throws ConfigureIOException, CliConfigureException, ConfigureAuthenticationException,
        ConnectionUnavailableException {
        if (messenger == null) {
            throw new IllegalArgumentException("messenger is null");
        }
        if (configurationName == null) {
            throw new IllegalArgumentException("configurationName is null");
        }
        if (cliLogger == null) {
            throw new IllegalArgumentException("cliLogger is null");
        }
        final SaveRunningConfigMessage saveRunningConfigMessage = new SaveRunningConfigMessage(configurationName);
        CliCommands.sendMessage(messenger, cliLogger, saveRunningConfigMessage);
    }
}
