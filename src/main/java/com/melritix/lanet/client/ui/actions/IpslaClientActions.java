/*
 * Swing entry points for IP SLA work on managed devices: adding, running, starting and stopping
 * tests, toggling the responder, opening the manage, quick-test and system-test dialogs, and
 * building the IP SLA reporting frame. A typical action first checks device config capability,
 * then checks IP SLA support through isDeviceIpSlaCapable, and falls back to the main frame when
 * no parent window is given. It then loads the device's ConfigModel under a progress window,
 * applies changes through an IpSlaConfigure built on that model, and calls saveToRouter. Failures
 * are logged and usually shown in a JOptionPane. Actions that acquire advanced-configuration
 * capability access pass the granted set back through releaseCapabilityAccess or the capability
 * access service on several exit paths.
 */
package com.melritix.lanet.client.ui.actions;

import com.jidesoft.tree.TreeUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.AbandoningCancellable;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.ui.selection.BasicSelectionContext;
import com.melritix.commons.util.AsyncCacheLoadException;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.UserDeviceUtils;
import com.melritix.lanet.client.ex.ExceptionToUserMessageConverter;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.ipsla.IpSlaDeviceUtils;
import com.melritix.lanet.client.ui.ipsla.configure.IpSlaConfigure;
import com.melritix.lanet.client.ui.ipsla.configure.ManageIpSlaDialog;
import com.melritix.lanet.client.ui.ipsla.configure.NewIpSlaDialog;
import com.melritix.lanet.client.ui.ipsla.configure.SelectIpSlaTestDialog;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaReportPanelFactory;
import com.melritix.lanet.client.ui.ipsla.reporting.IpslaReportingFrame;
import com.melritix.lanet.client.ui.ipsla.reporting.action.IpslaExportReportAction;
import com.melritix.lanet.client.ui.ipsla.reporting.action.IpslaPrintReportAction;
import com.melritix.lanet.client.ui.ipsla.reporting.action.IpslaRemoveReportAction;
import com.melritix.lanet.client.ui.ipsla.reporting.action.IpslaSaveAsReportAction;
import com.melritix.lanet.client.ui.ipsla.reporting.action.IpslaSaveReportAction;
import com.melritix.lanet.client.ui.ipsla.system.quicktest.IpSlaQuickTestDialog;
import com.melritix.lanet.client.ui.ipsla.system.test.IpSlaSystemTestsDialog;
import com.melritix.lanet.client.ui.reporting.IpslaCustomReportListener;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.StaleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaScheduleParams;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.JitterIpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.VideoIpSla;
import com.melritix.lanet.commons.core.ipsla.report.IpslaOverallHealthReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSingleTestTimeSeriesReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSingleTypeHealthReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaSystemHealthReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaVideoOperationTSReport;
import com.melritix.lanet.commons.core.ipsla.report.IpslaVideoOperationThresholdReport;
import com.melritix.lanet.commons.core.ipsla.report.ReportRange;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.domain.IpSlaCommandType;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheUtils;
import com.melritix.lanet.commons.monitormodel.RouterMonitorModel;
import com.melritix.lanet.commons.node.NodeUnavailableException;
import com.melritix.lanet.commons.util.TimeServiceUtil;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Works through the inherited services, sdfConfigManager and currentUserManager. Holds no state of
 * its own besides the logger, so each action reads device info, access rights and config models
 * fresh from those shared objects on every call.
 */
public class IpslaClientActions extends AbstractClientActions
{

    /**
     * The no-argument getLogger names the logger after this class.
     */
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Resolves the device's IP SLA command type in two steps: monitor-only devices stay
     * UNSUPPORTED without a lookup, and any other device takes the type from its DeviceInfo. A
     * device with no DeviceInfo also yields UNSUPPORTED. isDeviceIpSlaCapable builds on this
     * result, so both fallbacks count as "not capable" everywhere below.
     */
    public IpSlaCommandType getIpSlaCommandType(DeviceSerial deviceSerial)
    {
        // Starting at UNSUPPORTED gives one default for both the monitor-only case and the
        // missing-DeviceInfo case, so the method never returns null from its own branches.
        IpSlaCommandType ipslaType = IpSlaCommandType.UNSUPPORTED;
        if (!sdfConfigManager.isMonitorOnlyDevice(deviceSerial))
        {
            DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
            if (deviceInfo != null)
            {
                ipslaType = deviceInfo.getIpSlaType();
            }
        }
        return ipslaType;
    }

    /**
     * Convenience form that always asks for the error dialog, so a user who triggers an action on
     * an unsupported device sees why nothing happens.
     */
    public boolean isDeviceIpSlaCapable(final Window parent, DeviceSerial deviceSerial)
    {
        return isDeviceIpSlaCapable(parent, deviceSerial, true);
    }

    /**
     * Only NORMAL and MONITOR count as capable; every other value, including UNSUPPORTED, returns
     * false. For example, a monitor-only device gets UNSUPPORTED from getIpSlaCommandType, so this
     * returns false and, with showErrorDialog true, shows the not-supported dialog. Passing false
     * lets callers such as quickTestSaveToRouter probe a second device quietly and ask their own
     * question instead.
     */
    public boolean isDeviceIpSlaCapable(Window parent, DeviceSerial deviceSerial, boolean showErrorDialog)
    {
        IpSlaCommandType ipslaType = getIpSlaCommandType(deviceSerial);
        // A null parent is swapped for the main frame before the check, so an error dialog always
        // has an owner window.
        if (parent == null)
        {
            parent = services.getClientActions().getMainFrame();
        }
        if (IpSlaCommandType.NORMAL != ipslaType && IpSlaCommandType.MONITOR != ipslaType)
        {
            if (showErrorDialog)
            {
                ClientDialogs.showIpslaNotSupportedErrorDialog(parent);
            }
            return false;
        }
        return true;
    }

    /**
     * Opens the new-test dialog for one device. It stops early when config capability or IP SLA
     * support is missing. Otherwise it loads the config model under a progress window and hands an
     * IpSlaConfigure on that model to NewIpSlaDialog. Any load failure, including a cancel from
     * the progress window, is only logged; the user sees no error dialog from this method.
     */
    public void showAddIpSlaTestDlg(final Window parent, final DeviceSerial deviceSerial, final String routerName)
    {
        ValidationUtils.checkNull(deviceSerial);
        // The config-capability check runs before the IP SLA check, so a user lacking rights is
        // stopped before the device type is even examined.
        if (!requireDeviceConfigCapability(parent, deviceSerial, false))
        {
            return;
        }
        if (!isDeviceIpSlaCapable(parent, deviceSerial))
        {
            return;
        }
        // The checks above receive the original parent; only the progress window and the dialog
        // use the resolved main-frame fallback.
        Window dlgParent = parent;
        if (dlgParent == null)
        {
            dlgParent = services.getClientActions().getMainFrame();
        }
        try
        {
            // The cache loader is wrapped as a Cancellable for runWithProgressWindow, and the call
            // returns the loaded model, so the dialog is only built once loading has finished.
            final ConfigModel model = UiUtils.runWithProgressWindow(new AbandoningCancellable<ConfigModel>(
                    ConfigModelCacheUtils.makeCallableConfigModelLoader(services.getConfigModelCache(), deviceSerial, false)),
                    dlgParent, "Loading device configuration...");
            IpSlaConfigure ipslaConfigure = new IpSlaConfigure(services, deviceSerial, model);
            NewIpSlaDialog.showNewIpSlaDialog(dlgParent, routerName, ipslaConfigure);
        }
        catch (Exception ex)
        {
            // Every exception lands here, so a failed or cancelled load simply leaves no dialog
            // open.
            LOGGER.error("Could not load the configuration from the device " + routerName + ".", ex);
        }
    }

    /**
     * Same flow as showAddIpSlaTestDlg but opens SelectIpSlaTestDialog to run existing tests. It
     * also requires DeviceInfo for the serial. When that lookup returns null, nothing is loaded
     * and nothing is shown.
     */
    public void showRunIpSlaTestDlg(final Window parent, final DeviceSerial deviceSerial, final String routerName)
    {
        ValidationUtils.checkNull(deviceSerial);
        if (!requireDeviceConfigCapability(parent, deviceSerial, false))
        {
            return;
        }

        if (!isDeviceIpSlaCapable(parent, deviceSerial))
        {
            return;
        }
        Window theParent = parent;
        if (theParent == null)
        {
            theParent = services.getClientActions().getMainFrame();
        }
        // DeviceInfo is read here so the failure log can name the device by system name and
        // address.
        DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
        if (deviceInfo != null)
        {
            try
            {
                final ConfigModel model = UiUtils.runWithProgressWindow(new AbandoningCancellable<ConfigModel>(
                        ConfigModelCacheUtils.makeCallableConfigModelLoader(services.getConfigModelCache(), deviceSerial, false)),
                        theParent, "Loading device configuration...");
                IpSlaConfigure ipslaConfigure = new IpSlaConfigure(services, deviceSerial, model);
                SelectIpSlaTestDialog.showSelectIpSlaTestDlg(theParent, deviceSerial, routerName, ipslaConfigure);
            }
            catch (Exception ex)
            {
                LOGGER.error("Could not load the configuration from the device "
                        + deviceInfo.getSystemNameAndAddress() + ".", ex);
            }
        }
    }

    /**
     * Flips the device's IP SLA responder on or off after a confirmation. The parent is resolved
     * before any check, unlike the sibling actions. Advanced access is acquired after the
     * config-capability check and handed back on the unsupported-device and missing-DeviceInfo
     * exits. The config model comes from the cache when present and is loaded only otherwise.
     * ConnectionUnavailableException from loading is rethrown to the outermost catch and ends the
     * action without a dialog.
     */
    public void handleToggleResponder(Window parent, final DeviceSerial deviceSerial,
            final String routerName)
    {
        Window theParent = parent;
        if (theParent == null)
        {
            theParent = services.getClientActions().getMainFrame();
        }
        ValidationUtils.checkNull(deviceSerial);
        if (!requireDeviceConfigCapability(theParent, deviceSerial, false))
        {
            return;
        }
        //check advanced access
        Set<Capability> onlyHaveAdvAccess = requireCapabilityAccess(theParent, true, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED);
        // An empty set means no advanced access was granted, so there is nothing to hand back
        // before returning.
        if (onlyHaveAdvAccess.isEmpty())
        {
            return;
        }
        if (!isDeviceIpSlaCapable(theParent, deviceSerial))
        {
            // Access was acquired just above, so it is handed back before leaving on an
            // unsupported device.
            releaseCapabilityAccess(onlyHaveAdvAccess);
            return;
        }
        DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
        if (deviceInfo == null)
        {
            releaseCapabilityAccess(onlyHaveAdvAccess);
            return;
        }
        try
        {
            ConfigModel model;
            try
            {
                // first check if there's a config model already cached
                model = services.getConfigModelCache().getCachedValue(deviceSerial);
                // if not, then load one
                if (model == null)
                {
                    model = UiUtils.runWithProgressWindow(new AbandoningCancellable<ConfigModel>(
                            ConfigModelCacheUtils.makeCallableConfigModelLoader(services.getConfigModelCache(), deviceSerial, false)),
                            theParent, "Loading device configuration...");
                }
                // Covers both a cache miss followed by a loader that produced null and any other
                // way the model ended up null.
                if (model == null)
                {
                    LOGGER.error("Device " + routerName + " does ot exist or not accessible.");
                    JOptionPane.showMessageDialog(theParent, "Device " + routerName
                            + " does not exist or not accessible.",
                            "Error Setting up Responder", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }
            catch (ConnectionUnavailableException cue)
            {
                throw cue;
            }
            catch (Exception e)
            {
                // Other load failures show the device name plus a user-facing cause from
                // ExceptionToUserMessageConverter, on two lines of one error dialog.
                String errorMessage = String.format("Could not load the configuration from device %s.", deviceInfo.getSystemNameAndAddress());
                LOGGER.error(errorMessage, e);
                String causeMessage = ExceptionToUserMessageConverter.forLoadConfigModel(e);
                String title = "Error Loading Device Configuration";
                JOptionPane.showMessageDialog(theParent, String.format("%s\n%s", errorMessage, causeMessage),
                        title, JOptionPane.ERROR_MESSAGE);
                return;
            }
            try
            {
                // now figure out what type of toggle to do
                String message;
                // The prompt follows the current state read from the model: a device whose
                // responder is on is asked "Turn off responder…", one whose responder is off is
                // asked "Turn on responder…".
                if (model.isIpSlaResponder())
                {
                    message = "Turn off responder for device " + routerName + "?";
                }
                else
                {
                    message = "Turn on responder for device " + routerName + "?";
                }
                int answer = JOptionPane.showConfirmDialog(theParent, message,
                        "Toggle Responder", JOptionPane.OK_CANCEL_OPTION);
                if (answer == JOptionPane.OK_OPTION)
                {
                    // save to device
                    final ConfigModel configModel = model;
                    final Window finalParent = theParent;
                    // Runs under the progress window. It builds a fresh IpSlaConfigure on the
                    // confirmed model, flips the responder and saves to the router in that order,
                    // so the saved state is the toggled one.
                    Callable<Object> saveTask = new Callable<Object>()
                    {
                        @Override
                        public Object call() throws Exception
                        {
                            IpSlaConfigure ipslaConfigure = new IpSlaConfigure(services, deviceSerial, configModel);
                            ipslaConfigure.toggleResponder();
                            ipslaConfigure.saveToRouter(finalParent);
                            return null;
                        }
                    };
                    String progressMessage = "Saving device configuration...";
                    UiUtils.runWithProgressWindow(saveTask, theParent, progressMessage);
                }
            }
            catch (ConnectionUnconfiguredException cue)
            {
                JOptionPane.showMessageDialog(UiUtils.getParentWindow(theParent), cue.getMessage());
            }
            catch (Exception e)
            {
                String errorMessage = String.format("Invalid configuration change on device %s.", deviceInfo.getSystemNameAndAddress());
                LOGGER.error(errorMessage, e);
                String causeMessage = e.getMessage();
                String title = "Invalid configuration change";
                JOptionPane.showMessageDialog(theParent, String.format("%s\n%s", errorMessage, causeMessage),
                        title, JOptionPane.ERROR_MESSAGE);
            }
        }
        catch (ConnectionUnavailableException cue)
        {
        }
    }

    /**
     * Opens the manage dialog with no router name and no test preselected. The empty name is later
     * replaced by the device's host name for error messages.
     */
    public void showManageIpSlaDlg(final Frame parent, final DeviceSerial deviceSerial)
    {
        showManageIpSlaDlg(parent, deviceSerial, "", null);
    }

    /**
     * Finds a device by system name and then opens the manage dialog for it. The config-capability
     * and IP SLA checks run here before the four-argument overload, which runs the same checks
     * again.
     */
    public void showManageIpSlaDlg(final Frame parent, final String deviceName)
    {
        ValidationUtils.checkNull(deviceName);
        Frame theParent = parent;
        if (theParent == null)
        {
            theParent = services.getClientActions().getMainFrame();
        }
        // Looks for an exact, case-sensitive system-name match, and the first match wins.
        // Serials without device info are skipped. If
        // no name matches, an error dialog is shown.
        for (DeviceSerial deviceSerial : sdfConfigManager.getDeviceSerials())
        {
            DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
            if (deviceInfo != null && deviceInfo.getSystemName().equals(deviceName))
            {
                if (!requireDeviceConfigCapability(theParent, deviceSerial, false))
                {
                    return;
                }
                if (!isDeviceIpSlaCapable(theParent, deviceSerial))
                {
                    return;
                }
                showManageIpSlaDlg(theParent, deviceSerial, deviceName, null);
                return;
            }
        }
        // Reached only after the loop finished without any serial matching the name.
        LOGGER.error("Device " + deviceName + " doesn't exist.");
        JOptionPane.showMessageDialog(theParent, "Device " + deviceName
                + " doesn't exist.",
                "Cannot find device " + deviceName,
                JOptionPane.ERROR_MESSAGE);

    }

    /**
     * Same as the four-argument form with no test preselected.
     */
    private void showManageIpSlaDlg(final Frame parent, final DeviceSerial deviceSerial, final String routerName)
    {
        showManageIpSlaDlg(parent, deviceSerial, routerName, null);
    }

    /**
     * Opens the manage dialog for one device. After the config-capability check, it asks for
     * advanced access with a prompt to continue. A false first element ends the action; otherwise
     * the granted set decides haveCapabilityAccess, which the dialog receives as a flag. ipslaId
     * is passed straight to the dialog. Access is handed back in the finally block once loading
     * fails or showManageIpSlaDialog returns, and directly when DeviceInfo is missing.
     */
    public void showManageIpSlaDlg(final Frame parent, final DeviceSerial deviceSerial, String routerName, final String ipslaId)
    {
        ValidationUtils.checkNull(deviceSerial);
        // first check config capability
        if (!requireDeviceConfigCapability(parent, deviceSerial, false))
        {
            return;
        }
        // the manage dialog requires advanced config access
        ImmutablePair<Boolean, Set<Capability>> pair = requireCapabilityAccessWithContinuationPrompt(parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED);
        if (!pair.getFirst())
        {
            return;
        }
        final Set<Capability> access = pair.getSecond();
        // The set can be granted without the advanced capability in it; this flag records which
        // case applies for the dialog.
        final boolean haveCapabilityAccess = access.contains(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED);
        if (!isDeviceIpSlaCapable(parent, deviceSerial))
        {
            // The set is handed back before leaving on an unsupported device so the granted
            // capabilities are not held.
            releaseCapabilityAccess(access);
            return;
        }
        Frame theParent = parent;
        if (theParent == null)
        {
            theParent = services.getClientActions().getMainFrame();
        }
        DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
        // Example: called with routerName "" on a device whose host name is "core1"; errors below
        // then say "Could not load the configuration from device core1.".
        if (deviceInfo != null && (routerName == null || routerName.isEmpty()))
        {
            routerName = deviceInfo.getHostName();
        }
        if (deviceInfo != null)
        {
            try
            {
                ConfigModel model = UiUtils.runWithProgressWindow(new AbandoningCancellable<ConfigModel>(
                        ConfigModelCacheUtils.makeCallableConfigModelLoader(services.getConfigModelCache(), deviceSerial, false)), theParent, "Loading device configuration...");
                IpSlaConfigure ipslaConfigure = new IpSlaConfigure(services, deviceSerial, model);
                ManageIpSlaDialog.showManageIpSlaDialog(theParent, services, deviceSerial, ipslaConfigure, ipslaId, haveCapabilityAccess);
            }
            catch (ConnectionUnavailableException cue)
            {
            }
            catch (CancellationException ce)
            {
                //ignore cancellationexception
            }
            catch (Exception exception)
            {
                String errorMessage = String.format("Could not load the configuration from device %s.", routerName);
                LOGGER.error(errorMessage, exception);
                String causeMessage = ExceptionToUserMessageConverter.forLoadConfigModel(exception);
                String title = "Error Loading Device Configuration";
                JOptionPane.showMessageDialog(theParent, String.format("%s\n%s", errorMessage, causeMessage),
                        title, JOptionPane.ERROR_MESSAGE);
            }
            finally
            {
                // An empty set skips the release. A non-empty one is passed to the capability
                // access service through ThreadManagement.performInThread rather than through
                // releaseCapabilityAccess.
                if (access.size() > 0)
                {
                    ThreadManagement.performInThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            services.getCapabilityAccessService().releaseAccess(access);
                        }
                    }, "Releasing capability access...");
                }
            }
        }
        else
        {
            releaseCapabilityAccess(access);
        }
    }

    /**
     * Narrows monitor models to the devices the current user may configure. Models without
     * DeviceInfo are dropped, then devices without configure access, then whatever
     * UserDeviceUtils.filterConfigurableDevices removes. Input order is kept. Example: three
     * models, one with no DeviceInfo and one without configure access, leave at most one device
     * for the final filter.
     */
    private List<DeviceInfo> getUserConfigurableIpSlaDevices(List<RouterMonitorModel> ipSlaDevices)
    {
        final UserDeviceAccess userDeviceAccess = services.getCurrentUserManager().getDeviceAccess();
        List<DeviceInfo> ipSlaDeviceInfos = new ArrayList<DeviceInfo>(ipSlaDevices.size());
        for (RouterMonitorModel ipSlaDevice : ipSlaDevices)
        {
            DeviceInfo deviceInfo = ipSlaDevice.getDeviceInfo();
            if (deviceInfo != null)
            {
                final DeviceSerial deviceSerial = deviceInfo.getSerial();
                if (userDeviceAccess.hasConfigureAccess(deviceSerial))
                {
                    ipSlaDeviceInfos.add(deviceInfo);
                }
            }
        }
        return UserDeviceUtils.filterConfigurableDevices(services, ipSlaDeviceInfos);
    }

    /**
     * Opens the quick-test dialog once advanced capability exists and access has been asked for.
     * The outcome depends on the configurable IP SLA device list. If a serial was given but the
     * list is empty, access is handed back and an unauthorized dialog shows. If the list is
     * non-empty, the dialog opens and this method does not hand back access. If no serial was
     * given and the list is empty, access is handed back and a warning is chosen by whether any IP
     * SLA devices exist.
     */
    public void showQuickTestDialog(Window parent, BasicSelectionContext<Set> topologySelectionManager,
            DeviceSerial deviceSerial, String interfaceIp)
    {
        if (!requireCapabilities(parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED))
        {
            return;
        }
        ImmutablePair<Boolean, Set<Capability>> pair = requireCapabilityAccessWithContinuationPrompt(parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED);
        if (!pair.getFirst())
        {
            return;
        }
        final Set<Capability> access = pair.getSecond();
        // The dialog receives this as a flag, so it can open even when the granted set lacks the
        // advanced capability.
        final boolean haveCapabilityAccess = access.contains(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED);
        Window theParent = parent;
        if (theParent == null)
        {
            theParent = services.getClientActions().getMainFrame();
        }
        ValidationUtils.checkNull(topologySelectionManager);
        List<RouterMonitorModel> ipSlaDevices = IpSlaDeviceUtils.getIpSlaDevices(sdfConfigManager, services.getHierarchyMonitorModel());
        List<DeviceInfo> userConfigurableDevices = getUserConfigurableIpSlaDevices(ipSlaDevices);
        // Example: a serial is given and the user cannot configure any IP SLA device, so the
        // unauthorized dialog appears instead of the quick-test dialog.
        if (deviceSerial != null && userConfigurableDevices.isEmpty())
        {
            releaseCapabilityAccess(access);
            ClientDialogs.showUnauthorizedDeviceAccessErrorDialog(theParent);
        }
        else if (!userConfigurableDevices.isEmpty())
        {
            IpSlaQuickTestDialog.showQuickTestDialog(theParent, services, topologySelectionManager, deviceSerial, interfaceIp,
                    haveCapabilityAccess);
        }
        else
        {
            releaseCapabilityAccess(access);
            // Separates "IP SLA devices exist but none are configurable by this user" from "there
            // are no IP SLA devices at all".
            if (!ipSlaDevices.isEmpty())
            {
                ClientDialogs.showAllUnauthorizedDeviceAccessIpSlaSystemTestWarningDialog(theParent);
            }
            else
            {
                ClientDialogs.showNoConfigurableDevicesIpSlaSystemTestWarningDialog(theParent);
            }
        }
    }

    /**
     * Opens the system-tests dialog under the same advanced-capability checks as the quick test.
     * The dialog is built only when the user can configure at least one IP SLA device. After
     * setVisible returns, the finally block disposes the dialog and hands back access through
     * ThreadManagement.performInThread, also when setVisible throws. With no configurable devices,
     * access is handed back at once and a warning explains whether any IP SLA devices exist.
     */
    public void showIpSlaSystemTestsDialog(Frame parent)
    {
        if (!requireCapabilities(parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED))
        {
            return;
        }
        ImmutablePair<Boolean, Set<Capability>> pair = requireCapabilityAccessWithContinuationPrompt(
                parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED);
        if (!pair.getFirst())
        {
            return;
        }
        List<RouterMonitorModel> ipSlaDevices = IpSlaDeviceUtils.getIpSlaDevices(sdfConfigManager,
                services.getHierarchyMonitorModel());
        List<DeviceInfo> userConfigurableDevices = getUserConfigurableIpSlaDevices(ipSlaDevices);
        if (!userConfigurableDevices.isEmpty())
        {
            final Set<Capability> access = pair.getSecond();
            final boolean haveCapabilityAccess = access.contains(Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED);
            // The granted set is read only in this branch; the else branch hands it back without
            // using it.
            JDialog dialog = new IpSlaSystemTestsDialog(parent, true, services, haveCapabilityAccess);
            try
            {
                dialog.setVisible(true);
            }
            finally
            {
                dialog.dispose();
                if (access.size() > 0)
                {
                    ThreadManagement.performInThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            services.getCapabilityAccessService().releaseAccess(access);
                        }
                    }, "Releasing capability access...");
                }
            }
        }
        else
        {
            releaseCapabilityAccess(pair.getSecond());
            if (!ipSlaDevices.isEmpty())
            {
                ClientDialogs.showAllUnauthorizedDeviceAccessIpSlaSystemTestWarningDialog(parent);
            }
            else
            {
                ClientDialogs.showNoConfigurableDevicesIpSlaSystemTestWarningDialog(parent);
            }
        }
    }

    /**
     * Adds one IP SLA test to a device, optionally schedules it to start now, saves it, and for
     * jitter or video tests can turn on the responder on a destination device. Returns true only
     * when the progress-window task finishes without an exception; failed checks, a declined
     * prompt and every caught failure return false. The source device is saved before the
     * destination, so a destination failure still leaves the source test saved while this returns
     * false.
     */
    public boolean quickTestSaveToRouter(final Window parent, final IpSla ipsla, final DeviceSerial deviceSerial, final boolean start, boolean setupResponder,
            final DeviceSerial destDeviceSerial, final JComponent source)
    {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(ipsla);
        if (!requireDeviceConfigCapability(parent, deviceSerial, false))
        {
            return false;
        }
        if (!isDeviceIpSlaCapable(parent, deviceSerial))
        {
            return false;
        }
        // Three destination cases make responder setup impossible: no destination serial, a
        // destination equal to the source, or a destination that is not IP SLA capable. Example: a
        // jitter test whose destination equals its source asks "Do you wish to continue?"; Yes
        // clears setupResponder and only the source is saved, No returns false. Other test types
        // skip these prompts.
        if ((ipsla instanceof JitterIpSla || ipsla instanceof VideoIpSla) && setupResponder)
        {
            if (destDeviceSerial == null)
            {
                int answer = JOptionPane.showConfirmDialog(parent,
                        "Could not setup responder on destination. \nDestination device unknown. \nDo you wish to continue?",
                        "Error Setup Responder", JOptionPane.YES_NO_OPTION);
                if (answer != JOptionPane.YES_OPTION)
                {
                    return false;
                }
                setupResponder = false;
            }
            else if (destDeviceSerial.equals(deviceSerial))
            {
                int answer = JOptionPane.showConfirmDialog(parent,
                        "Could not setup responder on destination. \nDestination device is the same as source device. \nDo you wish to continue?",
                        "Error Setup Responder", JOptionPane.YES_NO_OPTION);
                if (answer != JOptionPane.YES_OPTION)
                {
                    return false;
                }
                setupResponder = false;
            }
            else if (!isDeviceIpSlaCapable(parent, destDeviceSerial, false))
            {
                //destination device not IpSLA capable
                int answer = JOptionPane.showConfirmDialog(parent,
                        "Could not setup responder on destination. \nIP SLA not supported or unknown for destination device.\nDo you wish to continue?",
                        "Error Setup Responder", JOptionPane.YES_NO_OPTION);
                if (answer != JOptionPane.YES_OPTION)
                {
                    return false;
                }
                setupResponder = false;
            }
        }
        // A final copy of the possibly cleared flag, since the anonymous Callable cannot capture
        // the reassigned parameter.
        final boolean responder = setupResponder;
        boolean success = false;
        try
        {
            UiUtils.runWithProgressWindow(new Callable<Object>()
            {
                @Override
                public String call() throws Exception
                {
                    // The source model comes from the config model cache inside the task, so any
                    // loading happens under the progress window.
                    ConfigModel model = services.getConfigModelCache().getValue(deviceSerial);
                    IpSlaConfigure ipslaConfigure = new IpSlaConfigure(services, deviceSerial, model);
                    ipslaConfigure.addIpSla(source, ipsla);
                    if (start)
                    {
                        // Scheduling happens after addIpSla so the new id already exists in the
                        // configuration when it is scheduled.
                        ipslaConfigure.scheduleIpSlaNow(ipsla.getId());
                    }
                    ipslaConfigure.saveToRouter(parent);
                    // The type check is repeated because responder can still be true for other
                    // test types when the caller passed setupResponder true; only jitter and video
                    // tests touch the destination.
                    if ((ipsla instanceof JitterIpSla || ipsla instanceof VideoIpSla) && responder)
                    {
                        ConfigModel destModel = services.getConfigModelCache().getValue(destDeviceSerial);
                        IpSlaConfigure destIpslaConfigure = new IpSlaConfigure(services, destDeviceSerial, destModel);
                        destIpslaConfigure.turnOnResponder();
                        destIpslaConfigure.saveToRouter(parent);
                    }
                    return null;
                }
            },
                    parent, "Saving to device...");
            success = true;
        }
        catch (ConfigException ce)
        {
            LOGGER.error("Could not load the configuration from the device.", ce);
            JOptionPane.showMessageDialog(parent, "Could not load the configuration from the device."
                    + "\n" + ce.getUserMessage() + "\nThe running configuration may be out of sync. \nPlease refresh the device and try again.",
                    "Error Loading Device Configuration", JOptionPane.ERROR_MESSAGE);
            success = false;
        }
        catch (InvalidChangeException ice)
        {
            LOGGER.error("Could not save the configuration to the device.", ice);
            JOptionPane.showMessageDialog(parent, "Could not save the configuration to the device."
                    + "\n" + ice.getMessage(),
                    "Invalid change", JOptionPane.ERROR_MESSAGE);
            success = false;
        }
        catch (Exception exception)
        {
            LOGGER.error("Could not load the configuration from the device.", exception);
            JOptionPane.showMessageDialog(parent, "Error occured loading the configuration from the device."
                    + "\n" + exception.getMessage(), "Error Loading Device Configuration", JOptionPane.ERROR_MESSAGE);
            success = false;
        }
        return success;
    }

    /**
     * Starts the listed tests on one device now. Each test is first pulled out of any group
     * schedule that holds it. Then all listed ids are scheduled to start now and the result is
     * saved in one saveToRouter call. Failures show one of three error dialogs that name the
     * device by system name and address.
     */
    public void startIpSlaTests(final Window parent, final DeviceSerial deviceSerial, final List<String> ids)
    {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(ids);
        if (!requireDeviceConfigCapability(parent, deviceSerial, false))
        {
            return;
        }
        if (!isDeviceIpSlaCapable(parent, deviceSerial))
        {
            return;
        }
        final DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
        if (deviceInfo == null)
        {
            LOGGER.debug(deviceSerial + " device info is null");
            return;
        }
        final String deviceName = deviceInfo.getSystemNameAndAddress();
        try
        {
            UiUtils.runWithProgressWindow(new Callable<Object>()
            {
                @Override
                public String call() throws Exception
                {
                    ConfigModel model = services.getConfigModelCache().getValue(deviceSerial);
                    IpSlaConfigure ipslaConfigure = new IpSlaConfigure(services, deviceSerial, model);
                    boolean shouldSaveGroupSchedule = false;
                    // Every group schedule is passed back through replaceIpSlaGroupSchedule,
                    // whether or not any listed test was removed from it.
                    for (IpSlaGroupSchedule groupSchedule : ipslaConfigure.getGroupSchedules())
                    {

                        // Example: group G holds tests 1 and 2 and ids is [2]. G is replaced by a
                        // copy holding only test 1, and test 2 is then scheduled to start now on
                        // its own.
                        for (String ipslaId : ids)
                        {
                            if (groupSchedule.hasIpSla(ipslaId))
                            {
                                IpSla ipsla = ipslaConfigure.getIpSla(ipslaId);
                                // removeIpSla returns a new schedule; reassigning the loop
                                // variable lets several removals from the same group build on each
                                // other before the single replace below.
                                groupSchedule = groupSchedule.removeIpSla(ipsla);
                                shouldSaveGroupSchedule = true;
                            }
                        }
                        // Here this is the anonymous Callable, passed as the source of the change.
                        ipslaConfigure.replaceIpSlaGroupSchedule(this, groupSchedule);
                    }
                    ipslaConfigure.scheduleIpSlasNow(ids);
                    ipslaConfigure.saveToRouter(parent);
                    return null;
                }
            },
                    parent, "Saving to device...");
        }
        catch (ConfigException ce)
        {
            LOGGER.error("Could not load the configuration from the device " + deviceName + ".", ce);
            JOptionPane.showMessageDialog(parent, "Could not load the configuration from the device " + deviceName + "." + "\n" + ce.getUserMessage(),
                    "Error Loading Device Configuration", JOptionPane.ERROR_MESSAGE);
        }
        catch (InvalidChangeException ice)
        {
            LOGGER.error("Could not load the configuration from the device " + deviceName + ".", ice);
            JOptionPane.showMessageDialog(parent, "Could not save the configuration to the device " + deviceName + "."
                    + "\n" + ice.getMessage(),
                    "Invalid change", JOptionPane.ERROR_MESSAGE);
        }
        catch (Exception exception)
        {
            LOGGER.error("Could not load the configuration from the device " + deviceName + ".", exception);
            JOptionPane.showMessageDialog(parent, "Error occured load the configuration from the device " + deviceName + "."
                    + "\n" + exception.getMessage(), "Error Loading Device Configuration", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Starts the listed tests on one device through startGroupsAndSingleTests. A test in a group
     * schedule restarts its whole group, and any other test restarts on its own. The guards and
     * error dialogs match startIpSlaTests; the work runs inside the progress window.
     */
    public void startIpSlaGroupSchedules(final Window parent, final DeviceSerial deviceSerial, final List<String> ids)
    {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(ids);
        if (!requireDeviceConfigCapability(parent, deviceSerial, false))
        {
            return;
        }
        if (!isDeviceIpSlaCapable(parent, deviceSerial))
        {
            return;
        }
        final DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
        if (deviceInfo == null)
        {
            LOGGER.debug(deviceSerial + " device info is null");
            return;
        }
        final String deviceName = deviceInfo.getSystemNameAndAddress();
        try
        {
            UiUtils.runWithProgressWindow(new Callable<Object>()
            {
                @Override
                public String call() throws Exception
                {
                    startGroupsAndSingleTests(deviceSerial, ids);
                    return null;
                }
            },
                    parent, "Saving to device...");
        }
        catch (ConfigException ce)
        {
            LOGGER.error("Could not load the configuration from the device " + deviceName + ".", ce);
            JOptionPane.showMessageDialog(parent, "Could not load the configuration from the device " + deviceName + "." + "\n" + ce.getUserMessage(),
                    "Error Loading Device Configuration", JOptionPane.ERROR_MESSAGE);
        }
        catch (InvalidChangeException ice)
        {
            LOGGER.error("Could not load the configuration from the device " + deviceName + ".", ice);
            JOptionPane.showMessageDialog(parent, "Could not save the configuration to the device " + deviceName + "."
                    + "\n" + ice.getMessage(),
                    "Invalid change", JOptionPane.ERROR_MESSAGE);
        }
        catch (Exception exception)
        {
            LOGGER.error("Could not load the configuration from the device " + deviceName + ".", exception);
            JOptionPane.showMessageDialog(parent, "Error occured load the configuration from the device " + deviceName + "."
                    + "\n" + exception.getMessage(), "Error Loading Device Configuration", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Restarts the listed tests in two saves. The first pass collects started copies of each group
     * that holds a listed test, once per group id, and removes that group. Ungrouped tests are
     * stopped and remembered. After the first save, the model is read from the cache again and the
     * groups are added back started and the single tests scheduled now, then saved. Example: ids
     * [a, b, c] with a and b in group G: G is recorded once, removed and c stopped; after saving,
     * G returns started and c is scheduled now.
     */
    private void startGroupsAndSingleTests(final DeviceSerial serial, final List<String> ipslaIds)
            throws AsyncCacheLoadException, InvalidChangeException, InvalidConfigException, CliConfigureException,
            IncompatibleConfigException, StaleConfigException, ConnectionUnavailableException, ConnectionUnconfiguredException, NodeUnavailableException
    {
        ConfigModel model = services.getConfigModelCache().getValue(serial);
        IpSlaConfigure ipslaConfigure = new IpSlaConfigure(services, serial, model);
        LOGGER.debug("Start groups and tests for: " + serial.getSerialString() + " - " + ipslaIds);
        // A set, so a test id listed twice is stopped and rescheduled only once; restart order
        // follows the HashSet, not the input list.
        Set<String> ipslasToRestart = new HashSet<String>();
        Map<String, IpSlaGroupSchedule> groupScheduleMap = new HashMap<String, IpSlaGroupSchedule>();
        for (String ipslaId : ipslaIds)
        {
            if (model.isIpSlaScheduledInGroup(ipslaId))
            {
                IpSlaGroupSchedule groupSchedule = model.getIpSlaGroupScheduleWithIpSla(ipslaId);
                String groupScheduleId = groupSchedule.getId();
                // The map key check makes a second test from the same group skip the startNow and
                // removal already done for that group.
                if (!groupScheduleMap.containsKey(groupScheduleId))
                {
                    groupSchedule = groupSchedule.startNow();
                    groupScheduleMap.put(groupScheduleId, groupSchedule);
                    // Removes the group identified by the started copy's id from the first save,
                    // so it can be added back in the second save.
                    ipslaConfigure.removeIpSlaGroupSchedule(this, groupSchedule);
                }
            }
            else
            {
                ipslaConfigure.stopIpSla(ipslaId);
                ipslasToRestart.add(ipslaId);
            }
        }
        // saveToRouter receives null because this helper has no window; it is also run from the
        // batch worker.
        ipslaConfigure.saveToRouter(null);
        // The second pass must not build on the first IpSlaConfigure, so the model is fetched from
        // the cache again, with the extra 0L argument, and a new IpSlaConfigure is made on it.
        model = services.getConfigModelCache().getValue(serial, 0L);
        ipslaConfigure = new IpSlaConfigure(services, serial, model);
        for (IpSlaGroupSchedule groupSchedule : groupScheduleMap.values())
        {
            ipslaConfigure.addIpSlaGroupSchedule(this, groupSchedule);
        }
        for (String ipslaId : ipslasToRestart)
        {
            ipslaConfigure.scheduleIpSlaNow(ipslaId);
        }
        ipslaConfigure.saveToRouter(null);
    }

    /**
     * Stops the listed tests on one device in a single save. A test in a group schedule stops its
     * whole group; any other test is stopped alone. Two listed ids from the same group each
     * replace that group with a stopped copy of the group as read from the model.
     */
    public void stopIpSlaGroupSchedules(final Window parent, final DeviceSerial deviceSerial, final List<String> ids)
    {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(ids);
        if (!requireDeviceConfigCapability(parent, deviceSerial, false))
        {
            return;
        }
        if (!isDeviceIpSlaCapable(parent, deviceSerial))
        {
            return;
        }
        final DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
        if (deviceInfo == null)
        {
            LOGGER.debug(deviceSerial + " device info is null");
            return;
        }
        final String deviceName = deviceInfo.getSystemNameAndAddress();
        try
        {
            UiUtils.runWithProgressWindow(new Callable<Object>()
            {

                @Override
                public String call() throws Exception
                {
                    ConfigModel model = services.getConfigModelCache().getValue(deviceSerial);
                    IpSlaConfigure ipslaConfigure = new IpSlaConfigure(services, deviceSerial, model);
                    for (String ipslaId : ids)
                    {
                        if (model.isIpSlaScheduledInGroup(ipslaId))
                        {
                            IpSlaGroupSchedule groupSchedule = model.getIpSlaGroupScheduleWithIpSla(ipslaId);
                            groupSchedule = groupSchedule.stop();
                            ipslaConfigure.replaceIpSlaGroupSchedule(this, groupSchedule);
                        }
                        else
                        {
                            ipslaConfigure.stopIpSla(ipslaId);
                        }
                    }
                    ipslaConfigure.saveToRouter(parent);
                    return null;
                }
            },
                    parent, "Saving to device...");
        }
        catch (StaleConfigException sce)
        {
            LOGGER.warn("The device configuration has changed since you began making changes: " + deviceName + ".", sce);
            JOptionPane.showMessageDialog(parent, "Could not update the configuration for device " + deviceName + "."
                    + "\n",
                    "The device configuration has changed since you began making changes", JOptionPane.ERROR_MESSAGE);
        }
        catch (ConfigException ce)
        {
            LOGGER.error("Could not load the configuration from the device " + deviceName + ".", ce);
            JOptionPane.showMessageDialog(parent, "Could not load the configuration from the device " + deviceName + "."
                    + "\n" + ce.getUserMessage(),
                    "Error Loading Device Configuration", JOptionPane.ERROR_MESSAGE);
        }
        catch (InvalidChangeException ice)
        {
            LOGGER.error("Could not load the configuration from the device " + deviceName + ".", ice);
            JOptionPane.showMessageDialog(parent, "Could not save the configuration to the device " + deviceName + "."
                    + "\n" + ice.getMessage(),
                    "Invalid change", JOptionPane.ERROR_MESSAGE);
        }
        catch (Exception exception)
        {
            LOGGER.error("Could not load the configuration from the device " + deviceName + ".", exception);
            JOptionPane.showMessageDialog(parent, "Error occured load the configuration from the device " + deviceName + "."
                    + "\n" + exception.getMessage(), "Error Loading Device Configuration", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Starts tests on many devices under one cancellable progress window. An empty map returns
     * before any capability check. Devices the user cannot configure are dropped with one warning.
     * Each remaining device goes through startGroupsAndSingleTests, and a device that fails is
     * recorded by system name and address while the loop moves on. The names collected are shown
     * in one summary dialog at the end.
     */
    public void startAllIpSlaTestsForDevices(final Window parent, final Map<DeviceSerial, List<String>> testMap)
    {
        ValidationUtils.checkNull(testMap);
        if (testMap.isEmpty())
        {
            return;
        }
        if (!requireCapabilities(parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED))
        {
            return;
        }
        // Authorization is checked once before the worker starts, so the unauthorized-device
        // warning appears before any progress window.
        final List<DeviceSerial> authorizedDevices = getAuthorizedDeviceList(testMap.keySet(), parent);
        Cancellable<List<String>> cancellable = new Cancellable<List<String>>()
        {
            // Set by cancel from the progress window or by a CancellationException; it is checked
            // at the top of each device iteration, so cancelling takes effect between devices, not
            // within one.
            boolean cancelled = false;

            @Override
            public void cancel()
            {
                cancelled = true;
            }

            @Override
            public List<String> call()
                    throws Exception
            {
                List<String> errorDeviceList = new ArrayList<String>();
                for (DeviceSerial deviceSerial : authorizedDevices)
                {
                    if (cancelled)
                    {
                        LOGGER.debug("Cancelled");
                        break;
                    }
                    DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
                    if (deviceInfo == null)
                    {
                        LOGGER.debug(deviceSerial + " device info is null");
                        continue;
                    }
                    String nameAndAddress = deviceInfo.getSystemNameAndAddress();
                    // skip non-IPSLA devices
                    if (!isDeviceIpSlaCapable(parent, deviceSerial))
                    {
                        continue;
                    }
                    // now holds the start time, then is overwritten with the elapsed milliseconds
                    // for the debug log.
                    long now = TimeServiceUtil.getCurrentTimeMillis();
                    try
                    {
                        // A copy of the device's id list is passed on, so
                        // startGroupsAndSingleTests works on its own list rather than the caller's
                        // map entry.
                        List<String> ids = new ArrayList<String>(testMap.get(deviceSerial));
                        startGroupsAndSingleTests(deviceSerial, ids);
                        now = TimeServiceUtil.getCurrentTimeMillis() - now;
                        LOGGER.debug("Completed saving ip sla changes for device " + nameAndAddress + " took " + now);
                    }
                    catch (AsyncCacheLoadException acle)
                    {
                        LOGGER.error("Could not save the configuration to the device " + nameAndAddress + ".", acle);
                        now = TimeServiceUtil.getCurrentTimeMillis() - now;
                        LOGGER.debug("took " + now);
                        errorDeviceList.add(nameAndAddress);
                    }
                    catch (IncompatibleConfigException ice)
                    {
                        LOGGER.error("Could not save the configuration to the device " + nameAndAddress + ".", ice);
                        now = TimeServiceUtil.getCurrentTimeMillis() - now;
                        LOGGER.debug("took " + now);
                        errorDeviceList.add(nameAndAddress);
                    }
                    catch (StaleConfigException sce)
                    {
                        LOGGER.error("Could not save the configuration to the device " + nameAndAddress + ".", sce);
                        now = TimeServiceUtil.getCurrentTimeMillis() - now;
                        LOGGER.debug("took " + now);
                        errorDeviceList.add(nameAndAddress);
                    }
                    catch (InvalidChangeException ice)
                    {
                        LOGGER.error("Could not save the configuration to the device " + nameAndAddress + ".", ice);
                        now = TimeServiceUtil.getCurrentTimeMillis() - now;
                        LOGGER.debug("took " + now);
                        errorDeviceList.add(nameAndAddress);
                    }
                    catch (CliConfigureException cce)
                    {
                        LOGGER.error("Could not save the configuration to the device " + nameAndAddress + ".", cce);
                        now = TimeServiceUtil.getCurrentTimeMillis() - now;
                        LOGGER.debug("took " + now);
                        errorDeviceList.add(nameAndAddress);
                    }
                    catch (ConnectionUnavailableException cue)
                    {
                        LOGGER.error("Could not save the configuration to the device " + nameAndAddress + ".", cue);
                        now = TimeServiceUtil.getCurrentTimeMillis() - now;
                        LOGGER.debug("took " + now);
                        errorDeviceList.add(nameAndAddress);
                    }
                    catch (CancellationException ce)
                    {
                        LOGGER.info("user cancelled.");
                        cancelled = true;
                    }
                    catch (Exception e)
                    {
                        LOGGER.error("Error saving configuration to device " + nameAndAddress + ".", e);
                        now = TimeServiceUtil.getCurrentTimeMillis() - now;
                        LOGGER.debug("Exception took " + now + "ms");
                        errorDeviceList.add(nameAndAddress);
                    }
                }
                return errorDeviceList;
            }
        };

        // Collects the worker's failures here so the finally block can still show a summary when
        // runWithProgressWindow throws, in which case the list stays empty and nothing is shown.
        List<String> errorDeviceList = new ArrayList<String>();
        try
        {
            errorDeviceList.addAll(UiUtils.runWithProgressWindow(cancellable, parent, "Saving to device...", true));
        }
        catch (Exception exception)
        {
            LOGGER.error("Could not complete this peration: start all IP SLA tests.", exception);
        }
        finally
        {
            validateErrorListForDevices(parent, errorDeviceList);
        }

    }

    /**
     * Stops the listed tests on one device. Listed tests held by a group schedule are removed from
     * that group, and their ids are taken out of ids. The remaining ids are stopped one by one
     * through stopIpSlas before a single save. The caller's list is modified. Example: G holds 1
     * and 2 and ids is [2, 3]: G becomes {1}, ids becomes [3], and test 3 is stopped.
     */
    public void stopIpSlaTests(final Window parent, final DeviceSerial deviceSerial, final List<String> ids)
    {
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(ids);
        if (!requireDeviceConfigCapability(parent, deviceSerial, false))
        {
            return;
        }
        if (!isDeviceIpSlaCapable(parent, deviceSerial))
        {
            return;
        }
        DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
        if (deviceInfo == null)
        {
            LOGGER.debug(deviceSerial + " device info is null");
            return;
        }
        final String nameAndAddress = deviceInfo.getSystemNameAndAddress();

        try
        {
            UiUtils.runWithProgressWindow(new Callable<Object>()
            {
                @Override
                public String call() throws Exception
                {
                    ConfigModel model = services.getConfigModelCache().getValue(deviceSerial);
                    IpSlaConfigure ipslaConfigure = new IpSlaConfigure(services, deviceSerial, model);
                    boolean shouldSaveGroupSchedule = false;
                    for (IpSlaGroupSchedule groupSchedule : ipslaConfigure.getGroupSchedules())
                    {
                        // Iterating over a copy lets ids.remove run inside the loop without
                        // disturbing the iteration over the list being modified.
                        for (String ipslaId : new ArrayList<String>(ids))
                        {
                            if (groupSchedule.hasIpSla(ipslaId))
                            {
                                IpSla ipsla = ipslaConfigure.getIpSla(ipslaId);
                                groupSchedule = groupSchedule.removeIpSla(ipsla);
                                shouldSaveGroupSchedule = true;
                                ids.remove(ipslaId);
                            }
                        }
                        ipslaConfigure.replaceIpSlaGroupSchedule(this, groupSchedule);
                    }
                    ipslaConfigure.stopIpSlas(ids);
                    ipslaConfigure.saveToRouter(parent);
                    return null;
                }
            },
                    parent, "Saving to device...");
        }
        catch (ConfigException ce)
        {
            LOGGER.error("Could not load the configuration from the device " + nameAndAddress + ".", ce);
            JOptionPane.showMessageDialog(parent, "Could not load the configuration from the device " + nameAndAddress + "."
                    + "\n" + ce.getUserMessage(),
                    "Error Loading Device Configuration", JOptionPane.ERROR_MESSAGE);
        }
        catch (InvalidChangeException ice)
        {
            LOGGER.error("Could not load the configuration from the device " + nameAndAddress + ".", ice);
            JOptionPane.showMessageDialog(parent, "Could not save the configuration to the device " + nameAndAddress + "."
                    + "\n" + ice.getMessage(),
                    "Invalid change", JOptionPane.ERROR_MESSAGE);
        }
        catch (ConnectionUnconfiguredException cue)
        {
            JOptionPane.showMessageDialog(UiUtils.getParentWindow(parent), cue.getMessage());
        }
        catch (Exception exception)
        {
            LOGGER.error("Could not load the configuration from the device " + nameAndAddress + ".", exception);
            JOptionPane.showMessageDialog(parent, "Error occured while loading the device configuration: " + nameAndAddress + "."
                    + "\n" + exception.getMessage(), "Error Loading Device Configuration", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Stops tests on many devices under one cancellable progress window, collecting failed device
     * names for a single summary dialog. For each listed test it finds the first group schedule
     * holding it and replaces that group with a copy whose start time is the pending value; a test
     * in no group is stopped directly. Unlike the start batch, the loop has no IP SLA capability
     * check, and a device with an empty list is skipped without error.
     */
    public void stopAllIpSlaTestsForDevices(final Window parent,
            final Map<DeviceSerial, List<String>> testMap)
    {
        ValidationUtils.checkNull(testMap);
        if (testMap.isEmpty())
        {
            return;
        }
        if (!requireCapabilities(parent, Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED))
        {
            return;
        }
        final List<DeviceSerial> authorizedDevices = getAuthorizedDeviceList(testMap.keySet(), parent);
        Cancellable<List<String>> cancellable = new Cancellable<List<String>>()
        {
            // Checked at the top of each device iteration; cancel and a CancellationException both
            // set it, so stopping happens between devices.
            boolean cancelled = false;

            @Override
            public void cancel()
            {
                cancelled = true;
            }

            @Override
            public List<String> call()
                    throws Exception
            {
                Set<IpSlaGroupSchedule> groupSchedules;
                List<String> errorDeviceList = new ArrayList<String>();
                for (DeviceSerial deviceSerial : authorizedDevices)
                {
                    if (cancelled)
                    {
                        LOGGER.debug("Cancelled");
                        break;
                    }
                    DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);
                    if (deviceInfo == null)
                    {
                        LOGGER.debug(deviceSerial + " device info is null");
                        continue;
                    }
                    String nameAndAddress = deviceInfo.getSystemNameAndAddress();
                    long now = TimeServiceUtil.getCurrentTimeMillis();
                    try
                    {
                        LOGGER.debug("Begin saving ip sla changes for device: " + nameAndAddress);
                        ConfigModel model = services.getConfigModelCache().getValue(deviceSerial);
                        List<String> ids = new ArrayList<String>(testMap.get(deviceSerial));
                        // An empty list means nothing to stop on this device; continue skips it
                        // without loading anything into the error list.
                        if (ids.isEmpty())
                        {
                            LOGGER.debug(nameAndAddress + " no scheduled test to stop");
                            continue;
                        }
                        IpSlaConfigure ipslaConfigure = new IpSlaConfigure(services, deviceSerial, model);
                        LOGGER.debug("stopping " + ids.size() + " tests");
                        groupSchedules = new HashSet<IpSlaGroupSchedule>();
                        for (String ipslaId : ids)
                        {
                            IpSlaGroupSchedule modifiedGroupSchedule = null;
                            for (IpSlaGroupSchedule groupSchedule : ipslaConfigure.getGroupSchedules())
                            {
                                if (groupSchedule.hasIpSla(ipslaId))
                                {
                                    // setStartTime returns a modified copy. The group stays
                                    // configured with a pending start instead of being removed,
                                    // while the loop variable still refers to the unmodified
                                    // schedule.
                                    modifiedGroupSchedule = groupSchedule.setStartTime(IpSlaScheduleParams.START_TIME_PENDING.getCliName());
                                    groupSchedules.add(groupSchedule);
                                    // Only the first group holding the test is changed; later
                                    // groups are not checked.
                                    break;
                                }
                            }
                            if (modifiedGroupSchedule == null)
                            {
                                ipslaConfigure.stopIpSla(ipslaId);
                            }
                            else
                            {
                                ipslaConfigure.replaceIpSlaGroupSchedule(this, modifiedGroupSchedule);
                            }
                        }
                        // One save per device covers every group change and single stop made for
                        // it.
                        ipslaConfigure.saveToRouter(parent);
                        now = TimeServiceUtil.getCurrentTimeMillis() - now;
                        LOGGER.debug("Completed saving ip sla changes for device " + deviceInfo.getSystemNameAndAddress() + " took " + now + "ms");
                    }
                    catch (AsyncCacheLoadException acle)
                    {
                        LOGGER.error("Could not save the configuration to the device " + nameAndAddress + ".", acle);
                        now = TimeServiceUtil.getCurrentTimeMillis() - now;
                        LOGGER.debug("took " + now);
                        errorDeviceList.add(nameAndAddress);
                    }
                    catch (IncompatibleConfigException ice)
                    {
                        LOGGER.error("Could not save the configuration to the device " + nameAndAddress + ".", ice);
                        now = TimeServiceUtil.getCurrentTimeMillis() - now;
                        LOGGER.debug("took " + now);
                        errorDeviceList.add(nameAndAddress);
                    }
                    catch (StaleConfigException sce)
                    {
                        LOGGER.error("Could not save the configuration to the device " + nameAndAddress + ".", sce);
                        now = TimeServiceUtil.getCurrentTimeMillis() - now;
                        LOGGER.debug("took " + now);
                        errorDeviceList.add(nameAndAddress);
                    }
                    catch (InvalidChangeException ice)
                    {
                        LOGGER.error("Could not save the configuration to the device " + nameAndAddress + ".", ice);
                        now = TimeServiceUtil.getCurrentTimeMillis() - now;
                        LOGGER.debug("took " + now);
                        errorDeviceList.add(nameAndAddress);
                    }
                    catch (CliConfigureException cce)
                    {
                        LOGGER.error("Could not save the configuration to the device " + nameAndAddress + ".", cce);
                        now = TimeServiceUtil.getCurrentTimeMillis() - now;
                        LOGGER.debug("took " + now);
                        errorDeviceList.add(nameAndAddress);
                    }
                    catch (ConnectionUnavailableException cue)
                    {
                        LOGGER.error("Could not save the configuration to the device " + nameAndAddress + ".", cue);
                        now = TimeServiceUtil.getCurrentTimeMillis() - now;
                        LOGGER.debug("took " + now);
                        errorDeviceList.add(nameAndAddress);
                    }
                    catch (CancellationException ce)
                    {
                        LOGGER.info("user cancelled.");
                        cancelled = true;
                    }
                    catch (Exception e)
                    {
                        LOGGER.error("Error saving configuration to device " + nameAndAddress + ".", e);
                        now = TimeServiceUtil.getCurrentTimeMillis() - now;
                        LOGGER.debug("Exception took " + now + "ms");
                        errorDeviceList.add(nameAndAddress);
                    }
                }
                return errorDeviceList;
            }

        };
        List<String> errorDeviceList = new ArrayList<String>();
        try
        {
            // Unlike the start batch, no fourth argument is passed to runWithProgressWindow here.
            errorDeviceList.addAll(UiUtils.runWithProgressWindow(cancellable, parent, "Saving to device..."));
        }
        catch (Exception exception)
        {
            LOGGER.error("Could not complete this peration: stop all IP SLA tests.", exception);
        }
        finally
        {
            validateErrorListForDevices(parent, errorDeviceList);
        }
    }

    /**
     * Splits the serials by whether the current user has configure access, keeping the order of
     * the given collection. Any unauthorized serial triggers one warning dialog for all of them,
     * and only the authorized list is returned.
     */
    private List<DeviceSerial> getAuthorizedDeviceList(Collection<DeviceSerial> deviceSerials, Window parent)
    {
        List<DeviceSerial> authorizedDevices = new ArrayList<DeviceSerial>();
        List<DeviceSerial> unAuthorizedDevices = new ArrayList<DeviceSerial>();
        for (DeviceSerial serial : deviceSerials)
        {
            if (currentUserManager.getDeviceAccess().hasConfigureAccess(serial))
            {
                authorizedDevices.add(serial);
            }
            else
            {
                unAuthorizedDevices.add(serial);
            }

        }
        if (unAuthorizedDevices.size() > 0)
        {
            ClientDialogs.showMultipleUnauthorizedDeviceAccessWarningDialog(parent);
        }
        return authorizedDevices;
    }

    /**
     * Shows nothing for an empty list. Otherwise it writes one error dialog listing each name on
     * its own line, owned by the main frame when no parent is given. Example: ["A", "B"] produces
     * the header, a blank line, then "A" and "B" on separate lines.
     */
    private void validateErrorListForDevices(Window parent, List<String> errorDeviceList)
    {
        if (errorDeviceList.isEmpty())
        {
            return;
        }
        if (parent == null)
        {
            parent = services.getClientActions().getMainFrame();
        }
        String deviceList = "";
        for (String deviceName : errorDeviceList)
        {
            deviceList += deviceName + "\n";
        }
        JOptionPane.showMessageDialog(parent, "Could not load from or save to the following device(s): "
                + "\n\n " + deviceList,
                "Error loading or saving Device Configuration(s)",
                JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Builds the IP SLA reporting frame. Canned and custom reports are each sorted by name. Custom
     * reports from the report manager are marked as not canned. Save, save-as, remove, print and
     * export actions are wired to the frame. An SdfConfigListener on the frame is registered with
     * the config manager and removed in windowClosing. The tree is expanded, the first canned
     * report selected, and the frame placed relative to the main frame. The caller makes it
     * visible.
     */
    public IpslaReportingFrame getIpslaReportFrame()
    {
        List<CustomReport> cannedReports = getCannedReports();
        Comparator<CustomReport> nameComparator = new Comparator<CustomReport>()
        {
            @Override
            public int compare(CustomReport left, CustomReport right)
            {
                return left.getName().compareTo(right.getName());
            }
        };
        Collections.sort(cannedReports, nameComparator);
        // The list is a new ArrayList, but the report objects inside are the report manager's own,
        // so the canned-flag change below applies to those shared objects.
        List<CustomReport> customReports = new ArrayList<CustomReport>(services.getReportManager().getCustomReports());
        for (CustomReport customReport : customReports)
        {
            customReport.setIsCannedReportFlag(false);
        }
        Collections.sort(customReports, nameComparator);
        final IpslaReportPanelFactory ipslaReportPanelFactory = new IpslaReportPanelFactory(services);
        final IpslaReportingFrame ipslaReportFrame = new IpslaReportingFrame(services, ipslaReportPanelFactory);
        ipslaReportFrame.setTitle("IP SLA Reports");
        ipslaReportFrame.addCannedReports(cannedReports);
        ipslaReportFrame.addCustomReports(customReports);
        ipslaReportFrame.setSaveAction(new IpslaSaveReportAction(services, ipslaReportFrame));
        ipslaReportFrame.setSaveAsAction(new IpslaSaveAsReportAction(services, ipslaReportFrame));
        ipslaReportFrame.setRemoveAction(new IpslaRemoveReportAction(services, ipslaReportFrame));
        ipslaReportFrame.setPrintAction(new IpslaPrintReportAction(services, ipslaReportFrame));
        ipslaReportFrame.setExportAction(new IpslaExportReportAction(services, ipslaReportFrame));
        SdfConfigManager configManager = services.getSdfConfigManager();

        final SdfConfigListener listener = new IpslaCustomReportListener(ipslaReportFrame);
        configManager.addSdfConfigListener(listener);
        TreeUtils.expandAll(ipslaReportFrame.getReportsTree());
        ipslaReportFrame.setSize(new Dimension(1200, 768));
        ipslaReportFrame.addWindowListener(new WindowAdapter()
        {
            @Override
            public void windowClosing(WindowEvent e)
            {
                // Each frame removes its own listener when it closes.
                configManager.removeSdfConfigListener(listener);
            }
        });
        // getCannedReports always returns six reports, so index 0 exists; after the sort it is the
        // canned report whose name sorts first.
        ipslaReportFrame.selectReport(cannedReports.get(0));
        ipslaReportFrame.setLocationRelativeTo(services.getClientActions().getMainFrame());
        return ipslaReportFrame;
    }

    /**
     * Builds fresh canned report objects on each call, one for each of six report types, each
     * covering the last hour. The order here is not kept by getIpslaReportFrame, which sorts by
     * name.
     */
    public ArrayList<CustomReport> getCannedReports()
    {
        final ArrayList<CustomReport> cannedReports = new ArrayList<CustomReport>();
        CustomReport overallReport = new IpslaOverallHealthReport(ReportRange.LAST_HOUR);
        CustomReport singleTypeReport = new IpslaSingleTypeHealthReport(ReportRange.LAST_HOUR);
        CustomReport systemOverallReport = new IpslaSystemHealthReport(ReportRange.LAST_HOUR);
        CustomReport singleTimeSeriesReport = new IpslaSingleTestTimeSeriesReport(ReportRange.LAST_HOUR);
        CustomReport videoOperationTimeSeriesReport = new IpslaVideoOperationTSReport(ReportRange.LAST_HOUR);
        CustomReport videoOperationThresholdReport = new IpslaVideoOperationThresholdReport(ReportRange.LAST_HOUR);
        cannedReports.add(singleTypeReport);
        cannedReports.add(overallReport);
        cannedReports.add(systemOverallReport);
        cannedReports.add(singleTimeSeriesReport);
        cannedReports.add(videoOperationTimeSeriesReport);
        cannedReports.add(videoOperationThresholdReport);
        return cannedReports;
    }

    /**
     * Reads only the cache and never loads, so it returns null for a device whose model is not
     * cached, the same case handleToggleResponder tests for before loading.
     */
    public ConfigModel getConfigModel(DeviceSerial serial)
    {
        return services.getConfigModelCache().getCachedValue(serial);
    }
}
