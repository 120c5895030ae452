package com.melritix.lanet.client.ui.ipsla.system.test;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.ex.SnmpTimeoutException;
import com.melritix.commons.text.ThrowableToStringParser;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ex.ExceptionToUserMessageConverter;
import com.melritix.lanet.client.ui.ipsla.configure.IpSlaConfigure;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.cli.ex.UnexpectedModeException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.device.DeviceConfigurationStatus;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.deviceconfig.ex.StaleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModelUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationError;
import com.melritix.lanet.commons.core.devicestore.HistoricalDeviceInfoService;
import com.melritix.lanet.commons.core.ex.DeviceNotFoundException;
import com.melritix.lanet.commons.core.ipsla.IpSlaDeviceConfigurationStatus;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestConnection;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestEndPoint;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestGenericTest;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestResources;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestTestId;
import com.melritix.lanet.commons.core.ipsla.IpSlaSystemTestTopologyType;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.domain.device.DeviceId;
import com.melritix.lanet.commons.domain.device.InterfaceInfo;
import com.melritix.lanet.commons.domain.ip.Ipv6Address;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.commons.util.DeviceIdComparator;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.commons.collections15.FunctorException;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contains utility methods used by the SDF IP SLA System Test UI.
 */
public class IpSlaSystemTestUiUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Turns root causes that have no message into display text.
     */
    private static final ThrowableToStringParser throwableToStringParser = new ThrowableToStringParser("");

    /**
     * One shared comparator serves every sortIpSlaTests call.
     */
    private static final IpSlaIdComparator IP_SLA_ID_COMPARATOR = new IpSlaIdComparator();

    /**
     * Sets the maximum size of the specified component to be the component's preferred width, and unconstrained for its height.
     *
     * @param component The component to constrain.
     */
    public static void constrainMaximumSizeHorizontally(Component component) {
        Dimension maxSize = component.getPreferredSize();
        // Integer.MAX_VALUE leaves the height free, while the width is capped at its preferred
        // value.
        maxSize.setSize(maxSize.width, Integer.MAX_VALUE);

        component.setMaximumSize(maxSize);
    }

    /**
     * Sets the minimum size of the specified component to be the component's preferred width and height.
     *
     * @param component The component to constrain.
     */
    public static void constrainMinimumSize(Component component) {
        Dimension minSize = component.getPreferredSize();
        minSize.setSize(minSize.width, minSize.height);

        component.setMinimumSize(minSize);
    }

    /**
     * Sets the maximum size of the specified component to be unconstrained for its width, and the component's preferred height.
     *
     * @param component The component to constrain.
     */
    public static void constrainMaximumSizeVertically(Component component) {
        Dimension maxSize = component.getPreferredSize();
        // Integer.MAX_VALUE leaves the width free, while the height is capped at its preferred
        // value.
        maxSize.setSize(Integer.MAX_VALUE, maxSize.height);

        component.setMaximumSize(maxSize);
    }

    /**
     * Joins the IP address and interface name of the specified {@link InterfaceInfo} into a single display string.
     *
     * @param interfaceInfo The interface info to join.
     * @return The joined interface info display string.
     */
    public static String getInterfaceInfoDisplayString(InterfaceInfo interfaceInfo) {
        // The address is formatted with compressed zeros, followed by the interface name in
        // parentheses.
        ValidationUtils.checkNull(interfaceInfo);

        return interfaceInfo.getIpAddress().format(Ipv6Address.FormatStyle.COMPRESS_ZEROS) + " ("
                + interfaceInfo.getInterfaceName() + ")";
    }

    /**
     * Gets the system name of the device with the specified device serial.
     *
     * @param services     The {@link ClientServices} instance providing the model and services providing device information.
     * @param deviceSerial The serial of the device to look up.
     * @return The system name of the device with the specified serial. If the device is not currently in the client's device model, and
     * there is historical information for it, then the system name of the device in the historical information is used.
     * @throws DeviceNotFoundException If there is no entry in the device model and no historical information available for the device.
     */
    public static String getDeviceSystemName(ClientServices services, DeviceSerial deviceSerial)
            throws DeviceNotFoundException {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(deviceSerial);

        HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();
        HistoricalDeviceInfoService historicalDeviceInfoService = services.getHistoricalDeviceInfoService();

        RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
        if (rmm != null) {
            return rmm.getSystemName();
        }

        String msg = "Unable to get current router monitor model for " +
                deviceSerial.getSerialString() + ".";

        // Any exception in the historical lookup, including one from reading a missing result,
        // becomes DeviceNotFoundException. The original cause is not attached.
        try {
            // Use the historical system name.
            HistoricalDeviceInfo2 deviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);

            LOGGER.warn(msg + " Using historical information.");

            return deviceInfo.getDeviceSystemName();
        } catch (Exception e) {
            LOGGER.warn(msg + " Also unable to get historical information.");
            String errorMsg = "The device with device serial \"" + deviceSerial.getSerialString() + "\" does " +
                    "not exist.";
            throw new DeviceNotFoundException(errorMsg + " It is likely the device was removed from the " +
                    "application.");
        }
    }

    /**
     * Gets the system name or the host name, depending on the device name preference, of the device with the specified device serial.
     *
     * @param services     The {@link ClientServices} instance providing the model and services providing device information.
     * @param deviceSerial The serial of the device to look up.
     * @return The system name or the host name of the device with the specified serial. If the device is not currently in the client's
     * device model, and there is historical information for it, then the name of the device in the historical information is used.
     * @throws DeviceNotFoundException If there is no entry in the device model and no historical information available for the device.
     */
    public static String getDeviceName(ClientServices services, DeviceSerial deviceSerial)
            throws DeviceNotFoundException {
        HierarchyMonitorModel monitorModel = services.getHierarchyMonitorModel();
        HistoricalDeviceInfoService historicalDeviceInfoService = services.getHistoricalDeviceInfoService();
        ClientPreferences clientPreferences = services.getClientPreferences();

        // With the device-name preference on, the system name is returned, otherwise the host
        // name. The same rule applies to the historical fallback. This method does not null-check
        // its arguments.
        RouterMonitorModel rmm = monitorModel.getRouter(deviceSerial);
        if (rmm != null) {
            return clientPreferences.getUseDeviceNamePreference() ? rmm.getSystemName() : rmm.getHostName();
        }

        String msg = "Unable to get current router monitor model for " +
                deviceSerial.getSerialString() + ".";

        try {
            // Use the historical information.
            HistoricalDeviceInfo2 deviceInfo = historicalDeviceInfoService.getHistoricalDeviceInfo(deviceSerial);

            LOGGER.warn(msg + " Using historical information.");

            return clientPreferences.getUseDeviceNamePreference() ? deviceInfo.getDeviceSystemName() : deviceInfo
                    .getDeviceHostName();
        } catch (Exception e) {
            LOGGER.warn(msg + " Also unable to get historical information.");
            String errorMsg = "The device with device serial \"" + deviceSerial.getSerialString() + "\" does " +
                    "not exist.";
            throw new DeviceNotFoundException(errorMsg + " It is likely the device was removed from the " +
                    "application.");
        }
    }

    /**
     * Sets up a listener on the specified {@link AbstractButton} to enable and disable the specified {@link Component} when the {@code
     * AbstractButton} is selected and deselected, respectively.
     * <p>
     * The specified {@code Component} is immediately enabled or disabled based on the initial selected state of the specified {@code
     * AbstractButton}.
     * <p>
     * This method can be used to enable and disable components based on the selected state of check boxes and buttons, for example.
     *
     * @param component         The {@code AbstractButton} whose selected state is to be observed.
     * @param attachedComponent The {@code Component} to be enabled and disabled based on the specified {@code AbstractButton}'s selected state.
     */
    public static void attachSelectedState(AbstractButton component, final Component attachedComponent) {
        ValidationUtils.checkNull(component);
        ValidationUtils.checkNull(attachedComponent);

        // The target is synced to the button's current state once, because the listener reacts
        // only to later changes.
        attachedComponent.setEnabled(component.isSelected());

        // The listener goes on the button model, so selection changes made through the model also
        // update the target.
        component.getModel().addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    attachedComponent.setEnabled(true);
                } else if (e.getStateChange() == ItemEvent.DESELECTED) {
                    attachedComponent.setEnabled(false);
                }
            }
        });
    }

    /**
     * Shows a modal dialog containing the specified HTML text to the user.
     *
     * @param parent The parent window of the dialog, or {@code null} if no parent is available.
     * @param title  The title of the dialog.
     * @param text   The HTML formatted text to display in the dialog.
     */
    public static void showModalHtmlTextDialog(Window parent, String title, String text) {
        ValidationUtils.checkNull(title);
        ValidationUtils.checkNull(text);

        final JDialog dialog;

        // The owner constructor is picked by runtime type: Frame, then Dialog, then any other
        // Window as application-modal. A null parent gives an ownerless dialog.
        if (parent instanceof Frame) {
            dialog = new JDialog((Frame) parent, title, true);
        } else if (parent instanceof java.awt.Dialog) {
            dialog = new JDialog((java.awt.Dialog) parent, title, true);
        } else if (parent instanceof Window) {
            dialog = new JDialog(parent, title, Dialog.ModalityType.APPLICATION_MODAL);
        } else {
            dialog = new JDialog((Frame) null, title, true);
        }

        try {
            dialog.setLayout(new GridBagLayout());

            JTextPane textPane = new JTextPane();
            textPane.setEditable(false);
            // This makes the HTML pane honour the setFont call below instead of using only the
            // HTML default font.
            textPane.putClientProperty("JEditorPane.honorDisplayProperties", true);
            textPane.setContentType("text/html");
            textPane.setFont(dialog.getFont());
            textPane.setText(text);

            final JScrollPane scrollPane = new JScrollPane(textPane);
            // This runs after the current event is handled, so the pane opens at its top-left
            // corner instead of where setting the text left the view.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    scrollPane.getHorizontalScrollBar().getModel()
                            .setValue(scrollPane.getHorizontalScrollBar().getModel().getMinimum());
                    scrollPane.getVerticalScrollBar().getModel()
                            .setValue(scrollPane.getVerticalScrollBar().getModel().getMinimum());
                }
            });

            JButton closeButton = new JButton(
                    new ActionBean()
                            .setName("Close")
                            .setActionListener(new ActionListener() {
                                @Override
                                public void actionPerformed(ActionEvent e) {
                                    // Hiding the modal dialog returns control from
                                    // setVisible(true) below, which then reaches the dispose in
                                    // the finally block.
                                    dialog.setVisible(false);
                                }
                            }));

            // The scroll pane spans both columns and takes all extra space. The Close button sits
            // alone in the second column, right-aligned beneath it.
            GridBagConstraints scrollPaneConstraints = new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0,
                    GridBagConstraints.NORTHWEST, GridBagConstraints.BOTH, new Insets(8, 8, 8, 8), 0, 0);

            dialog.add(scrollPane, scrollPaneConstraints);
            GridBagConstraints closeButtonConstraints = new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 8, 8, 8), 0, 0);

            dialog.add(closeButton, closeButtonConstraints);

            SdfUiUtils.setEscAsCloseAction(dialog);
            dialog.setSize(600, 400);
            dialog.setResizable(true);
            UiUtils.centerWindow(dialog);
            // For a modal dialog this blocks until the dialog is hidden, so the dispose in the
            // finally block runs only after the user closes it, or if the setup above throws.
            dialog.setVisible(true);
        } finally {
            dialog.dispose();
        }
    }

    /**
     * Finds the root cause of the specified {@link Throwable} as defined by the last value of the {@link Throwable#getCause()} chain.
     *
     * @param t The {@link Throwable} from which to extract the root cause.
     * @return The root cause exception. This is the last value of the {@link Throwable#getCause()} chain. If this Throwable has no cause, this
     * throwable is returned.
     */
    public static Throwable getExceptionRootCause(Throwable t) {
        // A null throwable gives null, which getExceptionRootCauseMessage turns into an empty
        // string.
        if (t != null) {
            // Traverse the causes to get the error root cause.
            Throwable cause = t;
            // The walk stops at a cause that names itself, so a throwable that is its own cause is
            // returned as the root.
            while (cause.getCause() != null && !cause.getCause().equals(cause)) {
                cause = cause.getCause();
            }

            return cause;
        } else {
            return t;
        }
    }

    /**
     * Gets a user readable message describing the root cause exception of the specified {@link Throwable}. The root cause exception is found
     * by using the {@link #getExceptionRootCause(Throwable)} method.
     *
     * @param t The throwable for which the root cause message is to be extracted.
     * @return A user readable message describing the root cause of the specified exception. An empty string is returned if the root cause
     * exception cannot be found.
     */
    public static String getExceptionRootCauseMessage(Throwable t) {
        Throwable cause = getExceptionRootCause(t);

        if (cause != null) {
            String causeMessage = cause.getMessage();

            // A root cause without a message maps known types to fixed user text. For other types,
            // the parsed throwable text is used, and if parsing fails the top-level throwable's
            // toString() is used.
            if (causeMessage == null) {
                if (cause instanceof StaleConfigException) {
                    return "The loaded device configuration was found to be out of date.";
                } else if (cause instanceof NodeUnavailableException) {
                    return "The node containing this device is currently unavailable.";
                } else if (cause instanceof ConnectionUnconfiguredException) {
                    return "No credentials have been provided to configure this device.";
                } else {
                    try {
                        return throwableToStringParser.parse(cause);
                    } catch (Exception e) {
                        LOGGER.error("Unable to parse throwable stack trace to a string.", e);
                        return t.toString();
                    }
                }
            } else if ("".equals(causeMessage)) {
                if (!"".equals(t.getMessage())) {
                    causeMessage = t.getMessage();
                } else {
                    causeMessage = Arrays.toString(cause.getStackTrace());
                }
            } else if (cause instanceof UnexpectedModeException) {
                if (causeMessage.contains("Unable to leave mode ip sla mode for ip sla video operation mode")) {
                    return "Unable to configure the IP SLA video test. This device might not support IP SLA " +
                            "video or the command syntax might be different.";
                }
            } else if (cause instanceof FunctorException) {
                if (causeMessage.contains("no config model for non-configured devices")) {
                    return "Non-configured devices cannot be configured.";
                }
            } else if (t instanceof Exception) {
                Exception e = (Exception) t;
                String otherParsedMessage = ExceptionToUserMessageConverter.forLoadConfigModel(e);
                if (otherParsedMessage != null) {
                    causeMessage = otherParsedMessage;
                }
            }

            return causeMessage;
        }
        return "";
    }

    /**
     * Creates an ordered list of devices of the specified IP SLA system test that are involved with the IP SLA configuration. The hubs that are
     * devices are prepended to the list while the spokes that are devices are appended to the list.
     *
     * @param systemTest The IP SLA system test from which to extract the devices involved.
     * @return The ordered list of devices involved in the specified system test.
     */
    public static List<DeviceSerial> getDeviceOrder(IpSlaSystemTest systemTest) {
        ValidationUtils.checkNull(systemTest);

        List<DeviceSerial> devices = new ArrayList<>();

        // Hubs come first, then spokes, and spokes only in hub-and-spoke topology. End points that
        // are not devices are left out, and a device appearing twice is listed twice.
        for (IpSlaSystemTestEndPoint endPoint : systemTest.getHubEndPoints()) {
            if (endPoint.getType() == IpSlaSystemTestEndPoint.Type.DEVICE) {
                devices.add(endPoint.getDeviceSerial());
            }
        }

        if (systemTest.getTopologyType() == IpSlaSystemTestTopologyType.HUB_AND_SPOKE) {
            for (IpSlaSystemTestEndPoint endPoint : systemTest.getSpokeEndPoints()) {
                if (endPoint.getType() == IpSlaSystemTestEndPoint.Type.DEVICE) {
                    devices.add(endPoint.getDeviceSerial());
                }
            }
        }

        return devices;
    }

    /**
     * Creates an ordered list of {@link DeviceId}'s from the specified Collection of {@link DeviceSerial}'s.
     *
     * @param services    The {@link ClientServices} instance providing access to data needed to get the {@link DeviceId}'s.
     * @param devicesList A Collection of {@link DeviceSerial}'s from which to build the {@link DeviceId}'s
     * @return A List of {@link DeviceId}'s derived from the input Collection.
     */
    public static List<DeviceId> getDeviceIdList(ClientServices services, Collection<DeviceSerial> devicesList) {
        ValidationUtils.checkNull(devicesList);
        List<DeviceId> deviceIdList = new ArrayList<>();

        // Devices whose name cannot be found are dropped with a warning, so the result may be
        // shorter than the input.
        for (DeviceSerial deviceSerial : devicesList) {
            try {
                String deviceName = getDeviceSystemName(services, deviceSerial);
                DeviceId deviceId = new DeviceId(deviceSerial, deviceName);
                deviceIdList.add(deviceId);
            } catch (DeviceNotFoundException dnfe) {
                LOGGER.warn(dnfe.getMessage());
            }
        }

        return deviceIdList;
    }

    /**
     * Creates a set of all devices that the specified system test has configured IP SLA on.
     *
     * @param services   The {@link ClientServices} instance providing access to SDF model information.
     * @param systemTest The IP SLA system test from which to extract the used devices.
     * @return The set of devices used in the system test.
     */
    public static Set<DeviceSerial> getUsedDeviceSet(ClientServices services, IpSlaSystemTest systemTest) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(systemTest);

        Set<DeviceSerial> deviceSet = new LinkedHashSet<>();

        // Every hub must be a device. A non-device hub throws IllegalStateException.
        for (IpSlaSystemTestEndPoint endPoint : systemTest.getHubEndPoints()) {
            if (endPoint.getType() == IpSlaSystemTestEndPoint.Type.DEVICE) {
                deviceSet.add(endPoint.getDeviceSerial());
            } else {
                throw new IllegalStateException("Hub end points must be devices");
            }
        }

        if (systemTest.getTopologyType() == IpSlaSystemTestTopologyType.HUB_AND_SPOKE) {
            SdfConfigManager configManager = services.getSdfConfigManager();

            for (IpSlaSystemTestEndPoint endPoint : systemTest.getSpokeEndPoints()) {
                if (endPoint.getType() == IpSlaSystemTestEndPoint.Type.DEVICE) {
                    deviceSet.add(endPoint.getDeviceSerial());
                } else if (endPoint.getType() == IpSlaSystemTestEndPoint.Type.IP_ADDRESS) {
                    DeviceSerial deviceSerial = configManager.getDeviceSerialForAddress(endPoint.getIpAddress());
                    if (deviceSerial != null) {
                        deviceSet.add(deviceSerial);
                    }
                }
            }
        }

        return deviceSet;
    }

    /**
     * Creates an ordered list of test connections from the specified system test.
     *
     * @param systemTest The IP SLA system test from which to extract the test connections.
     * @return The ordered list of test connections.
     */
    public static List<IpSlaSystemTestConnection> getTestConnections(IpSlaSystemTest systemTest) {
        ValidationUtils.checkNull(systemTest);
        // A LinkedHashSet keeps the order connections are made in and drops any connection equal
        // to one already added.
        Set<IpSlaSystemTestConnection> connections = new LinkedHashSet<>();

        switch (systemTest.getTopologyType()) {
            case HUB_AND_SPOKE:
                for (IpSlaSystemTestEndPoint hubEndPoint : systemTest.getHubEndPoints()) {
                    for (IpSlaSystemTestEndPoint spokeEndPoint : systemTest.getSpokeEndPoints()) {
                        switch (systemTest.getDirection()) {
                            case HUB_TO_SPOKE:
                                connections.add(new IpSlaSystemTestConnection(hubEndPoint, spokeEndPoint, false));
                                break;
                            case SPOKE_TO_HUB:
                                connections.add(new IpSlaSystemTestConnection(spokeEndPoint, hubEndPoint, false));
                                break;
                            // Any direction other than the two one-way values produces a single
                            // bidirectional connection per hub and spoke pair, with the hub as
                            // source.
                            default:
                                connections.add(new IpSlaSystemTestConnection(hubEndPoint, spokeEndPoint, true));
                        }
                    }
                }

                break;
            case MESH:
                // Each pass drops the head of the copy, so the inner loop sees only end points
                // after endPoint1. For A, B, C this yields A–B, A–C and B–C, each once and
                // bidirectional. This relies on getHubEndPoints() returning the same order on both
                // calls.
                List<IpSlaSystemTestEndPoint> remainingEndPoints = new ArrayList<>(systemTest.getHubEndPoints());
                for (IpSlaSystemTestEndPoint endPoint1 : systemTest.getHubEndPoints()) {
                    remainingEndPoints.remove(0);
                    for (IpSlaSystemTestEndPoint endPoint2 : remainingEndPoints) {
                        if (!connections.add(new IpSlaSystemTestConnection(endPoint1, endPoint2, true))) {
                            LOGGER.debug(() -> "Already added IP SLA System Test Connection - Source: " +
                                    endPoint1.toString() + "  Destination: " + endPoint2.toString());
                        }
                    }
                }

                break;
            // An unsupported topology is only logged, and the method returns an empty list.
            default:
                LOGGER.error(systemTest.getTopologyType() + " topology type is not currently supported");
        }

        return new ArrayList<>(connections);
    }

    /**
     * Test whether the specified IP SLA test type requires ports to be allocated.
     *
     * @param ipSlaTestType The IP SLA test type.
     * @return Whether the IP SLA test type requires ports to be allocated.
     */
    public static boolean isIpSlaTestTypeWithPorts(IpSla.Type ipSlaTestType) {
        return IpSlaSystemTestResources.TESTS_WITH_PORTS.contains(ipSlaTestType);
    }

    /**
     * Tests whether the specified {@link IpSlaSystemTest} contains any test that uses a port, such as UDP-Jitter.
     *
     * @param systemTest The {@link IpSlaSystemTest} to check.
     * @return Whether the specified {@link IpSlaSystemTest} contains any test that uses a port.
     */
    public static boolean containsIpSlaTestsWithPorts(IpSlaSystemTest systemTest) {
        ValidationUtils.checkNull(systemTest);

        // Every enabled test type must have an entry in the generic test settings. A type counts
        // only if it uses ports and has at least one instance.
        for (IpSla.Type testType : systemTest.getEnabledTestTypesSet()) {
            IpSlaSystemTestGenericTest genericTest = systemTest.getGenericTestSettings().get(testType);
            if (IpSlaSystemTestResources.TESTS_WITH_PORTS.contains(testType) && genericTest.getInstances() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets the IP SLA configuration for the specified new {@link IpSlaDeviceConfigurationStatus}. If there is an old {@link
     * IpSlaDeviceConfigurationStatus} and the device of that {@link IpSlaDeviceConfigurationStatus} requires its group schedule removed or the
     * device of that {@link IpSlaDeviceConfigurationStatus} is not in the new {@link IpSlaDeviceConfigurationStatus}, then the old {@link
     * IpSlaDeviceConfigurationStatus} is to be removed from the device.
     *
     * @param oldDeviceConfigStatus The old IP SLA device config status of the device if it has previously been configured on the device.
     * @param deviceConfigStatus    The new IP SLA device config status of the device.
     * @param services              The SDF services.
     * @param skipVideoTest         The flag indicating if the video test should be skipped.
     * @return The IP SLA configuration associated with the specified IP SLA device configuration status, and its validation errors.
     */
    public static Pair<IpSlaConfigure, List<Throwable>> getIpSlaConfigureAndValidationErrors(
            IpSlaDeviceConfigurationStatus oldDeviceConfigStatus, IpSlaDeviceConfigurationStatus deviceConfigStatus,
            ClientServices services, boolean skipVideoTest) {
        // At least one status must be given. When both are given, they must name the same device,
        // because one IpSlaConfigure is built for that single device.
        if (oldDeviceConfigStatus == null && deviceConfigStatus == null) {
            throw new IllegalArgumentException("Both oldDeviceConfigStatus and deviceConfigStatus cannot be null.");
        } else if (oldDeviceConfigStatus != null && deviceConfigStatus != null &&
                !oldDeviceConfigStatus.getDeviceSerial().equals(deviceConfigStatus.getDeviceSerial())) {
            throw new IllegalArgumentException("Both oldDeviceConfigStatus and deviceConfigStatus must have the " +
                    "same DeviceSerial value.");
        }

        ValidationUtils.checkNull(services);

        IpSlaGroupSchedule oldGroupSchedule =
                (oldDeviceConfigStatus != null) ? oldDeviceConfigStatus.getGroupSchedule() : null;
        IpSlaGroupSchedule groupSchedule =
                (deviceConfigStatus != null) ? deviceConfigStatus.getGroupSchedule() : null;
        DeviceSerial deviceSerial = (deviceConfigStatus != null) ?
                deviceConfigStatus.getDeviceSerial() :
                oldDeviceConfigStatus.getDeviceSerial();
        IpSlaConfigure ipSlaConfigure = null;
        List<Throwable> validationErrors = new ArrayList<>();
        Throwable deviceError =
                (deviceConfigStatus != null) ? deviceConfigStatus.getDeviceError() : oldDeviceConfigStatus
                        .getDeviceError();

        // With a device error recorded, no configuration is attempted. The result is then a null
        // IpSlaConfigure with an empty error list, which the HTML builders report as a device that
        // could not be loaded.
        if (deviceError == null) {
            ConfigModelCache configModelCache = services.getConfigModelCache();
            ConfigModel configModel = configModelCache.getCachedValue(deviceSerial);

            // The config model must already be cached for the device. This method never loads it
            // and fails with IllegalStateException instead.
            if (configModel == null) {
                LOGGER.debug("config model for {} is not already loaded", deviceSerial::getSerialString);

                throw new IllegalStateException(
                        "config model for " + deviceSerial.getSerialString() + " is not already loaded");
            }

            // When the old schedule still exists in the loaded config model, the model's copy is
            // used instead. Removal then works from the tests actually on the device, not from the
            // stored system test's view of them.
            if (oldGroupSchedule != null && configModel.hasIpSlaGroupSchedule(oldGroupSchedule.getId())) {
                // Only use "oldGroupSchedule" from the config model if it currently exists.
                oldGroupSchedule = configModel.getIpSlaGroupSchedule(oldGroupSchedule.getId());
            }

            ipSlaConfigure = new IpSlaConfigure(services, deviceSerial, configModel);

            // This branch runs when the device had a schedule and the new status has none. The
            // schedule is removed before its tests. InvalidChangeException from either step is
            // dropped; every other failure is collected and does not stop the remaining removals.
            if (oldGroupSchedule != null && groupSchedule == null) {
                /* Remove all tests and the group schedule from the device since it is no longer used. */

                try {
                    ipSlaConfigure.removeIpSlaGroupSchedule(IpSlaSystemTestUiUtils.class.getSimpleName(), oldGroupSchedule);
                } catch (Exception e) {
                    if (!(e instanceof InvalidChangeException)) {
                        validationErrors.add(e);
                    }
                }

                for (IpSla test : oldGroupSchedule.getIpslas()) {
                    try {
                        if (ipSlaConfigure.hasIpSla(test.getId())) {
                            ipSlaConfigure.removeIpSla(IpSlaSystemTestUiUtils.class.getSimpleName(), test.getId());
                        }
                    } catch (Exception e) {
                        if (!(e instanceof InvalidChangeException)) {
                            validationErrors.add(e);
                        }
                    }
                }
            } else if (groupSchedule != null) {
                /* Rebuild the group schedule: remove it from the device, update the tests and then add it back. */

                // Get the tests that need to be added, replaced or removed.
                Set<String> oldTestIds = (oldGroupSchedule != null) ? new HashSet<>(oldGroupSchedule.getIpSlaIds()) :
                        new HashSet<>();
                List<IpSla> addedTests = new ArrayList<>();
                List<IpSla> replacedTests = new ArrayList<>();
                List<String> removedTests = new ArrayList<>();

                List<IpSla> tests = sortIpSlaTests(groupSchedule.getIpslas());

                // Track tests that are being configured.
                for (IpSla test : tests) {
                    // Remove the test from the old test Ids so we know which tests to remove from the device.
                    oldTestIds.remove(test.getId());
                    boolean replace = false;

                    // Identify the status for all tests.
                    if (ipSlaConfigure.hasIpSla(test.getId())) {
                        // The test already exists on the device.
                        replace = true;

                        // A video test is skipped only when it already exists on the device and
                        // skipVideoTest is set. It is then queued for removal but stays in the
                        // sorted list used to rebuild the schedule. A video test not yet on the
                        // device is still added.
                        if (test.getType() == IpSla.Type.VIDEO && skipVideoTest) {
                            removedTests.add(test.getId());
                            continue;
                        }
                    }

                    if (replace) {
                        // Replace the test on the device only if it differs.
                        if (!test.equals(ipSlaConfigure.getIpSla(test.getId()))) {
                            // The test has been modified.
                            replacedTests.add(test);
                        }
                    } else {
                        addedTests.add(test);
                    }
                }

                // Remove old tests that are still on the device but no longer in the group schedule.
                for (String testId : oldTestIds) {
                    if (ipSlaConfigure.hasIpSla(testId)) {
                        removedTests.add(testId);
                    }
                }

                // The schedule is checked against the device before any test changes. It is then
                // removed whenever it exists, even if no test changed, and re-added at the end.
                boolean hasGroupSchedule = ipSlaConfigure.hasIpSlaGroupSchedule(groupSchedule);

                // Remove group schedule.
                if (hasGroupSchedule) {
                    try {
                        ipSlaConfigure.removeIpSlaGroupSchedule(IpSlaSystemTestUiUtils.class.getSimpleName(), groupSchedule);
                    } catch (Exception e) {
                        if (!(e instanceof InvalidChangeException)) {
                            validationErrors.add(e);
                        }
                    }
                }

                // Tests are removed first, then replaced, then added, all before the schedule is
                // re-added. When nothing was added, replaced or removed, only the schedule removal
                // and re-add run.
                if (!addedTests.isEmpty() || !replacedTests.isEmpty() ||
                        !removedTests.isEmpty()) {
                    // Remove tests.
                    for (String testId : removedTests) {
                        try {
                            ipSlaConfigure.removeIpSla(IpSlaSystemTestUiUtils.class.getSimpleName(), testId);
                        } catch (Exception e) {
                            if (!(e instanceof InvalidChangeException)) {
                                validationErrors.add(e);
                            }
                        }
                    }

                    for (IpSla test : replacedTests) {
                        try {
                            ipSlaConfigure.replaceIpSla(IpSlaSystemTestUiUtils.class.getSimpleName(), test);
                        } catch (Exception e) {
                            if (!(e instanceof InvalidChangeException)) {
                                validationErrors.add(e);
                            }
                        }
                    }

                    // Add the new tests before the group schedule is added back.
                    for (IpSla test : addedTests) {
                        try {
                            ipSlaConfigure.addIpSla(IpSlaSystemTestUiUtils.class.getSimpleName(), test);
                        } catch (Exception e) {
                            if (!(e instanceof InvalidChangeException)) {
                                validationErrors.add(e);
                            }
                        }
                    }
                }

                // Add the group schedule back.
                IpSlaGroupSchedule newGroupSchedule = new IpSlaGroupSchedule(groupSchedule.getId(), groupSchedule
                        .getSchedulePeriod(), tests, groupSchedule.getFrequency(), groupSchedule.getStartTime(),
                        groupSchedule.getLife(), groupSchedule.getAgeOut());

                try {
                    ipSlaConfigure.addIpSlaGroupSchedule(IpSlaSystemTestUiUtils.class.getSimpleName(), newGroupSchedule);
                } catch (Exception e) {
                    if (!(e instanceof InvalidChangeException)) {
                        validationErrors.add(e);
                    }
                }
            }

            // The responder is only ever turned on here, never off. It is turned on only when the
            // new status asks for it and the config model does not already report it.
            boolean shouldEnableResponder = (deviceConfigStatus != null && deviceConfigStatus.isResponder());
            if (shouldEnableResponder && !configModel.isIpSlaResponder()) {
                try {
                    // If configured and device not configured as responder, then add responder.
                    ipSlaConfigure.turnOnResponder();
                } catch (Exception e) {
                    if (!(e instanceof InvalidChangeException)) {
                        validationErrors.add(e);
                    }
                }
            }
        }

        return ImmutablePair.makePair(ipSlaConfigure, validationErrors);
    }

    /**
     * All statuses are processed, but only the first one's device error decides whether anything
     * runs. The returned IpSlaConfigure is the one built for the last device with a cached model.
     * Errors from every device go into one list.
     */
    public static Pair<IpSlaConfigure, List<Throwable>> getIpSlaConfigureRemovalAndValidationErrors(
            List<IpSlaDeviceConfigurationStatus> deviceConfigStatusList, ClientServices services) {
        ValidationUtils.checkNull(deviceConfigStatusList);
        if (deviceConfigStatusList.isEmpty())
            throw new IllegalArgumentException("deviceConfigStatusList is empty.");

        ValidationUtils.checkNull(services);

        ConfigModelCache configModelCache = services.getConfigModelCache();

        IpSlaConfigure ipSlaConfigure = null;
        List<Throwable> validationErrors = new ArrayList<>();
        Throwable deviceError = deviceConfigStatusList.get(0).getDeviceError();

        if (deviceError == null) {

            for (IpSlaDeviceConfigurationStatus deviceConfigStatus : deviceConfigStatusList) {

                DeviceSerial deviceSerial = deviceConfigStatus.getDeviceSerial();
                ConfigModel configModel = configModelCache.getCachedValue(deviceSerial);


                // Devices with no cached config model are skipped without a message.
                if (configModel != null) {

                    ipSlaConfigure = new IpSlaConfigure(services, deviceSerial, configModel);
                    IpSlaGroupSchedule groupSchedule = deviceConfigStatus.getGroupSchedule();


                    if (groupSchedule != null) {
                        // Remove the group schedule and all of its tests from the device.

                        if (ipSlaConfigure.hasIpSlaGroupSchedule(groupSchedule)) {
                            groupSchedule = configModel.getIpSlaGroupSchedule(groupSchedule.getId());


                            // Remove group schedule.
                            try {
                                ipSlaConfigure.removeIpSlaGroupSchedule(IpSlaSystemTestUiUtils.class.getSimpleName(), groupSchedule);
                            } catch (Exception e) {
                                // Every failure of the schedule removal is collected here. In the
                                // test loop below, ValidationError failures are dropped.
                                validationErrors.add(e);
                            }
                        }

                        for (IpSla test : groupSchedule.getIpslas()) {
                            try {
                                if (ipSlaConfigure.hasIpSla(test.getId())) {
                                    ipSlaConfigure.removeIpSla(IpSlaSystemTestUiUtils.class.getSimpleName(), test.getId());
                                }
                            } catch (Exception e) {
                                if (!(e instanceof ValidationError)) {
                                    validationErrors.add(e);
                                }
                            }
                        }

                        // Only devices whose status has no schedule fall through to the debug
                        // message below.
                        continue;
                    }

                    LOGGER.debug("config model for {} is not already loaded", deviceSerial::getSerialString);
                }
            }

        }

        return ImmutablePair.makePair(ipSlaConfigure, validationErrors);
    }

    /**
     * Given the new and old configured tests, gets the map of added, removed, and modified tests.
     *
     * @param oldSystemTest The {@link IpSlaSystemTest} with the old configured tests.
     * @param newSystemTest The {@link IpSlaSystemTest} with the new configured tests.
     * @param services      The SDF services.
     * @return The map of added, removed, and modified tests.
     */
    public static Map<DeviceSerial, Pair<IpSlaConfigure, IpSlaDeviceConfigurationStatus>> getIpSlaConfigureMap(
            IpSlaSystemTest oldSystemTest, IpSlaSystemTest newSystemTest, final ClientServices services) {
        ValidationUtils.checkNull(services);

        Map<DeviceSerial, Pair<IpSlaConfigure, IpSlaDeviceConfigurationStatus>> resultMap = new LinkedHashMap<>();

        // Old-test devices that are not in the new configured tests get removal-only entries
        // first. A device the hierarchy model no longer has is skipped, because no configuration
        // can be built for it.
        if (oldSystemTest != null) {
            /* Remove tests for devices that are currently configured but are not in the new test's configured tests.
            These tests should be removed from the device. */

            for (DeviceSerial deviceSerial : getDeviceOrder(oldSystemTest)) {
                if (newSystemTest != null && newSystemTest.getConfiguredTests().containsKey(deviceSerial)) {
                    // Skip devices used in the new test configuration. These tests are configured or updated below.
                    continue;
                }
                IpSlaDeviceConfigurationStatus oldConfigStatus = oldSystemTest.getConfiguredTests().get(deviceSerial);
                boolean hasDevice = services.getHierarchyMonitorModel().getRouter(deviceSerial) != null;

                if (oldConfigStatus != null && hasDevice) {
                    Pair<IpSlaConfigure, List<Throwable>> ipSlaConfigureResult =
                            getIpSlaConfigureAndValidationErrors(oldConfigStatus, null, services, false);

                    // The status is rebuilt so that it carries the validation errors from the
                    // removal, leaving the old test's own status untouched.
                    IpSlaDeviceConfigurationStatus groupConfigurationStatus = new IpSlaDeviceConfigurationStatus(
                            deviceSerial, oldConfigStatus.getGroupSchedule(), oldConfigStatus.isResponder(),
                            oldConfigStatus.isConfigured(), oldConfigStatus.getDeviceError(), ipSlaConfigureResult
                            .getSecond(), null);

                    resultMap.put(deviceSerial, ImmutablePair.makePair(ipSlaConfigureResult.getFirst(),
                            groupConfigurationStatus));
                }
            }
        }

        // Every device in the new test's order must have a configured-tests entry, or this throws.
        // Entries are put after the removal entries, so the LinkedHashMap lists removals first,
        // each group in device order.
        if (newSystemTest != null) {
            /* For devices in the new test's configured tests, configure the schedule if it is new or reconfigure it if it
            is updated. */

            for (DeviceSerial deviceSerial : getDeviceOrder(newSystemTest)) {
                IpSlaDeviceConfigurationStatus groupConfigurationStatus = newSystemTest.getConfiguredTests().get
                        (deviceSerial);

                if (groupConfigurationStatus != null) {
                    IpSlaDeviceConfigurationStatus oldConfigStatus = null;

                    if (oldSystemTest != null) {
                        oldConfigStatus = oldSystemTest.getConfiguredTests().get(deviceSerial);
                    }

                    Pair<IpSlaConfigure, List<Throwable>> ipSlaConfigureResult =
                            getIpSlaConfigureAndValidationErrors(oldConfigStatus, groupConfigurationStatus, services,
                                    false);

                    IpSlaDeviceConfigurationStatus newGroupConfigurationStatus = new IpSlaDeviceConfigurationStatus(
                            deviceSerial, groupConfigurationStatus.getGroupSchedule(), groupConfigurationStatus
                            .isResponder(), groupConfigurationStatus.isConfigured(),
                            groupConfigurationStatus.getDeviceError(), ipSlaConfigureResult.getSecond(), null);

                    resultMap.put(deviceSerial, ImmutablePair.makePair(ipSlaConfigureResult.getFirst(),
                            newGroupConfigurationStatus));
                } else {
                    // A device listed by getDeviceOrder must also be present in
                    // getConfiguredTests().
                    throw new IllegalStateException("groupConfigurationStatus is null");
                }
            }
        }

        return resultMap;
    }

    /**
     * Gets the preview CLI commands for the configuration of this test. This includes the IP SLA configure class and the configuration status
     * for all devices.
     *
     * @param services             The {@link ClientServices} containing the SDF services.
     * @param deviceConfigStatusMap The map containing the IP SLA configure for all devices.
     * @param failedReloadsMap     The map containing the devices that were not reloaded.
     * @return The preview CLI commands for the configuration of this test.
     */
    public static String getPreviewCliHtmlString(ClientServices services,
                                                 Map<DeviceSerial, ? extends Pair<IpSlaConfigure, ? extends DeviceConfigurationStatus>> deviceConfigStatusMap,
                                                 Map<DeviceSerial, Throwable> failedReloadsMap) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(deviceConfigStatusMap);

        StringBuilder previewCliText = new StringBuilder();

        previewCliText.append("<HTML><HEAD></HEAD><BODY>");

        for (Map.Entry<DeviceSerial, ? extends Pair<IpSlaConfigure, ? extends DeviceConfigurationStatus>> entry : deviceConfigStatusMap
                .entrySet()) {
            DeviceSerial deviceSerial = entry.getKey();
            String deviceName;

            // Devices whose name can no longer be resolved are left out of the preview entirely.
            try {
                deviceName = getDeviceName(services, deviceSerial);
            } catch (DeviceNotFoundException dnfe) {
                LOGGER.warn(dnfe.getMessage());
                continue;
            }

            previewCliText.append("<B>Device:&nbsp;");
            previewCliText.append(deviceName).append("</B>");
            previewCliText.append(IpSlaSystemTestResources.HTML_LINE_BREAK)
                    .append(IpSlaSystemTestResources.HTML_LINE_BREAK);

            Pair<IpSlaConfigure, ? extends DeviceConfigurationStatus> deviceConfigStatusPair = entry.getValue();

            // A null IpSlaConfigure means no configuration was built for the device. The reason is
            // then taken from failedReloadsMap, and a missing entry gives the generic message.
            if (deviceConfigStatusPair.getFirst() != null) {
                IpSlaConfigure ipSlaConfigure = deviceConfigStatusPair.getFirst();
                DeviceConfigurationStatus deviceConfigStatus = deviceConfigStatusPair.getSecond();

                // CLI is generated only when both the status and the IpSlaConfigure are free of
                // validation errors. Otherwise the errors are listed instead of the commands.
                if (deviceConfigStatus.getValidationErrors().isEmpty() && ipSlaConfigure.getValidationErrors().isEmpty()) {
                    StringBuffer stringBuffer = new StringBuffer();

                    try {
                        CiscoOsType osType = null;
                        // The OS type stays null when the config model or its capabilities are
                        // missing, and generateCliCommands is called with that null.
                        if (ipSlaConfigure.getConfigModel() != null && ipSlaConfigure.getConfigModel().getDeviceCapabilities
                                () != null) {
                            osType = ipSlaConfigure.getConfigModel().getDeviceCapabilities().getOsType();
                        }

                        ConfigUtils.generateCliCommands(ipSlaConfigure.getUpdateCommands(), stringBuffer, osType);
                        String cliString = stringBuffer.toString().trim();

                        if (!cliString.isEmpty()) {
                            // Command lines separated by CRLF are turned into HTML line breaks, so
                            // each command shows on its own line.
                            cliString = cliString.replace("\r\n", IpSlaSystemTestResources.HTML_LINE_BREAK);

                            previewCliText.append("<FONT STYLE='font-family: monospace'>")
                                    .append(cliString).append("</FONT>");
                        } else {
                            // There are no commands to send to the device.
                            previewCliText.append("No updates needed.");
                        }
                    } catch (Exception ex) {
                        LOGGER.error("An error occurred while generating the CLI commands", ex);

                        String causeMessage;
                        // A ValidationError is formatted against the device's config model. Other
                        // exceptions are reduced to their root-cause message.
                        if (ex instanceof ValidationError) {
                            Set<ValidationError> validationErrors = new HashSet<ValidationError>();
                            validationErrors.add((ValidationError) ex);
                            causeMessage = ConfigModelUtils.getValidationErrorsDisplayString(ipSlaConfigure.getConfigModel(), validationErrors);
                        } else {
                            causeMessage = getExceptionRootCauseMessage(ex);
                        }

                        previewCliText.append("<FONT STYLE=\"color:red\">")
                                .append("An error occurred while generating the CLI commands:")
                                .append(IpSlaSystemTestResources.HTML_LINE_BREAK)
                                .append(IpSlaSystemTestResources.HTML_LINE_BREAK)
                                .append(causeMessage)
                                .append("</FONT>");
                    }
                } else {
                    previewCliText.append("<FONT STYLE=\"color:red\">")
                            .append("An error occurred while generating the CLI commands:")
                            .append(IpSlaSystemTestResources.HTML_LINE_BREAK)
                            .append(IpSlaSystemTestResources.HTML_LINE_BREAK);

                    previewCliText.append("<UL>");

                    Iterator<Throwable> iterator = deviceConfigStatus.getValidationErrors().listIterator();

                    while (iterator.hasNext()) {
                        Throwable t = iterator.next();
                        previewCliText.append("<li>").append(t.getMessage()).append("</li>");
                    }

                    for (ValidationError error : ipSlaConfigure.getValidationErrors()) {
                        Set<ValidationError> validationErrors = new HashSet<ValidationError>();
                        validationErrors.add(error);
                        previewCliText.append("<li>").append(ConfigModelUtils.getValidationErrorsDisplayString(ipSlaConfigure
                                .getConfigModel(), validationErrors)).append("</li>");
                    }

                    previewCliText.append("</UL>");
                    previewCliText.append("</FONT>");
                }
            } else {
                Throwable t = (failedReloadsMap != null) ? failedReloadsMap.get(deviceSerial) : null;

                String causeMessage = getExceptionRootCauseMessage(t);

                previewCliText.append("<FONT STYLE=\"color:red\">")
                        .append("Cannot configure this device since ")
                        .append("there was a problem loading the device configuration");

                if (!"".equals(causeMessage)) {
                    previewCliText.append(" due to the following reason:")
                            .append(IpSlaSystemTestResources.HTML_LINE_BREAK)
                            .append(IpSlaSystemTestResources.HTML_LINE_BREAK)
                            .append(causeMessage);
                } else {
                    previewCliText.append(".");
                }

                previewCliText.append("</FONT>");
            }

            previewCliText.append("<P></P>");
        }

        previewCliText.append("</BODY></HTML>");

        return previewCliText.toString();
    }

    /**
     * This appends a red HTML fragment to the given builder. An SNMP timeout at the root gets
     * fixed wording; any other cause uses its root message, or ends the sentence with a period
     * when that message is empty.
     */
    private static void getDeviceErrorStringFragment(Throwable t, StringBuilder message) {
        Throwable cause = getExceptionRootCause(t);

        message.append("<FONT STYLE=\"color:red\">")
                .append("Cannot configure this device since ")
                .append("there was a problem loading the device configuration");

        if (cause instanceof SnmpTimeoutException) {
            message.append(" due to the following reason:")
                    .append(IpSlaSystemTestResources.HTML_LINE_BREAK)
                    .append(IpSlaSystemTestResources.HTML_LINE_BREAK)
                    .append("SNMP timeout.");
        } else {
            String causeMessage = getExceptionRootCauseMessage(t);

            if (!"".equals(causeMessage)) {
                message.append(" due to the following reason:")
                        .append(IpSlaSystemTestResources.HTML_LINE_BREAK)
                        .append(IpSlaSystemTestResources.HTML_LINE_BREAK)
                        .append(causeMessage);
            } else {
                message.append(".");
            }
        }

        message.append("</FONT>");

    }

    /**
     * Gets an HTML string describing the validation, configuration and device errors of the specified devices.
     *
     * @param services              The {@link ClientServices} containing the SDF services.
     * @param deviceConfigStatusMap The map containing the IP SLA configure for all devices.
     * @param failedReloadsMap      The map containing the devices that were not reloaded.
     * @return The HTML string describing the errors of the devices that have errors.
     */
    public static String getErrorsHtmlString(ClientServices services,
                                             Map<DeviceSerial, ? extends Pair<IpSlaConfigure, ? extends DeviceConfigurationStatus>> deviceConfigStatusMap,
                                             Map<DeviceSerial, Throwable> failedReloadsMap) {
        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(deviceConfigStatusMap);

        StringBuilder previewCliText = new StringBuilder();

        previewCliText.append("<HTML><HEAD></HEAD><BODY>");

        for (Map.Entry<DeviceSerial, ? extends Pair<IpSlaConfigure, ? extends DeviceConfigurationStatus>> entry : deviceConfigStatusMap
                .entrySet()) {
            DeviceSerial deviceSerial = entry.getKey();
            String deviceName;

            try {
                deviceName = getDeviceName(services, deviceSerial);
            } catch (DeviceNotFoundException dnfe) {
                LOGGER.warn(dnfe.getMessage());
                continue;
            }

            Pair<IpSlaConfigure, ? extends DeviceConfigurationStatus> deviceConfigStatusPair = entry.getValue();
            IpSlaConfigure ipSlaConfigure = deviceConfigStatusPair.getFirst();
            DeviceConfigurationStatus deviceConfigStatus = deviceConfigStatusPair.getSecond();

            // Only devices with a missing IpSlaConfigure, validation errors or status errors
            // appear. Devices whose name cannot be resolved are skipped earlier.
            if (ipSlaConfigure == null || !ipSlaConfigure.getValidationErrors().isEmpty() ||
                    deviceConfigStatus.hasErrors()) {

                previewCliText.append("<B>Device:&nbsp;");
                previewCliText.append(deviceName).append("</B>");
                previewCliText.append(IpSlaSystemTestResources.HTML_LINE_BREAK)
                        .append(IpSlaSystemTestResources.HTML_LINE_BREAK);

                if (ipSlaConfigure != null) {
                    if (!deviceConfigStatus.getValidationErrors().isEmpty() ||
                            !ipSlaConfigure.getValidationErrors().isEmpty()) {
                        previewCliText.append("<FONT STYLE=\"color:red\">");

                        // The error count spans both error lists. Exactly one error gives "An
                        // error", and any other count gives "Errors".
                        boolean plural = (deviceConfigStatus.getValidationErrors().size() + ipSlaConfigure
                                .getValidationErrors().size()) != 1;

                        if (plural) {
                            previewCliText.append("Errors ");
                        } else {
                            previewCliText.append("An error ");
                        }

                        previewCliText.append("occurred while validating the CLI commands:")
                                .append(IpSlaSystemTestResources.HTML_LINE_BREAK)
                                .append(IpSlaSystemTestResources.HTML_LINE_BREAK);

                        previewCliText.append("<UL>");

                        Iterator<Throwable> iterator = deviceConfigStatus.getValidationErrors().listIterator();

                        while (iterator.hasNext()) {
                            Throwable t = iterator.next();
                            previewCliText.append("<li>").append(t.getMessage()).append("</li>");
                        }

                        for (ValidationError error : ipSlaConfigure.getValidationErrors()) {
                            Set<ValidationError> validationErrors = new HashSet<ValidationError>();
                            validationErrors.add(error);
                            previewCliText.append("<li>").append(ConfigModelUtils.getValidationErrorsDisplayString(ipSlaConfigure
                                    .getConfigModel(), validationErrors)).append("</li>");
                        }

                        previewCliText.append("</UL>");
                        previewCliText.append("</FONT>");
                    }

                    if (!deviceConfigStatus.getConfigurationErrors().isEmpty()) {
                        previewCliText.append("<FONT STYLE=\"color:red\">");

                        if (deviceConfigStatus.getConfigurationErrors().size() == 1) {
                            previewCliText.append("An error ");
                        } else {
                            previewCliText.append("Errors ");
                        }

                        previewCliText.append("occurred while configuring the device:")
                                .append(IpSlaSystemTestResources.HTML_LINE_BREAK)
                                .append(IpSlaSystemTestResources.HTML_LINE_BREAK);

                        previewCliText.append("<UL>");

                        Iterator<Throwable> iterator = deviceConfigStatus.getConfigurationErrors().listIterator();

                        while (iterator.hasNext()) {
                            Throwable t = iterator.next();
                            String message = getExceptionRootCauseMessage(t);

                            // Replace the group schedule error with a more friendly message
                            // when the group schedule has a single test.
                            if (message.contains("Group schedule string of probe ID's incorrect") &&
                                    deviceConfigStatus instanceof IpSlaDeviceConfigurationStatus &&
                                    ((IpSlaDeviceConfigurationStatus) deviceConfigStatus).getGroupSchedule()
                                    .getIpSlaIds().size() == 1) {
                                message = "Unable to schedule the IP SLA tests on this device. This device might " +
                                        "require more than one IP SLA test in order to use IP SLA group scheduling.";
                            }

                            previewCliText.append("<li>").append(message).append("</li>");
                        }

                        previewCliText.append("</UL>");
                        previewCliText.append("</FONT>");
                    } else if (deviceConfigStatus.getDeviceError() != null) {
                        getDeviceErrorStringFragment(deviceConfigStatus.getDeviceError(), previewCliText);
                    }
                } else {
                    // A failed reload is preferred as the reason. The status's device error is
                    // used only when no reload failure is recorded.
                    Throwable t = (failedReloadsMap != null) ? failedReloadsMap.get(deviceSerial) : null;

                    if (t == null && deviceConfigStatus != null) {
                        t = deviceConfigStatus.getDeviceError();
                    }

                    getDeviceErrorStringFragment(t, previewCliText);
                }

                previewCliText.append("<P></P>");
            }
        }

        previewCliText.append("</BODY></HTML>");

        return previewCliText.toString();
    }

    /**
     * Determines if the specified IP SLA device configuration status contains any errors.
     *
     * @param deviceConfigStatusPair The device configuration status to check.
     * @return {@code true} if the specified configuration status has any errors, otherwise {@code false}.
     */
    public static boolean hasErrors(Pair<IpSlaConfigure, ? extends DeviceConfigurationStatus> deviceConfigStatusPair) {
        ValidationUtils.checkNull(deviceConfigStatusPair);

        IpSlaConfigure ipSlaConfigure = deviceConfigStatusPair.getFirst();
        DeviceConfigurationStatus deviceConfigStatus = deviceConfigStatusPair.getSecond();

        // With a null IpSlaConfigure, only the status's own errors count. The status itself must
        // not be null.
        return (ipSlaConfigure != null && !ipSlaConfigure.getValidationErrors().isEmpty()) ||
                deviceConfigStatus.hasErrors();
    }

    /**
     * Determines if the specified map of IP SLA configure result status contains any validation or configuration errors.
     *
     * @param ipSlaConfigureMap The map of IP SLA configure result statuses to check.
     * @return {@code true} if any of the specified result statuses have errors.
     */
    public static boolean hasErrors(Map<DeviceSerial, ? extends Pair<IpSlaConfigure, ? extends
            DeviceConfigurationStatus>> ipSlaConfigureMap) {
        ValidationUtils.checkNull(ipSlaConfigureMap);

        for (Pair<IpSlaConfigure, ? extends DeviceConfigurationStatus> deviceConfigStatusPair : ipSlaConfigureMap
                .values()) {
            if (hasErrors(deviceConfigStatusPair)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Determines if the specified system test contains any configuration errors.
     *
     * @param systemTest The system test to check.
     * @return {@code true} if any of the system test's device configurations have error.
     */
    public static boolean hasErrors(IpSlaSystemTest systemTest) {
        ValidationUtils.checkNull(systemTest);

        for (IpSlaDeviceConfigurationStatus deviceConfigStatus : systemTest.getConfiguredTests().values()) {
            if (deviceConfigStatus.hasErrors()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets a list of the test Ids of the tests of type {@link IpSla.Type#VIDEO} in the specified tests.
     *
     * @param tests The tests to look for video tests.
     * @return The list of test Ids for the specified tests.
     */
    public static List<String> getVideoTestIds(List<IpSla> tests) {
        ValidationUtils.checkNull(tests);

        List<String> testIds = new ArrayList<>();

        for (IpSla test : tests) {
            if (test.getType() == IpSla.Type.VIDEO) {
                testIds.add(test.getId());
            }
        }

        return testIds;
    }

    /**
     * Tests whether one of the specified tests has a type of {@link IpSla.Type#VIDEO}.
     *
     * @param tests The list of tests to check.
     * @return Whether one of the specified tests has a type of {@link IpSla.Type#VIDEO}.
     */
    public static boolean hasVideoTest(List<IpSla> tests) {
        ValidationUtils.checkNull(tests);

        for (IpSla test : tests) {
            if (test.getType() == IpSla.Type.VIDEO) {
                return true;
            }
        }

        return false;
    }

    /**
     * Gets a set of the {@link DeviceSerial}'s that are in the old IP SLA system test but are not in the new. This is used to identify the
     * devices for which the configuration should be removed.
     *
     * @param oldSystemTest The old IP SLA System Test
     * @param newSystemTest The new IP SLA System Test
     * @return The set of the {@link DeviceSerial}'s that are in the old IP SLA system test but are not in the new.
     */
    public static Set<DeviceSerial> getRemovedDevices(IpSlaSystemTest oldSystemTest, IpSlaSystemTest newSystemTest) {
        ValidationUtils.checkNull(oldSystemTest);
        ValidationUtils.checkNull(newSystemTest);

        // Only configured-test keys are compared. The result is a new set that the caller may
        // change.
        Set<DeviceSerial> deviceSet = new HashSet<>(oldSystemTest.getConfiguredTests().keySet());
        deviceSet.removeAll(newSystemTest.getConfiguredTests().keySet());

        return deviceSet;
    }

    /**
     * Gets a map containing all of the IP SLA test IDs of each configured device.
     *
     * @param systemTest The {@link IpSlaSystemTest} containing the configured tests.
     * @return The map containing all of the IP SLA test IDs of each configured device.
     */
    public static Map<DeviceSerial, Set<String>> getTestIdMap(IpSlaSystemTest systemTest) {
        ValidationUtils.checkNull(systemTest);

        Map<DeviceSerial, Set<String>> testIdMap = new HashMap<>();

        for (IpSlaDeviceConfigurationStatus deviceConfigStatus : systemTest.getConfiguredTests().values()) {
            IpSlaGroupSchedule groupSchedule = deviceConfigStatus.getGroupSchedule();

            if (groupSchedule != null) {
                // Test IDs are accumulated per device, so several statuses for one device merge
                // into one set.
                Set<String> testIdSet = testIdMap.get(deviceConfigStatus.getDeviceSerial());

                if (testIdSet == null) {
                    testIdSet = new HashSet<>();
                    testIdMap.put(deviceConfigStatus.getDeviceSerial(), testIdSet);
                }

                for (IpSla test : groupSchedule.getIpslas()) {
                    testIdSet.add(test.getId());
                }
            }
        }

        return testIdMap;
    }

    /**
     * Sorts a list of {@link IpSla}'s.
     *
     * @param tests The unsorted list of {@link IpSla}'s.
     * @return The sorted list of {@link IpSla}'s.
     */
    public static List<IpSla> sortIpSlaTests(List<IpSla> tests) {
        ValidationUtils.checkNull(tests);

        // The input list is copied, so the caller's order is left unchanged.
        List<IpSla> sortedTests = new ArrayList<>(tests);

        Collections.sort(sortedTests, IP_SLA_ID_COMPARATOR);

        return sortedTests;
    }

    /**
     * Populates a {@link JPanel} with hostname labels and hourglass icons that can be replaced later.
     *
     * @param panel         The panel to be populated
     * @param systemTests   The system tests to be configured
     * @param services      The services for fetching the data
     * @return              A map of the {@link DeviceSerial} to its corresponding label
     */
    public static Map<DeviceSerial, JLabel> populateDeviceStatusIconPanel(JPanel panel, List<IpSlaSystemTest> systemTests, ClientServices services) {
        ValidationUtils.checkNull(panel);
        ValidationUtils.checkNull(systemTests);
        ValidationUtils.checkNull(services);

        Set<DeviceSerial> deviceSet = new HashSet<>();
        // The panel is cleared and re-laid out on every call, so it holds only the labels built
        // here.
        panel.removeAll();
        panel.setLayout(new GridBagLayout());

        // Devices are de-duplicated across all system tests. Devices whose name cannot be resolved
        // get no label.
        for (IpSlaSystemTest systemTest : systemTests) {
            List<DeviceSerial> deviceList = getDeviceOrder(systemTest);
            deviceSet.addAll(deviceList);
        }

        final List<DeviceId> deviceIdList = getDeviceIdList(services, deviceSet);
        ClientPreferences clientPreferences = services.getClientPreferences();
        // The list is sorted by the device-name preference, and the LinkedHashMap below keeps that
        // order.
        Collections.sort(deviceIdList, new DeviceIdComparator(clientPreferences.getUseDeviceNamePreference()));

        final Map<DeviceSerial, JLabel> deviceStatusIconMap = new LinkedHashMap<>();

        if (deviceStatusIconMap != null) {
            int row = 0;

            // Create hourglass labels for each of the devices.
            for (DeviceId deviceId: deviceIdList) {
                // The label always shows the host name, whichever name preference was used for
                // sorting.
                String deviceName = deviceId.getHostName();
                JLabel deviceLabel = new JLabel(deviceName);
                deviceLabel.setHorizontalTextPosition(SwingConstants.TRAILING);
                deviceLabel.setVerticalTextPosition(SwingConstants.CENTER);
                deviceLabel.setIcon(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/hourglass.png"));

                deviceStatusIconMap.put(deviceId.getDeviceSerial(), deviceLabel);

                GridBagConstraints deviceLabelConstraints =
                        new GridBagConstraints(0, row, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 8, 0), 0, 0);
                panel.add(deviceLabel, deviceLabelConstraints);
                ++row;
            }

            // The empty trailing panel takes all spare vertical space, which keeps the labels
            // packed at the top.
            GridBagConstraints emptyPanelConstraints =
                    new GridBagConstraints(0, row, 1, 1, 0.0, 1.0, GridBagConstraints.NORTH,
                            GridBagConstraints.NONE, new Insets(0, 0 , 0, 0), 0, 0);
            panel.add(new JPanel(), emptyPanelConstraints);

        } else {
            throw new IllegalStateException("deviceConfigureStatusMap is null");
        }

        return deviceStatusIconMap;
    }

    /**
     * Turns each bi-directional test in a list of {@link IpSlaSystemTestTestId} objects into two separate one-way tests.
     *
     * @param systemTestIdList  The list of {@link IpSlaSystemTestTestId} objects.
     * @return The list of tests with bi-directional tests split into two tests.
     */
    public static List<IpSlaSystemTestTestId> getSystemTestIdListNoBidirectional(List<IpSlaSystemTestTestId> systemTestIdList) {
        ValidationUtils.checkNull(systemTestIdList);

        List<IpSlaSystemTestTestId> newList = new ArrayList<>();

        for (IpSlaSystemTestTestId systemTestId : systemTestIdList) {
            // Each bidirectional entry becomes source-to-destination followed by
            // destination-to-source. Both halves keep the original group ID, type, instance number
            // and test ID. One-way entries are copied as they are.
            if (systemTestId.getConnection().isBidirectional()) {
                IpSlaSystemTestConnection connection = systemTestId.getConnection();
                IpSlaSystemTestConnection leftToRightConnection = new IpSlaSystemTestConnection(connection.getSource(), connection
                        .getDestination(), false);
                IpSlaSystemTestTestId id1 = new IpSlaSystemTestTestId(leftToRightConnection, systemTestId.getGroupId(),
                        systemTestId.getTestType(), systemTestId.getInstanceNum(), systemTestId.getTestId());
                newList.add(id1);
                IpSlaSystemTestConnection rightToLeftConnection = new IpSlaSystemTestConnection(connection.getDestination(), connection
                        .getSource(), false);
                IpSlaSystemTestTestId id2 = new IpSlaSystemTestTestId(rightToLeftConnection, systemTestId.getGroupId(),
                        systemTestId.getTestType(), systemTestId.getInstanceNum(), systemTestId.getTestId());
                newList.add(id2);
            } else {
                newList.add(systemTestId);
            }
        }

        return newList;
    }

    /**
     * Tests whether or not the specified {@link IpSlaSystemTest} contains the specified {@link DeviceSerial}.
     *
     * @param systemTest    The test configuration
     * @param deviceSerial  The device to search for
     * @return              Whether or not the device appears in the test configuration
     */
    public static boolean containsDevice(IpSlaSystemTest systemTest, DeviceSerial deviceSerial) {
        ValidationUtils.checkNull(systemTest);
        ValidationUtils.checkNull(deviceSerial);

        for (IpSlaSystemTestEndPoint hub : systemTest.getHubEndPoints()) {
            if (hub.getType() == IpSlaSystemTestEndPoint.Type.DEVICE && hub.getDeviceSerial().equals(deviceSerial)) {
                return true;
            }
        }

        // Spokes are checked whatever the topology, unlike getDeviceOrder, which reads spokes only
        // for hub-and-spoke tests.
        for (IpSlaSystemTestEndPoint spoke : systemTest.getSpokeEndPoints()) {
            if (spoke.getType() == IpSlaSystemTestEndPoint.Type.DEVICE && spoke.getDeviceSerial().equals(deviceSerial)) {
                return true;
            }
        }

        return false;
    }

}
