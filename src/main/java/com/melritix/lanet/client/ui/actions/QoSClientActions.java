/*
 * Swing action handlers for QoS work on a managed device: opening the QoS settings dialog, opening
 * historical QoS reports, applying or removing policies on interfaces, saving and loading
 * configuration snapshots, building a policy from templates, and reverting to the autosaved
 * configuration. Most handlers follow the same sequence: check a licence feature, check device
 * configuration capability, acquire capability access, look up the device's info or settings
 * through sdfConfigManager, and load the ConfigModel under a progress window. A dialog then edits
 * a ConfigChanger, and if the changer is no longer clean its clean and edited models are pushed
 * with updateConfig. The services, sdfConfigManager, preferences and currentUserManager fields
 * come from the superclass, and acquired access is released in finally blocks.
 */
package com.melritix.lanet.client.ui.actions;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.AbandoningCancellable;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.ex.ExceptionToUserMessageConverter;
import com.melritix.lanet.client.ui.configure.ConfigureDialog;
import com.melritix.lanet.client.ui.configure.tasks.ApplyPolicyDlg;
import com.melritix.lanet.client.ui.configure.tasks.UnapplyPolicyDlg;
import com.melritix.lanet.client.ui.configure.tasks.UnapplyPolicyDlg2;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.qos.reporting.QosReportUtils;
import com.melritix.lanet.client.ui.wizard.policy.template.TemplateWizardDialog;
import com.melritix.lanet.client.util.AsyncCallbacks;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2;
import com.melritix.lanet.commons.core.device.HistoricalDeviceInfo2SystemNameComparator;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.StaleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChanger;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.ConfigModelPersistence;
import com.melritix.lanet.commons.core.deviceconfig.model.persistence.UnsupportedVersionException;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.qos.report.ComparisonReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportParams;
import com.melritix.lanet.commons.core.qos.report.QosReportType;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheUtils;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.ui.dialogs.SDFConfirmDialog;

import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds no state of its own beyond the logger; every handler works through the inherited service
 * and manager fields, so instances can be reused across calls.
 */
public class QoSClientActions extends AbstractClientActions {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Passes null for both policy and class, which makes the longer overload open the configure
     * dialog without preselecting a policy or class.
     */
    public void handleEditQosSettings(final Window parent, final DeviceSerial serial) {
        handleEditQosSettings(parent, serial, null, null);
    }

    /**
     * A null serial means "no device chosen". The handler then falls back to the first device in
     * HistoricalDeviceInfo2SystemNameComparator order across all historical devices. If no devices
     * are known, it shows an information message and opens nothing. The parent window is used only
     * for that message.
     */
    public void handleQosHistoricalView(final Window parent, DeviceSerial serial, final String interfaceName, final InterfaceDirection direction, final Date startDate, final Date endDate) {
        if (serial == null) {
            final Map<DeviceSerial, HistoricalDeviceInfo2> globalDeviceInfoMap = services.getHistoricalDeviceInfoService().getAllHistoricalDevicesInfoMap();
            if (globalDeviceInfoMap.isEmpty()) {
                JOptionPane.showMessageDialog(parent, "No devices have been added to the application.", "Unable to launch QoS Reports", JOptionPane.INFORMATION_MESSAGE);
                return;
            } else {
                // The map's values are copied into a list because only a list can be sorted; the
                // map itself is left untouched.
                final List<HistoricalDeviceInfo2> deviceInfos = new ArrayList<>(globalDeviceInfoMap.values());
                Collections.sort(deviceInfos, new HistoricalDeviceInfo2SystemNameComparator());
                // The first element after sorting supplies the serial. For example, with two
                // devices whose comparator order puts "core-a" before "edge-b", the report opens
                // for core-a.
                serial = deviceInfos.get(0).getDeviceSerial();
            }
        }

        // The report parameters carry the caller's interface, direction and dates, and the range
        // is marked CUSTOM to go with the explicit start and end dates.
        final QosReportParams qosReportParams = new QosReportParams(serial);
        qosReportParams.setStartDate(startDate);
        qosReportParams.setEndDate(endDate);
        qosReportParams.setDeviceInterface(interfaceName);
        qosReportParams.setReportRange(ReportRange.CUSTOM);
        qosReportParams.setDirection(direction);

        // The comparison parameters get only the serial; nothing else is set on them here.
        final ComparisonReportParams comparisonParams = new ComparisonReportParams(serial);

        // The drill-down opens on the report whose display name is that of QosReportType.CLASS,
        // using the same serial and dates as the parameters above.
        QosReportUtils.drillDownToReport(services, serial, startDate, endDate, qosReportParams, comparisonParams, QosReportType.CLASS.getDisplayName());
    }

    /**
     * A null serial makes this a no-op. Unlike the policy handlers, this one is gated on the QoS
     * monitoring licence feature, not QoS configuration. The device info and settings must both be
     * present; otherwise the acquired access is released straight away and no dialog opens.
     */
    public void handleEditQosSettings(final Window parent, final DeviceSerial serial, final String policyName, final String className) {
        if (serial != null) {
            if (!services.getClientLicensePropertiesService().getLicenseFeatures().isQosMonitoringEnabled()) {
                return;
            }

            // false asks requireDeviceConfigCapability for a full rather than partial
            // configuration check; the template handler passes true instead.
            final boolean partialConfig = false;
            if (!requireDeviceConfigCapability(parent, serial, partialConfig)) {
                return;
            }

            Capability requiredCapability = Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED;
            // The first element of the pair says whether to go on at all. The second holds the
            // capabilities actually acquired, so the first can be true while the set lacks the
            // required capability. That is why containment is tested separately below.
            ImmutablePair<Boolean, Set<Capability>> pair = requireCapabilityAccessWithContinuationPrompt(parent, requiredCapability);
            if (!pair.getFirst()) {
                return;
            }

            final Set<Capability> access = pair.getSecond();
            // This flag reaches the dialog, so the dialog knows whether advanced configure access
            // was actually obtained.
            final boolean haveCapabilityAccess = access.contains(requiredCapability);

            final DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(serial);
            final DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(serial);
            if (deviceInfo != null && deviceSettings != null) {
                try {
                    final String deviceName = deviceInfo.getSystemNameAndAddress();
                    // The overload is chosen by which names are present. Policy plus class
                    // preselects both, policy alone preselects only the policy, and a class name
                    // given without a policy name is ignored by falling through to the plain
                    // overload.
                    if (policyName != null) {
                        if (className != null) {
                            ConfigureDialog.showConfigureDialog(parent, "Manage QoS Settings - " + deviceName, deviceInfo, deviceSettings.getSelectedInterfaceNames(), policyName, className, services, haveCapabilityAccess);
                        } else {
                            ConfigureDialog.showConfigureDialog(parent, "Manage QoS Settings - " + deviceName, deviceInfo, deviceSettings.getSelectedInterfaceNames(), policyName, services, haveCapabilityAccess);
                        }
                    } else {
                        ConfigureDialog.showConfigureDialog(parent, "Manage QoS Settings - " + deviceName, deviceInfo, deviceSettings.getSelectedInterfaceNames(), services, haveCapabilityAccess);
                    }
                } catch (Exception exception) {
                    // A cancelled load is not an error. It is logged at info level and the method
                    // returns without a dialog, while finally still releases access.
                    if (exception instanceof CancellationException) {
                        LOGGER.info("Cancelled loading configuration from device " + deviceInfo.getSystemNameAndAddress());
                        return;
                    }

                    final String errorMessage = String.format("Could not load the configuration from device %s.", deviceInfo.getSystemNameAndAddress());
                    LOGGER.error(errorMessage, exception);

                    // The converter turns the exception into a user-facing cause line, which is
                    // appended under the generic load-failure sentence in the error dialog.
                    String causeMessage = ExceptionToUserMessageConverter.forShowConfigureDialog(exception);

                    String title = "Error Loading Device Configuration";
                    JOptionPane.showMessageDialog(null, String.format("%s\n%s", errorMessage, causeMessage), title, JOptionPane.ERROR_MESSAGE);

                    return;
                } finally {
                    // Release runs on a separate thread through ThreadManagement, so the calling
                    // thread does not wait on the capability service. Because it sits in finally,
                    // it also runs after the early returns in the catch block. An empty access set
                    // means nothing was acquired, so nothing is released.
                    if (access.size() > 0) {
                        ThreadManagement.performInThread(new Runnable() {
                            @Override
                            public void run() {
                                services.getCapabilityAccessService().releaseAccess(access);
                            }
                        }, "Releasing capability access...");
                    }
                }
            } else {
                // With no device info or settings the try block never runs, so its finally cannot
                // release the access; the helper does it here instead.
                releaseCapabilityAccess(access);
            }
        }
    }

    /**
     * An empty interface name means no specific interface, so the full overload offers every
     * managed interface in the apply dialog.
     */
    public void handleApplyPolicy(final Window parent, final DeviceSerial serial) {
        handleApplyPolicy(parent, serial, "");
    }

    /**
     * Same arguments in swapped order select the other apply variant, which checks device
     * capability before the licence and passes false as the last updateConfig flag.
     */
    public void handleApplyPolicy(final DeviceSerial serial, final Window parent) {
        handleApplyPolicy(serial, "", parent);
    }

    /**
     * The QoS configuration licence is checked before device configuration capability here. The
     * model is loaded under a cancellable progress window; a cancel surfaces as
     * CancellationException and is caught silently below.
     */
    public void handleApplyPolicy(final Window parent, final DeviceSerial serial, final String interfaceName) {
        if (serial != null) {
            if (!services.getClientLicensePropertiesService().getLicenseFeatures().isQosConfigurationEnabled()) {
                return;
            }

            if (!requireDeviceConfigCapability(parent, serial, false)) {
                return;
            }

            ImmutablePair<Boolean, Set<Capability>> reqCapPair = requireCapabilityAccessWithContinuationPrompt(parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED);
            if (!reqCapPair.getFirst()) {
                return;
            }

            final Set<Capability> access = reqCapPair.getSecond();
            final boolean haveCapabilityAccess = access.contains(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED);

            final DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(serial);
            if (deviceSettings != null) {
                try {
                    ConfigModel model = UiUtils.runWithProgressWindow(
                            new AbandoningCancellable<>(ConfigModelCacheUtils.makeCallableConfigModelLoader(services.getConfigModelCache(), serial, false)),
                            parent, "Loading device configuration...");

                    // The changer starts clean over the loaded model; the apply dialog records
                    // edits in it, and isClean later tells whether anything changed.
                    final ConfigChanger changer = ConfigUtils.makeConfigChanger(model);

                    final List<String> interfaces;
                    // Without any policies on the device there is nothing to apply, so the user is
                    // pointed at Manage QoS Settings and no dialog opens.
                    if (!model.getPolicies().isEmpty()) {
                        // The device's interface names are restricted by the settings' selected
                        // interface names. These form the managed set offered to the dialog and
                        // used to validate a caller-supplied interface.
                        interfaces = model.getInterfaceNames(deviceSettings.getSelectedInterfaceNames());
                        if (interfaceName != null && !interfaceName.isEmpty()) {
                            // For example, with managed interfaces [Gi0/0, Gi0/1] a request for
                            // Gi0/2 shows the "does not exist or is not being managed" message and
                            // returns. The finally block still releases access.
                            if (!interfaces.contains(interfaceName)) {
                                final String title = "Apply Policy to Interfaces";
                                final String message = "The specified interface does not exist on the device or is not being managed.";
                                JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
                                return;
                            }

                            // A valid specific interface narrows the dialog to a single-element
                            // list holding just that interface.
                            ApplyPolicyDlg.showDialog(preferences, parent, "Apply Policy to Interfaces", changer, null, Collections.singletonList(interfaceName));
                        } else {
                            ApplyPolicyDlg.showDialog(preferences, parent, "Apply Policy to Interfaces", changer, null, interfaces);
                        }

                        // Only a dirty changer triggers a device write, so closing the dialog
                        // without edits never touches the device.
                        if (!changer.isClean()) {
                            // Attempt to save updated config to router.
                            ImmutablePair<ConfigModel, Exception> failedPair =
                                    UiUtils.runWithProgressWindow(
                                            new Callable<ImmutablePair<ConfigModel, Exception>>() {
                                                @Override
                                                public ImmutablePair<ConfigModel, Exception> call() throws Exception {
                                                    // Exceptions are caught inside the callable so a
                                                    // save failure comes back as a value, and the user
                                                    // gets the Save to Device message rather than the
                                                    // generic apply error. On failure the device model
                                                    // is reloaded from the cache and returned with the
                                                    // exception. Only the exception's message is used
                                                    // below.
                                                    try {
                                                        // The clean model is the state loaded before editing
                                                        // and the changer's model is the edited one. This
                                                        // variant passes true as the last flag, where the
                                                        // swapped-argument variant passes false.
                                                        services.getDeviceConfigManager().updateConfig("Apply QoS Policy to Interface",
                                                                parent,
                                                                serial,
                                                                changer.getCleanConfigModel(),
                                                                changer.getConfigModel(),
                                                                false,
                                                                false,
                                                                true);
                                                        // A null result signals success; any non-null pair
                                                        // is treated as a failure below.
                                                        return null;
                                                    } catch (Exception e) {
                                                        LOGGER.error("failed to save config to router", e);
                                                        ConfigModel routerModel = ConfigModelCacheUtils.loadConfigModel(services.getConfigModelCache(), serial, false);
                                                        return ImmutablePair.makePair(routerModel, e);
                                                    }
                                                }
                                            },
                                            parent, "Saving to device...");

                            if (failedPair != null) {
                                final String title = "Save to Device";
                                final String message = "Could not save changes to the device.\n" + failedPair.getSecond().getMessage();
                                JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
                                return;
                            }
                        }
                    } else {
                        JOptionPane.showMessageDialog(parent, "There are no policies available.  Please use \"Manage QoS Settings\" to create a new policy.");
                    }
                } catch (ConnectionUnavailableException e1) {
                    /* connection problems are not reported here */
                } catch (CancellationException e1) {
                    /* user intentionally cancelled the action */
                } catch (Exception e1) {
                    LOGGER.error("error while applying policy", e1);
                    String causeMessage = ExceptionToUserMessageConverter.forShowConfigureDialog(e1);
                    String message = "Could not apply the policy to the interface.\n" + causeMessage;

                    JOptionPane.showMessageDialog(parent, message, "Apply Policy to Interface", JOptionPane.ERROR_MESSAGE);
                } finally {
                    if (access.size() > 0) {
                        ThreadManagement.performInThread(new Runnable() {
                            @Override
                            public void run() {
                                services.getCapabilityAccessService().releaseAccess(access);
                            }
                        }, "Releasing capability access...");
                    }
                }
            } else {
                releaseCapabilityAccess(access);
            }
        }
    }

    /**
     * Differs from the other apply variant in three ways: device capability is checked before the
     * licence, updateConfig's last flag is false, and unexpected errors use the load-model wording
     * of the converter. The rest of the flow is the same, including releasing access in finally.
     */
    public void handleApplyPolicy(final DeviceSerial serial, final String interfaceName, final Window parent) {
        boolean hasAdvCapability = services.getCurrentUserManager().hasCapabilities(
                Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED);

        if (serial != null) {
            if (!requireDeviceConfigCapability(parent, serial, false)) {
                return;
            }

            if (!services.getClientLicensePropertiesService().getLicenseFeatures().isQosConfigurationEnabled()) {
                return;
            }

            ImmutablePair<Boolean, Set<Capability>> reqCapPair = requireCapabilityAccessWithContinuationPrompt(parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED);
            if (!reqCapPair.getFirst()) {
                return;
            }

            final Set<Capability> access = reqCapPair.getSecond();
            final boolean haveCapabilityAccess = access.contains(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED);

            final DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(serial);
            if (deviceSettings != null) {
                try {
                    ConfigModel model = UiUtils.runWithProgressWindow(
                            new AbandoningCancellable<>(ConfigModelCacheUtils.makeCallableConfigModelLoader(services.getConfigModelCache(), serial, false)),
                            parent, "Loading device configuration...");

                    final ConfigChanger changer = ConfigUtils.makeConfigChanger(model);

                    final List<String> interfaces;
                    // As in the other variant, an empty policy list short-circuits to the Manage
                    // QoS Settings hint.
                    if (!model.getPolicies().isEmpty()) {
                        interfaces = model.getInterfaceNames(deviceSettings.getSelectedInterfaceNames());
                        // A non-empty interface name must be among the managed interfaces; a null
                        // or empty one offers all of them.
                        if (interfaceName != null && !interfaceName.isEmpty()) {
                            if (!interfaces.contains(interfaceName)) {
                                final String title = "Apply Policy to Interfaces";
                                final String message = "The specified interface does not exist on the device or is not being managed.";
                                JOptionPane.showMessageDialog(parent, message, title, JOptionPane.INFORMATION_MESSAGE);
                                return;
                            }

                            ApplyPolicyDlg.showDialog(preferences, parent, "Apply Policy to Interfaces", changer, null, Collections.singletonList(interfaceName));
                        } else {
                            ApplyPolicyDlg.showDialog(preferences, parent, "Apply Policy to Interfaces", changer, null, interfaces);
                        }

                        // The device is written only when the dialog left the changer dirty.
                        if (!changer.isClean()) {
                            // Attempt to save updated config to router.

                            ImmutablePair<ConfigModel, Exception> failedPair =
                                    UiUtils.runWithProgressWindow(
                                            new Callable<ImmutablePair<ConfigModel, Exception>>() {
                                                @Override
                                                public ImmutablePair<ConfigModel, Exception> call() throws Exception {
                                                    // Save failures are returned as a pair rather than
                                                    // thrown, so they produce the Save to Device message
                                                    // instead of the generic error.
                                                    try {
                                                        // Same call as the other variant except that the
                                                        // final flag is false.
                                                        services.getDeviceConfigManager().updateConfig("Apply QoS Policy to Interface",
                                                                parent,
                                                                serial,
                                                                changer.getCleanConfigModel(),
                                                                changer.getConfigModel(),
                                                                false,
                                                                false,
                                                                false);
                                                        return null;
                                                    } catch (Exception e) {
                                                        LOGGER.error("failed to save config to router", e);
                                                        ConfigModel routerModel = ConfigModelCacheUtils.loadConfigModel(services.getConfigModelCache(), serial, false);
                                                        return ImmutablePair.makePair(routerModel, e);
                                                    }
                                                }
                                            },
                                            parent, "Saving to device...");

                            // Unlike the other variant there is no return after the message, but
                            // the method ends at this point either way.
                            if (failedPair != null) {
                                final String title = "Save to Device";
                                final String message = "Could not save changes to the device.\n" + failedPair.getSecond().getMessage();
                                JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
                            }
                        }
                    } else {
                        JOptionPane.showMessageDialog(parent, "There are no policies available.  Please use \"Manage QoS Settings\" to create a new policy.");
                    }
                } catch (ConnectionUnavailableException e1) {
                    /* connection problems are not reported here */
                } catch (CancellationException e1) {
                    /* intentionally cancelled */
                } catch (Exception e1) {
                    LOGGER.error("error while applying policy", e1);
                    // The load-model wording is used for the cause line here, where the other
                    // apply variant uses the configure-dialog wording.
                    String causeMessage = ExceptionToUserMessageConverter.forLoadConfigModel(e1);
                    String message = "Could not apply the policy to the interface.\n" + causeMessage;

                    JOptionPane.showMessageDialog(parent, message, "Apply Policy to Interface", JOptionPane.ERROR_MESSAGE);
                } finally {
                    // Released on a separate thread from finally, so access also goes back after
                    // the early return for an unknown interface.
                    if (access.size() > 0) {
                        ThreadManagement.performInThread(new Runnable() {
                            @Override
                            public void run() {
                                services.getCapabilityAccessService().releaseAccess(access);
                            }
                        }, "Releasing capability access...");
                    }
                }
            } else {
                releaseCapabilityAccess(access);
            }
        }
    }

    public void handleRemovePolicy(final Window parent, final DeviceSerial serial) {
        // An empty interface name makes the full overload show the general remove dialog rather
        // than the per-interface one.
        handleRemovePolicy(parent, serial, "");
    }

    public void handleRemovePolicy(final Window parent, final DeviceSerial serial, final String interfaceName) {
        // A null direction is passed through, so the per-interface dialog gets no direction when
        // this overload is used.
        handleRemovePolicy(parent, serial, interfaceName, null);
    }

    /**
     * Licence and device capability are checked, but no capability access is acquired, so nothing
     * needs releasing. A missing device info skips the whole operation; the info is otherwise used
     * only to name the device in error messages.
     */
    public void handleRemovePolicy(final Window parent, final DeviceSerial serial, final String interfaceName, final InterfaceDirection direction) {
        if (serial != null) {
            if (!services.getClientLicensePropertiesService().getLicenseFeatures().isQosConfigurationEnabled()) {
                return;
            }

            if (!requireDeviceConfigCapability(parent, serial, false)) {
                return;
            }

            final DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(serial);
            if (deviceInfo != null) {
                try {
                    ConfigModel model = UiUtils.runWithProgressWindow(
                            new AbandoningCancellable<>(ConfigModelCacheUtils.makeCallableConfigModelLoader(services.getConfigModelCache(), serial, false)),
                            parent, "Loading device configuration...");

                    final ConfigChanger changer = ConfigUtils.makeConfigChanger(model);

                    // A named interface opens the per-interface remove dialog with the given
                    // direction; otherwise the general dialog opens with an empty interface name.
                    if (interfaceName != null && !interfaceName.isEmpty()) {
                        UnapplyPolicyDlg2.showDialog(parent, "Remove Policy from Interface", changer, interfaceName, direction);
                    } else {
                        UnapplyPolicyDlg.showDialog(parent, "Remove Policy from Interface", changer, "");
                    }

                    // Only a dirty changer causes a write, so a dialog closed without edits leaves
                    // the device alone.
                    if (!changer.isClean()) {
                        // Attempt to save updated config to router.

                        ImmutablePair<ConfigModel, Exception> failedPair =
                                UiUtils.runWithProgressWindow(
                                        new Callable<ImmutablePair<ConfigModel, Exception>>() {
                                            @Override
                                            public ImmutablePair<ConfigModel, Exception> call() throws Exception {
                                                try {
                                                    services.getDeviceConfigManager().updateConfig("Remove QoS Policy From Interface",
                                                            parent,
                                                            serial,
                                                            changer.getCleanConfigModel(),
                                                            changer.getConfigModel(),
                                                            false,
                                                            false,
                                                            true);
                                                    return null;
                                                } catch (Exception e) {
                                                    LOGGER.error("failed to save config to router", e);
                                                    ConfigModel routerModel = ConfigModelCacheUtils.loadConfigModel(services.getConfigModelCache(), serial, false);
                                                    return ImmutablePair.makePair(routerModel, e);
                                                }
                                            }
                                        },
                                        parent, "Saving to device...");

                        if (failedPair != null) {
                            final String title = "Save to Device";
                            final String message = "Could not save changes to the device.\n" + failedPair.getSecond().getMessage();
                            JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
                        }
                    }
                } catch (ConnectionUnavailableException e1) {
                    /* connection problems are not reported here */
                } catch (CancellationException e1) {
                    /* the user intentionally cancelled */
                } catch (Exception e1) {
                    // Any unexpected exception, including one raised by a dialog or by the save
                    // call itself, is reported with this load-failure wording.
                    String errorMessage = String.format("Could not load the configuration from device %s.", deviceInfo.getSystemNameAndAddress());
                    LOGGER.error(errorMessage, e1);

                    String causeMessage = ExceptionToUserMessageConverter.forLoadConfigModel(e1);
                    String title = "Error Loading Device Configuration";
                    JOptionPane.showMessageDialog(parent, String.format("%s\n%s", errorMessage, causeMessage), title, JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * The file prompt uses preferences and the device info. A null file from the prompt, such as
     * after the user cancels, ends the action without saving.
     */
    public void handleSaveRouterSnapshot(final Window parent, final DeviceSerial serial) {
        if (serial != null) {
            final DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(serial);
            if (deviceInfo != null) {
                final File file = ClientDialogs.promptSaveRouterSnapshot(preferences, parent, deviceInfo);
                if (file != null) {
                    handleSaveRouterSnapshot(parent, serial, file);
                }
            }
        }
    }

    /**
     * Both serial and file must be non-null and the device must be known. The model is loaded from
     * the config model cache under a progress window and written to the file.
     */
    public void handleSaveRouterSnapshot(final Window parent, final DeviceSerial serial, final File file) {
        if (serial != null && file != null) {
            final DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(serial);
            if (deviceInfo != null) {
                final String deviceName = deviceInfo.getSystemNameAndAddress();
                try {
                    // Unlike the other loaders, this one is not wrapped in AbandoningCancellable.
                    // A cancellation therefore reaches the generic Exception branch and is
                    // reported like a failure.
                    final ConfigModel model = UiUtils.runWithProgressWindow(
                            ConfigModelCacheUtils.makeCallableConfigModelLoader(
                                    services.getConfigModelCache(), serial, false),
                            parent,
                            "Saving device snapshot...");
                    if (file != null) {
                        ConfigModelPersistence.writeConfigModel(file, model);
                    }
                } catch (ConnectionUnavailableException e1) {
                    /* connection problems are not reported here */
                } catch (IOException ioe) {
                    // Error dialogs are queued on the Swing event thread with invokeLater rather
                    // than shown directly, and the failure is then logged.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(parent, String.format("Could not save snapshot file for device \"%s\".\n%s", deviceName, ioe.getMessage()));
                        }
                    });
                    LOGGER.error("Error in saving snapshot file for device " + deviceName, ioe);
                } catch (Exception ex) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            JOptionPane.showMessageDialog(parent, String.format("Could not save snapshot file for device \"%s\".\n%s", deviceName, ex.getMessage()));
                        }
                    });
                    LOGGER.error("Error in save configuration information from router " + deviceName, ex);
                }
            }
        }
    }

    /**
     * Shows no UI and leaves every failure to the caller. It reads the current device model and
     * the snapshot file, then merges them with applySnapshot. The device is written only if the
     * merged model differs from the current one; for example, a snapshot that equals the device's
     * configuration results in no update.
     */
    public void loadRouterSnapshot(DeviceSerial routerSN, File file) throws ConfigException, UnsupportedVersionException, IOException, IncompatibleConfigException,
            InvalidConfigException, CliConfigureException, ConnectionUnavailableException,
            ConnectionUnconfiguredException, StaleConfigException, NodeUnavailableException {
        final ConfigModel routerModel = ConfigModelCacheUtils.loadConfigModel(services.getConfigModelCache(), routerSN, false);
        final ConfigModel snapshotModel = ConfigModelPersistence.readConfigModel(file).getEntity();
        final ConfigModel newModel = ConfigUtils.applySnapshot(routerModel, snapshotModel);
        if (!routerModel.equals(newModel)) {
            // A null parent is passed because this method has no window. The current model serves
            // as the clean baseline and the merged model as the target.
            services.getDeviceConfigManager().updateConfig("Load QoS Device Snapshot", null, routerSN, routerModel, newModel, false, false, false);
        }
    }

    /**
     * Needs only partial device configuration and basic configure access, unlike the other
     * configuration handlers. Both the device settings and the info must exist; otherwise access
     * is released immediately.
     */
    public void handleCreatePolicyFromTemplate(final Window parent, final DeviceSerial serial, final InterfaceServicePort servicePort) {
        if (serial != null) {
            final boolean partialConfig = true;
            if (!requireDeviceConfigCapability(parent, serial, partialConfig)) {
                return;
            }

            Capability requiredCapability = Capability.CONFIGURE_REMOTE_DEVICE_BASIC;
            ImmutablePair<Boolean, Set<Capability>> pair = requireCapabilityAccessWithContinuationPrompt(parent, requiredCapability);
            if (!pair.getFirst()) {
                return;
            }

            final Set<Capability> access = pair.getSecond();
            final boolean haveCapabilityAccess = access.contains(requiredCapability);

            final DeviceSettings deviceSettings = sdfConfigManager.getDeviceSettings(serial);
            final DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(serial);

            if (deviceSettings != null && deviceInfo != null) {
                try {
                    ConfigModel model = UiUtils.runWithProgressWindow(
                            new AbandoningCancellable<>(ConfigModelCacheUtils.makeCallableConfigModelLoader(services.getConfigModelCache(), serial, false)),
                            parent, "Loading device configuration...");

                    final String title = "Create a Policy Using Templates";
                    // A requested service port must exist in the loaded model; otherwise the error
                    // is shown and the method returns, with finally still releasing access.
                    if (servicePort != null && !model.hasServicePort(servicePort)) {
                        JOptionPane.showMessageDialog(parent, "No such interface: " + servicePort.getName(), title, JOptionPane.ERROR_MESSAGE);
                        return;
                    }

                    // The parent must be a JFrame because of the cast. If it is not, the resulting
                    // exception lands in the generic catch and is reported as a load failure.
                    boolean madeChanges = TemplateWizardDialog.showWizard(
                            (JFrame)parent,
                            title,
                            serial,
                            services,
                            new ArrayList<String>(deviceSettings.getSelectedInterfaceNames()),
                            deviceInfo.isNbarCapable(),
                            model,
                            servicePort,
                            haveCapabilityAccess);

                    // The follow-up runs only if the wizard reports changes and the current user
                    // holds the advanced configure capability. This is a check of the user's
                    // capabilities, not of the access set acquired above.
                    if (madeChanges && currentUserManager.hasCapabilities(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED)) {
                        handleSaveRunningConfigToStartup(parent, serial, true);
                    }
                } catch (ConnectionUnavailableException e1) {
                    /* connection problems are not reported here */
                } catch (CancellationException e1) {
                    /* intentionally cancelled */
                } catch (Exception e1) {
                    // All unexpected failures, including those from the wizard or the follow-up,
                    // are reported with the load-failure wording and logged.
                    String errorMessage = String.format("Could not load the configuration from device %s.", deviceInfo.getSystemNameAndAddress());
                    LOGGER.error(errorMessage, e1);

                    String causeMessage = ExceptionToUserMessageConverter.forLoadConfigModel(e1);
                    String title = "Error Loading Device Configuration";
                    JOptionPane.showMessageDialog(parent, String.format("%s\n%s", errorMessage, causeMessage), title, JOptionPane.ERROR_MESSAGE);

                    return;
                } finally {
                    // Access acquired for the wizard is released on a separate thread after every
                    // path through the try block, including the early returns.
                    if (access.size() > 0) {
                        ThreadManagement.performInThread(new Runnable() {
                            @Override
                            public void run() {
                                services.getCapabilityAccessService().releaseAccess(access);
                            }
                        }, "Releasing capability access...");
                    }
                }
            } else {
                releaseCapabilityAccess(access);
            }
        }
    }

    /**
     * @param parent     Dialog parent
     * @param deviceSerial the device serial
     */
    public void handleRestoreAutosaveQosSnapshot(Window parent, DeviceSerial deviceSerial) {
        // No null check is made on the serial here; the device capability check is the first gate.
        if (!requireDeviceConfigCapability(parent, deviceSerial, false)) {
            return;
        }

        // This acquisition returns only a set. An empty set means advanced access was not
        // obtained, and the action stops without anything to release.
        Set<Capability> access = requireCapabilityAccess(parent, true, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED);
        if (access.isEmpty()) {
            return;
        }

        try {
            // The confirmation appears only when the "revertQosConfig" preference is enabled. Any
            // answer other than YES returns early, and finally still releases access.
            if (preferences.getConfirmDlgPreference("revertQosConfig")) {
                int n = SDFConfirmDialog.showSDFConfirmationDialog(preferences,
                        UiUtils.getParentWindow(parent),
                        "revertQosConfig",
                        "You are about to replace the current QoS configuration with the last saved configuration. Would you like to continue?",
                        "Confirm Revert QoS Configuration");

                if (n != JOptionPane.YES_OPTION) {
                    return;
                }
            }

            // The restore is asynchronous. The chained callbacks show a progress window, log a
            // failure, and show an error dialog on failure, so no result or exception is handled
            // inline here.
            services.getDeviceConfigManagerAsync().restoreConfig(parent, deviceSerial, false, AsyncCallbacks.chainedCallback(
                    AsyncCallbacks.progressWindowCallback(parent, "Reverting configuration..."),
                    AsyncCallbacks.logFailureCallback("failed to revert configuration"),
                    AsyncCallbacks.errorDialogCallback(parent, "Revert Configuration Failed", "Failed to revert the device's configuration.")));
        } finally {
            // Access is released in finally as soon as restoreConfig returns, and also on the
            // early return after a declined confirmation.
            releaseCapabilityAccess(access);
        }
    }
}
