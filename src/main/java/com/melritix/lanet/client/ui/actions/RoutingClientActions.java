/*
 * Drives the Swing flows that apply a route map to, or remove one from, interfaces of a single
 * device. Each handler runs the capability checks and loads the device configuration through the
 * config-model cache behind a progress window. It then wraps the configuration in a ConfigChanger
 * that the route-map dialog edits. The edits are sent to the device config manager, again behind a
 * progress window, only when the changer is no longer clean afterwards. Failures are logged and
 * shown in message dialogs, except ConnectionUnavailableException, which ends the flow without any
 * message.
 */
package com.melritix.lanet.client.ui.actions;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.ex.ExceptionToUserMessageConverter;
import com.melritix.lanet.client.ui.routing.pbr.config.ApplyRouteMapDlg;
import com.melritix.lanet.client.ui.routing.pbr.config.ApplyRouteMapToInterfaceDlg;
import com.melritix.lanet.client.ui.routing.pbr.config.UnapplyRouteMapDlg;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheUtils;

import java.awt.Window;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Declares no instance state of its own; it works through sdfConfigManager and services inherited
 * from AbstractClientActions, plus the shared static logger.
 */
public class RoutingClientActions extends AbstractClientActions {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Prompt the user for a route-map and interfaces to which the route-map should be applied; then apply it.
     *
     * @param parent
     * @param deviceSerial
     */
    public void handleApplyRouteMap(final Window parent, final DeviceSerial deviceSerial) {
        // Passing null as the interface selects the dialog that lets the user pick among all
        // managed interfaces instead of a single fixed one.
        this.handleApplyRouteMap(parent, deviceSerial, null);
    }

    /**
     * Prompt the user for a route-map to apply and an interface; then apply it.
     *
     * @param parent
     * @param deviceSerial
     * @param interfaceName
     */
    public void handleApplyRouteMap(final Window parent, final DeviceSerial deviceSerial, final String interfaceName) {
        // A null serial ends the flow silently, before any capability check or prompt.
        if (deviceSerial == null) {
            return;
        }

        // The flow stops when the device-config check fails, or when the advanced-configure
        // capability check returns an empty result.
        if (!requireDeviceConfigCapability(parent, deviceSerial, false)) {
            return;
        }
        if (requireCapabilityAccess(parent, true, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED).isEmpty()) {
            return;
        }

        // The settings supply the selected interface names that limit the choices offered below;
        // with no settings for this serial, nothing at all happens.
        final DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(deviceSerial);
        if (deviceSettings != null) {
            try {
                // fetch the configuration from our 'recent configs' cache
                final ConfigModel recentConfigModel =
                        UiUtils.runWithProgressWindow(
                                ConfigModelCacheUtils.makeCallableConfigModelLoader(services.getConfigModelCache(), deviceSerial, false),
                                parent,
                                "Loading device configuration..."
                        );
                // The dialogs edit through this changer; its clean model and its edited model are
                // the pair handed to updateConfig on save.
                final ConfigChanger configChanger = ConfigUtils.makeConfigChanger(recentConfigModel);
                // determine if we can apply route maps <==> that there are available route maps
                if (!recentConfigModel.getRouteMapNames().isEmpty()) {
                    // only allow selection of interfaces that we're managing!
                    final List<String> interfaceNames =
                            recentConfigModel.getInterfaceNames(deviceSettings.getSelectedInterfaceNames());

                    // prompt the user to apply a route-map to an interface
                    if (interfaceName == null) {
                        // With no interface given, the dialog gets null as the preselected route
                        // map and the managed interface list to choose from.
                        ApplyRouteMapDlg.showDialog(parent,
                                "Apply Route Map to Interfaces", configChanger,
                                null, interfaceNames
                        );
                    } else if (!"local".equalsIgnoreCase(interfaceName) && !interfaceNames.contains(interfaceName)) {
                        // Reached when a named interface is neither "local" in any casing nor
                        // among the managed interfaces; for example, "eth9" missing from the list
                        // stops here with nothing changed.
                        final String title = "Apply Route Map to Interfaces";
                        final String message = "The specified interface does not exist on the device or is not being managed.";
                        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);

                        return;
                    } else {
                        // Either "local" or a managed interface reaches this dialog, which targets
                        // just that one interface.
                        ApplyRouteMapToInterfaceDlg.showDialog(parent,
                                "Apply Route Map to Interfaces", configChanger,
                                null, interfaceName
                        );
                    }

                    // attempt to save applied route-map changes to the device
                    if (!configChanger.isClean()) {
                        // The callable returns null on success, and on failure a pair of a freshly
                        // reloaded config model and the exception. A non-null result therefore
                        // means the save failed.
                        ImmutablePair<ConfigModel, Exception> errorData = UiUtils.runWithProgressWindow(
                                new Callable<ImmutablePair<ConfigModel, Exception>>() {
                                    public ImmutablePair<ConfigModel, Exception> call() throws Exception {
                                        try {
                                            services.getDeviceConfigManager().updateConfig(
                                                    "Apply Route Map",
                                                    parent,
                                                    deviceSerial,
                                                    configChanger.getCleanConfigModel(),
                                                    configChanger.getConfigModel(),
                                                    false,
                                                    false,
                                                    false
                                            );
                                            // error free? return null
                                            return null;
                                        } catch (Exception ex) {
                                            // The stack trace is kept in the log, since only the
                                            // exception message reaches the user below.
                                            LOGGER.error("failed to save config to router", ex);
                                            // return the device's config model and the exception
                                            ConfigModel configModel = ConfigModelCacheUtils.loadConfigModel(services.getConfigModelCache(), deviceSerial, false);
                                            return ImmutablePair.makePair(configModel, ex);
                                        }
                                    }
                                },
                                parent,
                                "Saving to device..."
                        );
                        // Of the pair, only the exception's message is shown to the user.
                        if (errorData != null) {
                            final String title = "Save to Device";
                            final String message = String.format("Could not save changes to the device.\n%s", errorData.getSecond().getMessage());
                            JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);

                            return;
                        }
                    }
                } else {
                    // No route maps in the loaded configuration means nothing can be applied, so
                    // the user is pointed to route-map creation instead of being shown a dialog.
                    JOptionPane.showMessageDialog(
                            parent,
                            "There are no route maps available.  Please use \"Manage Policy Based Routing\" to create a new route map."
                    );
                }
            } catch (ConnectionUnavailableException ex) {
                // A lost connection ends the flow without a dialog or a log entry.
                return;
            } catch (Exception ex) {
                // Other failures, such as from loading the configuration or from a dialog, are
                // logged and shown with their message.
                LOGGER.error("error while applying route map", ex);
                final String title = "Apply Route Map to Interface";
                final String message = "Could not apply the route map to the interface.\n" + ex.getMessage();
                JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Unapply a route-map from an interface applied to the specified device(s).
     *
     * @param parent
     * @param deviceSerial
     */
    public void handleUnapplyRouteMap(final Window parent, final DeviceSerial deviceSerial) {
        // A null interface makes the removal dialog open with an empty route-map name, so the user
        // chooses what to remove.
        this.handleUnapplyRouteMap(parent, deviceSerial, null);
    }

    /**
     * Unapply a route-map from an interface applied to the specified device(s).
     *
     * @param parent
     * @param deviceSerial
     * @param interfaceName
     */
    public void handleUnapplyRouteMap(final Window parent, final DeviceSerial deviceSerial, String interfaceName) {
        // The guards run in the same order as in the apply flow: null serial, device-config
        // capability, then advanced-configure capability.
        if (deviceSerial == null) {
            return;
        }

        if (!requireDeviceConfigCapability(parent, deviceSerial, false)) {
            return;
        }
        if (requireCapabilityAccess(parent, true, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED).isEmpty()) {
            return;
        }

        // DeviceInfo is needed here: its serial is used for the save and reload, and its name and
        // address for the error text.
        final DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
        if (deviceInfo != null) {
            // Normalises any casing of "local", for example "LOCAL", to "local" before it is used
            // in the checks and the route-map lookup below.
            if ("local".equalsIgnoreCase(interfaceName)) {
                interfaceName = "local";
            }

            try {
                // fetch the configuration from our 'recent configs' cache
                final ConfigModel recentConfigModel =
                        UiUtils.runWithProgressWindow(
                                ConfigModelCacheUtils.makeCallableConfigModelLoader(services.getConfigModelCache(), deviceSerial, false),
                                parent,
                                "Loading device configuration..."
                        );
                final ConfigChanger configChanger = ConfigUtils.makeConfigChanger(recentConfigModel);

                // A null name and an empty name both open the unrestricted removal dialog.
                if (interfaceName == null || interfaceName.isEmpty()) {
                    // prompt the user
                    UnapplyRouteMapDlg.showDialog(parent,
                            "Remove Route Map from Interface", configChanger, ""
                    );
                } else {
                    // The interface must be "local" or exist in the loaded configuration;
                    // otherwise the same no-route-map message is shown and nothing is saved.
                    if ("local".equalsIgnoreCase(interfaceName) || recentConfigModel.hasInterface(interfaceName)) {
                        final String routeMapName = recentConfigModel.getRouteMapNameForInterface(interfaceName);
                        // A null name means no route map is applied to that interface, so there is
                        // nothing to remove.
                        if (routeMapName != null) {
                            // prompt the user
                            UnapplyRouteMapDlg.showDialog(parent,
                                    "Remove Route Map from Interface", configChanger,
                                    recentConfigModel.getRouteMapNameForInterface(interfaceName)
                            );
                        } else {
                            JOptionPane.showMessageDialog(parent, "There is no route map applied.");
                            return;
                        }
                    } else {
                        JOptionPane.showMessageDialog(parent, "There is no route map applied.");
                        return;
                    }
                }

                // attempt to save applied route-map changes to the device
                if (!configChanger.isClean()) {
                    // Same save contract as the apply flow: null on success, and a pair of the
                    // reloaded model and the exception on failure.
                    ImmutablePair<ConfigModel, Exception> errorData = UiUtils.runWithProgressWindow(
                            new Callable<ImmutablePair<ConfigModel, Exception>>() {
                                public ImmutablePair<ConfigModel, Exception> call() throws Exception {
                                    try {
                                        services.getDeviceConfigManager().updateConfig(
                                                "Remove Route Map",
                                                parent,
                                                deviceInfo.getSerial(),
                                                configChanger.getCleanConfigModel(),
                                                configChanger.getConfigModel(),
                                                false,
                                                false,
                                                false
                                        );
                                        // error free? return null
                                        return null;
                                    } catch (Exception ex) {
                                        LOGGER.error("failed to save config to router", ex);
                                        // return the device's config model and the exception
                                        ConfigModel configModel = ConfigModelCacheUtils.loadConfigModel(services.getConfigModelCache(), deviceInfo.getSerial(), false);
                                        return ImmutablePair.makePair(configModel, ex);
                                    }
                                }
                            },
                            parent,
                            "Saving to device..."
                    );
                    // A failed save shows the exception message and ends the flow here.
                    if (errorData != null) {
                        final String title = "Save to Device";
                        final String message = String.format("Could not save changes to the device.\n%s", errorData.getSecond().getMessage());
                        JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);

                        return;
                    }
                }
            } catch (ConnectionUnavailableException ex) {
                return;
            } catch (Exception ex) {
                // Exceptions from updateConfig are caught inside the callable, so this branch
                // handles failures raised outside the save call, such as loading. They are
                // reported as a load error naming the device.
                final String errorMessage = String.format(
                        "Could not load the configuration from device %s.",
                        deviceInfo.getSystemNameAndAddress()
                );
                LOGGER.error(errorMessage, ex);
                // The converter turns the exception into user-facing cause text, which is shown on
                // the line under the device line.
                final String causeMessage = ExceptionToUserMessageConverter.forLoadConfigModel(ex);
                final String title = "Error Loading Device Configuration";
                JOptionPane.showMessageDialog(
                        parent,
                        String.format("%s\n%s", errorMessage, causeMessage),
                        title,
                        JOptionPane.ERROR_MESSAGE
                );
            }
        }
    }
}
