/*
 * Static helpers that work out how a device's NetFlow export should be set up, mostly by reading
 * and rewriting the netflow properties held in a DeviceModel's config properties. The properties
 * object is fetched, changed through its with... methods and written back with
 * setConfigProperties, so callers see the result only on the device model. Two methods block on
 * Swing dialogs: one asks whether to move TNF interfaces to FNF, the other warns about custom
 * exporters that already send to the given server and port. The remaining methods answer questions
 * from a ConfigModel: which interfaces are TNF-enabled, which flow monitors watch an interface,
 * which interface owns an address, and which interfaces are netflow-enabled in the current mode.
 */
package com.melritix.lanet.commons.core.netflow.fnf;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowExporter;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowMonitor;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Interface;
import com.melritix.lanet.commons.core.discovery.model.DeviceModel;
import com.melritix.lanet.commons.core.discovery.model.FlexibleNetflowProperties;
import com.melritix.lanet.commons.core.discovery.model.NetflowProperties;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfConfigType;
import com.melritix.lanet.commons.core.netflow.fnf.templates.FnfTemplate;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexibleNetflowUtils {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Builds one entry per interface named in either collection, holding (ingress, egress) flags;
     * a null collection is treated as empty and duplicate names collapse into one key. Example:
     * ingress [Gi0/0] and egress [Gi0/0, Gi0/1] give Gi0/0 -> (true, true) and Gi0/1 -> (false,
     * true). The result is a new HashMap, so its iteration order is not tied to the input order.
     */
    public static Map<String, Pair<Boolean, Boolean>> mergeInterfaceIngressEgressList(Collection<String> ingressInterfaces,
                                                                                      Collection<String> egressInterfaces) {
        Map<String, Pair<Boolean, Boolean>> map = new HashMap<>();
        Boolean yes = Boolean.TRUE;
        Boolean no = Boolean.FALSE;
        Boolean ingressPresent;

        if (ingressInterfaces != null) {
            for (String anInterface : ingressInterfaces) {
                map.put(anInterface, new ImmutablePair<>(yes, no));
            }
        }

        if (egressInterfaces != null) {
            for (String anInterface : egressInterfaces) {
                // Ingress entries are all written first, so an existing entry keeps its ingress
                // flag.
                ingressPresent = (map.containsKey(anInterface)) ? map.get(anInterface).getFirst() : no;
                map.put(anInterface, new ImmutablePair<>(ingressPresent, yes));
            }
        }
        return map;
    }

    /**
     * True only when the exporter has a destination equal to the client address and a transport
     * whose second element equals the export port. The first transport element must also be
     * present, though it is never compared.
     */
    private static boolean flowExporterPointingToLA(FlowExporter fe, Ipv4Address clientAddress, int netflowExportPort) {
        Ipv4Address exporterDestination = fe.getDestination();
        ImmutablePair<String, Integer> transport = fe.getTransport();

        // A missing destination or an incomplete transport counts as not pointing at the server
        // rather than throwing.
        if (exporterDestination == null) {
            return false;
        }

        if (transport == null || transport.getFirst() == null || transport.getSecond() == null) {
            return false;
        }

        return exporterDestination.equals(clientAddress) && transport.getSecond() == netflowExportPort;
    }

    /**
     * Asks the user whether to switch from traditional to flexible netflow when the device was previously configured
     * for netflow using TNF and FNF is available, and stores the answer in the device's netflow properties.
     */
    public static void handleSuggestTnfToFnfUpgrade(Component parent, DeviceModel deviceModel,
                                                    Ipv4Address serverAddress,
                                                    int netflowExportPort,
                                                    FnfConfigType fnfConfigType) {
        // The upgrade check uses the stored netflow properties, not the live config, to decide
        // whether TNF was set up earlier.
        NetflowProperties netflowProps = deviceModel.getConfigProperties().getNetflowProperties();
        FlexibleNetflowProperties fnfProps = netflowProps.getFlexibleNetflowProperties();

        boolean isTnfConfigured = isTnfConfigured(netflowProps, serverAddress, netflowExportPort);

        boolean isFnfAvailable = fnfProps.isFlexibleNetflowAvailable();
        boolean upgradeFromTnfToFnf = netflowProps.isUpgradeFromTnfToFnf();

        boolean isNbarCapable = fnfProps.isNbarCapable();

        // The question is asked only when TNF was used before, FNF is available, and the upgrade
        // flag is not yet set. Answering Yes sets that flag, so later calls skip the dialog.
        if (isTnfConfigured && isFnfAvailable && !upgradeFromTnfToFnf) {
            List<String> fnfConfiguredInterfaces = new ArrayList<>();
            ConfigModel configModel = deviceModel.getConfigProperties().getConfigModel();
            // Collects interfaces that already carry FNF, either a custom setting or the NORMAL
            // template built from this server and NBAR capability. This list only decides which
            // title, message and icon the dialog shows.
            for (String anInterface : configModel.getInterfaceNames()) {
                if (FnfTemplate.interfaceHasCustomFnfSetting(anInterface, configModel) ||
                        FnfTemplate.interfaceHasFnfTemplateSetting(FnfTemplate.TemplateType.NORMAL, anInterface, configModel, isNbarCapable, serverAddress, fnfConfigType)
                ) {
                    fnfConfiguredInterfaces.add(anInterface);
                }
            }

            String title = "Switch From Traditional to Flexible NetFlow?";
            String msg = "Traditional NetFlow was detected on this router when Flexible NetFlow is available.\n" +
                    "Would you like to switch these interfaces to use Flexible NetFlow?\n" +
                    "(NOTE: - unselected interfaces must be changed manually)";
            int msgType = JOptionPane.QUESTION_MESSAGE;

            if (!fnfConfiguredInterfaces.isEmpty()) {
                Collections.sort(fnfConfiguredInterfaces);

                title = "Warning TNF and FNF Configured";
                msg = "LiveNX has detected that this device has both Traditional and Flexible NetFlow configured.\n" +
                        "Users should be aware that this may cause high CPU utilization on the device.\n" +
                        "Would you like to switch the interfaces using TNF to use LiveNX's FNF configuration?\n" +
                        "(NOTE: - unselected interfaces must be changed manually)";
                msgType = JOptionPane.WARNING_MESSAGE;
            }

            // The modal dialog blocks until answered and returns 0 for Yes, 1 for No, or -1 when
            // the window is closed.
            int tnfToFnfOption = JOptionPane.showOptionDialog(parent, msg, title,
                    JOptionPane.YES_NO_OPTION,
                    msgType,
                    null, null, null);

            // Select "No" or close the dialog
            if (1 == tnfToFnfOption || -1 == tnfToFnfOption) {
                LOGGER.info("User does not want to switch to flexible netflow. Only use traditional netflow.");
                netflowProps = netflowProps.withUseTnfOnly(true);
            }
            // Select "Yes"
            else if (0 == tnfToFnfOption) {
                LOGGER.info("User would like to configure interfaces using traditional netflow with flexible netflow.");
                netflowProps = netflowProps.withUpgradeFromTnfToFnf(true);
            }

            // Runs after any answer. For a value other than 0, 1 or -1 the properties are stored
            // back unchanged.
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withNetflowProperties(netflowProps));
        }
    }

    private static boolean isTnfConfigured(NetflowProperties netflowProps, Ipv4Address serverAddress, int netflowExportPort) {
        // Decides from the previously enabled interface list alone. The server address and port
        // arguments do not affect the result.
        return netflowProps.getPreviouslyNetFlowEnabledInterfaces().size() > 0;
    }

    /**
     * Reports TNF as present when any interface has ingress or egress NetFlow enabled, whatever
     * the export destination. A null server address or model gives false.
     */
    public static boolean isTnfConfiguredNoIpCheck(ConfigModel configModel, Ipv4Address serverAddress, int netflowExportPort) {
        if (serverAddress == null || configModel == null) {
            return false;
        }

        return configModel.getNetFlowIngressEnabledInterfaces().size() > 0 ||
                configModel.getNetFlowEgressEnabledInterfaces().size() > 0;
    }

    /**
     * Matches only when the model's export destinations contain an entry equal to the
     * (serverAddress, netflowExportPort) pair. Interface enablement is not looked at.
     */
    public static boolean isTnfConfiguredWithIpCheck(ConfigModel configModel, Ipv4Address serverAddress, int netflowExportPort) {
        // check just export destination match
        ImmutablePair<Ipv4Address, Integer> pair = new ImmutablePair<>(serverAddress, netflowExportPort);

        return  configModel.getNetFlowExportDestinations().contains(pair);
    }

    /**
     * Per-interface form: the device-wide check must pass first, so a null address or model gives
     * false. Then the interface must be in the ingress or the egress enabled list.
     */
    public static boolean isTnfConfiguredNoIpCheck(String anInterface, ConfigModel configModel, Ipv4Address serverAddress, int netflowExportPort) {
        if (!isTnfConfiguredNoIpCheck(configModel, serverAddress, netflowExportPort)) {
            return false;
        }

        return configModel.getNetFlowIngressEnabledInterfaces().contains(anInterface) || configModel.getNetFlowEgressEnabledInterfaces().contains(anInterface);
    }

    /**
     * If the user has previously configured custom netflow flow exporters that point to LiveNX, the application does
     * not support reconfiguring these flow exporters. notify the user regarding this.
     *
     * @return true if the warning was shown
     */
    public static boolean handleWarningForCustomFlowExporters(Component parent, Ipv4Address serverAddress, int netflowExportPort, FlexibleNetflowProperties fnfProps) {
        boolean warningShown = false;

        // look for custom flow exporters that point to LiveNX
        if (fnfProps.hasCustomFnfSettings()) {
            List<FlowExporter> customFlowExporters = fnfProps.getExistingFlowExporters(FlexibleNetflowProperties.Selection.CUSTOM);

            for (FlowExporter fe : customFlowExporters) {
                if (flowExporterPointingToLA(fe, serverAddress, netflowExportPort)) {
                    String title = "Multiple Exporters Found";
                    String msg = "This router has custom flow exporters pointing to LiveNX.\n" +
                            "This may result in duplicate flows being received.";
                    JOptionPane.showMessageDialog(parent, msg, title, JOptionPane.WARNING_MESSAGE);
                    warningShown = true;
                    break;
                }
            }
        }
        return warningShown;
    }

    /**
     * Returns the name of the first interface whose IP equals the given address. Interfaces
     * without an IP are skipped, and null means no interface owns the address.
     */
    public static String getSourceInterface(Ipv4Address address, ConfigModel configModel) {
        for (Interface anInterface : configModel.getInterfaces()) {
            Ipv4Address ip = anInterface.getIpAddress();

            if ((ip != null) && ip.equals(address)) {
                return anInterface.getName();
            }
        }
        return null; // source interface is not defined.
    }

    /**
     * Chooses a netflow mode without asking the user. With no previously enabled interfaces and
     * FNF available, it seeds FNF settings. Otherwise it marks the device TNF-only.
     */
    public static void autoConfigureNetflowProperties(DeviceModel deviceModel, int netflowExportPort, FnfTemplate.TemplateType templateType) {
        NetflowProperties netflowProps = deviceModel.getConfigProperties().getNetflowProperties();
        FlexibleNetflowProperties fnfProps = netflowProps.getFlexibleNetflowProperties();
        boolean isFnfAvailable = fnfProps.isFlexibleNetflowAvailable();
        boolean tnfAlreadyConfigured = netflowProps.getPreviouslyNetFlowEnabledInterfaces().size() > 0;

        // The lambda form means the host name is fetched only if trace logging is enabled.
        LOGGER.trace("Auto-configuring netflow properties for {}", () -> deviceModel.getDeviceInfoModel().getHostName());

        if (!tnfAlreadyConfigured && isFnfAvailable) {
            // Existing FNF state is left alone: properties are built only when not yet initialized
            // and no custom FNF settings exist. Otherwise nothing is written back in this branch.
            if (!fnfProps.isInitialized() && !fnfProps.hasCustomFnfSettings()) {
                LOGGER.trace("Autonetflow-Configuration: Setting up flexible netflow...");

                // Built from the export port and the device's client IP and NBAR capability, plus
                // the netflow properties as they stand before this change.
                fnfProps = fnfProps.initializeFnfProperties(
                        netflowExportPort,
                        deviceModel.getDeviceInfoModel().getClientIp(),
                        deviceModel.getDeviceInfoModel().isNbarCapable(),
                        null,
                        deviceModel.getConfigProperties().getNetflowProperties());
                netflowProps = netflowProps.withFlexibleNetflowProperties(fnfProps);
                deviceModel.setConfigProperties(deviceModel.getConfigProperties().withNetflowProperties(netflowProps));
            }
        } else {
            // TNF is already configured or FNF is not available: force TNF only
            LOGGER.trace("Autonetflow-Configuration: Using traditional netflow only...");

            netflowProps = netflowProps.withUseTnfOnly(true);
            deviceModel.setConfigProperties(deviceModel.getConfigProperties().withNetflowProperties(netflowProps));
        }
    }

    /**
     * Lists every flow monitor that watches the interface in either direction, in the model's
     * order. A monitor on both ingress and egress is added once because of the contains checks.
     * Null input gives an empty, modifiable list.
     */
    public static List<FlowMonitor> getInterfacesFlowMonitors(String anInterface, ConfigModel model) {
        List<FlowMonitor> interfacesFlowMonitors = new ArrayList<>();
        if (anInterface == null || model == null) {
            return interfacesFlowMonitors;
        }

        for (FlowMonitor flowMonitor : model.getFlowMonitors()) {
            if (flowMonitor.isEgressMonitoredInterface(anInterface)) {
                if (!interfacesFlowMonitors.contains(flowMonitor))
                    interfacesFlowMonitors.add(flowMonitor);
            }
            if (flowMonitor.isIngressMonitoredInterface(anInterface)) {
                if (!interfacesFlowMonitors.contains(flowMonitor))
                    interfacesFlowMonitors.add(flowMonitor);
            }
        }
        return interfacesFlowMonitors;
    }

    /**
     * Returns an empty string when the list is empty. Otherwise it names the export command with
     * the given port and adds one "\n - address (port)" line per existing destination, e.g. 2055
     * with one destination adds one " - ... (2055)" line. The message text speaks of two
     * destinations, but the method does not check the count. wrapLine only inserts a break after
     * "configured ".
     */
    public static String getTnfExportDestinationsExceededMsg(int netflowPort, List<ImmutablePair<Ipv4Address, Integer>> existingDestinations, boolean wrapLine) {
        if (existingDestinations.size() > 0) {
            StringBuilder logMessage = new StringBuilder();
            logMessage.append("The \"ip flow-export destination <IP Address> ")
                    .append(netflowPort)
                    .append("\" command will not be configured ");
            if (wrapLine) logMessage.append('\n');
            logMessage.append("on this device since the maximum of two export (2) destinations already exist:\n");

            for (Pair<Ipv4Address, Integer> existing : existingDestinations) {
                logMessage.append("\n - ").append(existing.getFirst().format() + " (" + existing.getSecond() + ")");
            }

            logMessage.append("\n\nYou may configure the \"ip flow ingress/egress\" commands, but ")
                    .append("until the export command issue\nis resolved manually, no data will be received. ")
                    .append("\nPlease refer to the documentation on how to deploy NetFlow collectors for more information.");

            return logMessage.toString();
        }
        return "";
    }

    /**
     * In FNF mode, meaning FNF is available and the device is not marked TNF-only, this returns
     * the FNF monitored interfaces. In every other case it returns the TNF enabled interface list
     * from the netflow properties.
     */
    public static List<String> determineNetflowEnabledInterfaces(DeviceModel deviceModel) {
        NetflowProperties netflowProps = deviceModel.getConfigProperties().getNetflowProperties();
        FlexibleNetflowProperties fnfProps = netflowProps.getFlexibleNetflowProperties();

        boolean useTnfOnly = netflowProps.useTnfOnly();
        boolean isFnfAvailable = fnfProps.isFlexibleNetflowAvailable();

        if (isFnfAvailable && !useTnfOnly) {
            return fnfProps.getMonitoredInterfaces();
        } else {
            return netflowProps.getNetFlowEnabledInterfaces();
        }
    }
}
