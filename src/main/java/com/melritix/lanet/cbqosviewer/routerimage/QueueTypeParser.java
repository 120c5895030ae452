/*
 * Runs "show queueing interface <name> | include Transmit queues" on a device CLI and pulls the
 * queue type out of the "[type = ...]" text in the reply. The first overload creates its own
 * compound logger and reports logging and alerts in a finally block, so reporting runs even when
 * sending throws. The second overload writes to a logger the caller supplies and does no alerting
 * of its own. Both throw ParseException when the message ends in error status, and both return
 * null when the reply does not fit the pattern.
 */
package com.melritix.lanet.cbqosviewer.routerimage;

import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.cli.ex.AuthenticationException;
import com.melritix.lanet.commons.cli.ex.IOTimeoutException;
import com.melritix.lanet.commons.cli.ex.IncompatibleCliException;
import com.melritix.lanet.commons.cli.ex.InvalidModeException;
import com.melritix.lanet.commons.cli.ex.NotConnectedException;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.cli.ex.UnexpectedResponseException;
import com.melritix.lanet.commons.core.alerts.AlertsManager;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLogger;
import com.melritix.lanet.commons.core.cli.deviceconn.CliLoggerUtils;
import com.melritix.lanet.commons.core.cli.deviceconn.CompoundCliLogger;
import com.melritix.lanet.commons.core.cli.managed.ContextMessage;
import com.melritix.lanet.commons.core.cli.managed.Message;
import com.melritix.lanet.commons.core.cli.managed.MessageFactory;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.messenger.CliMessenger;
import com.melritix.lanet.commons.domain.device.DeviceId;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QueueTypeParser
{
    /**
     * Example: the reply "Transmit queues [type = fifo]:" returns "fifo". Since matches() needs
     * the whole reply to fit, any text after the colon, including a line break, returns null.
     */
    public static String retrieveTxQueueType(DeviceSerial deviceSerial,
                                             CliMessenger messenger,
                                             String interfaceName,
                                             SdfConfigManager configManager,
                                             AlertsManager alertsManager)
            throws NotConnectedException,
                   IOTimeoutException,
                   UnexpectedModeException,
                   InvalidModeException,
                   UnexpectedResponseException,
                   IncompatibleCliException,
                   ConnectionUnavailableException,
                   IOException,
                   AuthenticationException,
                   ParseException
    {
        ContextMessage message = MessageFactory.makeGenericGlobalRequestMessage("show queueing interface " + interfaceName + " | include Transmit queues");

        // A fresh default logger is created for each call, so the data it collects covers only
        // this one command.
        CompoundCliLogger compoundCliLogger = CliLoggerUtils.createDefaultCompoundCliLogger();
        try
        {
            messenger.sendMessage(message, compoundCliLogger);
        } finally
        {
            // The device id is resolved inside finally, so logging and alerting still run after a
            // failed send. If this reporting throws, that exception replaces the one from
            // sendMessage.
            DeviceId deviceId = CliLoggerUtils.getDeviceId(deviceSerial, configManager, messenger.getConnectionInfo());
            CliLoggerUtils.handleLoggingAndAlertingForCompoundCliLogger("Get TX Queue Type", compoundCliLogger, deviceId, messenger.getConnectionInfo().getAddress(), messenger.getConnectionInfo().getUsername(), messenger.getConnectionInfo().getLaUsername(), alertsManager);
        }

        // Status is checked only after the reporting step, so a failed message is still logged
        // before ParseException is raised.
        if (message.getStatus() == Message.MessageStatus.MESSAGE_ERROR)
        {
            throw new ParseException("error sending message");
        }

        // The pattern is compiled on every call. Group 1 captures the run of non-space characters
        // after "type =".
        Pattern pattern = Pattern.compile("^Transmit\\s+queues\\s+\\[type\\s+=\\s+(\\S+)\\]:");
        Matcher matcher = pattern.matcher(message.getResponse());

        if (matcher.matches())
        {
            return matcher.group(1);
        }

        return null;
    }

    /**
     * Performs a "show queueing interface" command, and parses the type of queue that interface uses.
     *
     * @param messenger The messenger that will be used to send the command.
     * @param cliLogger The CLI logger used to collect data about the command
     * @return The type of queue. Will be null if the queue type could not be determined.
     */
    public static String retrieveTxQueueType(CliMessenger messenger,
                                             String interfaceName,
                                             CliLogger cliLogger) throws NotConnectedException,
                                                                         IOTimeoutException,
                                                                         UnexpectedModeException,
                                                                         InvalidModeException,
                                                                         UnexpectedResponseException,
                                                                         IncompatibleCliException,
                                                                         ConnectionUnavailableException,
                                                                         IOException,
                                                                         AuthenticationException,
                                                                         ParseException
    {
        // interfaceName goes into the command text unchanged, so it must already be in the form
        // the device CLI expects.
        ContextMessage message = MessageFactory.makeGenericGlobalRequestMessage("show queueing interface " + interfaceName + " | include Transmit queues");
        // No finally-based reporting is done here; anything logged goes to the caller's cliLogger.
        messenger.sendMessage(message, cliLogger);

        if (message.getStatus() == Message.MessageStatus.MESSAGE_ERROR)
        {
            throw new ParseException("error sending message");
        }

        Pattern pattern = Pattern.compile("^Transmit\\s+queues\\s+\\[type\\s+=\\s+(\\S+)\\]:");
        Matcher matcher = pattern.matcher(message.getResponse());

        if (matcher.matches())
        {
            return matcher.group(1);
        }

        return null;
    }

}
