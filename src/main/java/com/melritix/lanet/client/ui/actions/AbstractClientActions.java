package com.melritix.lanet.client.ui.actions;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.service.ClientSessionInfo;
import com.melritix.lanet.client.ex.ExceptionToUserMessageConverter;
import com.melritix.lanet.client.ui.dialogs.ClientDialogs;
import com.melritix.lanet.client.ui.dialogs.SDFSaveStartupConfig;
import com.melritix.lanet.client.ui.wizard.AddDeviceWizardUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.core.service.FileLocations;
import com.melritix.lanet.commons.core.settings.ConnectionSettingsManager;
import com.melritix.lanet.commons.core.settings.CurrentUserConnectionSettingsManager;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.CurrentUserManager;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.remote.service.DeviceCacheManager;
import com.melritix.lanet.commons.remote.service.DeviceCacheManagerAsync;
import com.melritix.lanet.server.core.capability.CapabilityAccessService;
import com.melritix.lanet.server.core.remote.properties.RemotePropertiesService;

import java.awt.Window;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base class for client action handlers. Every service field stays null until setClientServices is
 * called, so all methods except setMainFrame and getMainFrame must run after it.
 */
public abstract class AbstractClientActions {

    private static final Logger LOGGER = LogManager.getLogger();

    protected ClientServices services;
    protected ClientPreferences preferences;
    protected ClientSessionInfo clientSessionInfo;
    protected CurrentUserManager currentUserManager;
    protected LicenseFeatures licenseFeatures;
    protected CapabilityAccessService capabilityAccessService;
    protected SdfConfigManager sdfConfigManager;
    protected RemotePropertiesService remotePropertiesService;
    protected ConnectionSettingsManager connectionSettingsManager;
    protected CurrentUserConnectionSettingsManager currentUserConnectionSettingsManager;
    protected FileLocations fileLocations;
    protected DeviceCacheManager deviceCacheManager;
    protected DeviceCacheManagerAsync deviceCacheManagerAsync;

    protected AddDeviceWizardUtils wizardUtils;

    protected JFrame mainFrame;

    /**
     * Reads each service from the given ClientServices once and keeps it, so a later change in
     * what ClientServices returns is not seen here. A null argument is rejected before any field
     * changes.
     */
    public void setClientServices(ClientServices services) {
        if (services == null) {
            throw new IllegalArgumentException("services is null");
        }

        this.services = services;
        this.currentUserManager = services.getCurrentUserManager();
        this.clientSessionInfo = services.getClientSessionInfo();
        this.licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();
        this.capabilityAccessService = services.getCapabilityAccessService();
        this.sdfConfigManager = services.getSdfConfigManager();
        this.connectionSettingsManager = services.getConnectionSettingsManager();
        this.currentUserConnectionSettingsManager = services.getCurrentUserConnectionSettingsManager();
        this.fileLocations = services.getFileLocations();
        this.deviceCacheManager = services.getDeviceCacheManager();
        this.deviceCacheManagerAsync = services.getDeviceCacheManagerAsync();
        this.remotePropertiesService = services.getRemotePropertiesService();
        this.wizardUtils = new AddDeviceWizardUtils(services);
        this.preferences = services.getClientPreferences();
    }

    /**
     * Prompts the user (if enabled) for confirmation to save the running
     * configuration. Returns true if the user confirms the save.
     */
    protected boolean handlePromptSaveRunningConfig(Window parent, DeviceSerial deviceSerial) {
        // Starts as NO_OPTION, so when the "saveToStartup" confirmation preference is off this
        // returns false and the caller does not save.
        int choice = JOptionPane.NO_OPTION;
        if (preferences.getConfirmDlgPreference("saveToStartup")) {
            choice = SDFSaveStartupConfig.showSDFConfirmationDialog(preferences, sdfConfigManager.getDeviceInfo(deviceSerial), parent, "saveToStartup");
        }
        return choice == JOptionPane.YES_OPTION;
    }

    /**
     * Saves the running-config to the startup-config, optionally prompting the
     * user for permission.
     */
    public void handleSaveRunningConfigToStartup(Window parent, DeviceSerial serial, boolean requiresUserConfirmation) {

        DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(serial);

        // A device unknown to the config manager throws before any capability check or dialog.
        if (deviceInfo == null) {
            throw new IllegalArgumentException("invalid device info");
        }

        // Requires the advanced configure capability, because partialConfig is false. On false the
        // user has already seen an unauthorized dialog, so this returns quietly.
        if (!requireDeviceConfigCapability(parent, serial, false)) {
            return;
        }

        // With confirmation required, the save happens only if the "saveToStartup" dialog
        // preference is on and the user answers YES. With the preference off, nothing is saved.
        if (requiresUserConfirmation) {
            if (preferences.getConfirmDlgPreference("saveToStartup") && handlePromptSaveRunningConfig(parent, serial)) {
                saveRunningConfigToStartup(parent, serial);
            }
        } else {
            saveRunningConfigToStartup(parent, serial);
        }
    }

    /**
     * Handles the display of an error message whenever the attempt to save to
     * startup config fails.
     */
    private void handleFailedSaveRunningConfigToStartup(DeviceSerial deviceSerial, Window parent, Exception e) {

        // Used as the dialog title only when the device is no longer known to the config manager.
        String title = "Save to Startup Config";
        DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(deviceSerial);

        if (deviceInfo != null) {
            String deviceName = deviceInfo.getSystemNameAndAddress();
            title = deviceName;
        }

        String causeMessage = ExceptionToUserMessageConverter.forLoadConfigModel(e);
        String message = "Could not save the running config to the startup config.\n" + causeMessage;
        handleFailedOperationMessage(parent, title, message);
    }

    /**
     * Saves the running-config to the startup-config through the device config
     * manager, displaying a progress window while the operation is in progress.
     */
    private void saveRunningConfigToStartup(final Window parent, final DeviceSerial serial) {

        // CLI and connection failures are caught inside the task, logged and reported there. Any
        // exception reaching the outer catch is reported without logging.
        try {
            UiUtils.runWithProgressWindow(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    try {
                        services.getDeviceConfigManager().saveRunningConfigToStartupConfig(parent, serial, false);
                    } catch (CliConfigureException e) {
                        LOGGER.error("", e);
                        // This may run off the event dispatch thread. handleFailedOperationMessage
                        // posts the dialog to that thread when needed.
                        handleFailedSaveRunningConfigToStartup(serial, parent, e);
                    } catch (ConnectionUnavailableException e) {
                        LOGGER.error("", e);
                        handleFailedSaveRunningConfigToStartup(serial, parent, e);
                    }
                    return null;
                }
            }, parent, "Saving Running Config...");
        } catch (Exception e) {
            handleFailedSaveRunningConfigToStartup(serial, parent, e);
        }
    }

    /**
     * Sets the main frame of the client.
     */
    public void setMainFrame(JFrame mainFrame) {
        if (mainFrame == null) {
            throw new IllegalArgumentException("mainFrame is null");
        }
        this.mainFrame = mainFrame;
    }

    public JFrame getMainFrame() {
        return mainFrame;
    }

    /**
     * Notify user of failed operation
     */
    protected void handleFailedOperationMessage(final Window parent, final String title, final String message) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                JOptionPane.showMessageDialog(parent, message, title, JOptionPane.ERROR_MESSAGE);
            }
        };

        // Swing dialogs must be shown on the event dispatch thread. On it, the modal dialog shows
        // at once and blocks the caller. From any other thread it is queued, and this method
        // returns immediately.
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }

    /**
     * Same as requireCapabilitiesWithUnauthorizedErrorDialog with the dialog always shown.
     */
    public boolean requireCapabilities(Window parent, Capability... capabilities) {
        return requireCapabilitiesWithUnauthorizedErrorDialog(parent, true, capabilities);
    }

    /**
     * Requires the current user to be given an array of capabilities. If the
     * user does not have the required capabilities, then an optional
     * unauthorized dialog is displayed.
     */
    public boolean requireCapabilitiesWithUnauthorizedErrorDialog(Window parent, boolean showUnauthorizedErrorDialog, Capability... capabilities) {
        if (!currentUserManager.hasCapabilities(capabilities)) {
            if (showUnauthorizedErrorDialog) {
                ClientDialogs.showUnauthorizedErrorDialog(parent);
            }
            return false;
        }
        return true;
    }

    /**
     * Requires the current user to have the capability to configure
     * the selected device. The user's capabilities as well as
     * configuration priviledges for the device are checked.
     */
    public boolean requireDeviceConfigCapability(Window parent, DeviceSerial serial, boolean partialConfig) {

        // verify user capabilities
        Capability requiredCapability = partialConfig ? Capability.CONFIGURE_REMOTE_DEVICE_BASIC : Capability.CONFIGURE_REMOTE_DEVICE_ADVANCED;
        // Partial configuration needs the basic capability, full needs advanced. The per-device
        // access check runs only when this passes, so the user sees at most one dialog.
        boolean authorized = currentUserManager.hasCapabilities(requiredCapability);

        if (!authorized) {
            // not authorized to configure any devices
            ClientDialogs.showUnauthorizedErrorDialog(parent);
        } else {
            // check if user is authorized to configure this device
            authorized = currentUserManager.getDeviceAccess().hasConfigureAccess(serial);
            if (!authorized) {
                ClientDialogs.showUnauthorizedDeviceAccessErrorDialog(parent);
            }
        }

        return authorized;
    }

    /**
     * Requires access to a set of capabilities. Access is requested from the
     * capability access service.
     * 
     * Access remains as granted until the releaseCapabilityAccess method is
     * called which returns access of the capabilities.
     * 
     * If access to the capabilities is granted, a set containing the
     * capabilities is returned. Otherwise an empty set is returned and a dialog
     * is displayed to the user if showErrorDialog parameter is set to true.
     */
    public Set<Capability> requireCapabilityAccess(Window parent, boolean showErrorDialog, final Capability... requiredCapabilities) {

        // The request runs on the shared executor, but future.get() below makes the calling thread
        // wait for it. This method blocks until the service answers.
        Future<Set<Capability>> future = ThreadManagement.getSharedExecutorService().submit(new Callable<Set<Capability>>() {

            @Override
            public Set<Capability> call() throws Exception {

                Set<Capability> requestAccess = services.getCapabilityAccessService().requestAccess(Arrays.asList(requiredCapabilities));
                return requestAccess;

            }
        });

        try {

            // On returning, the access to the capabilities are granted and the return
            // set contains the capabilities.
            return future.get();

        } catch (InterruptedException | ExecutionException e) {

            // On an exception the access is denied.
            AuthorizationException ae = null;

            // An ExecutionException wraps the exception thrown by the service. Any other cause,
            // including an interrupt, is turned into a new AuthorizationException carrying only
            // the message.
            if (e.getCause() instanceof AuthorizationException) {
                ae = (AuthorizationException) e.getCause();
            } else {
                ae = new AuthorizationException(e.getMessage());
            }

            if (showErrorDialog) {
                ClientDialogs.showCapabilityAccessNotAvailableErrorDialog(parent, ae);
            }

            // An empty set means access was denied. releaseCapabilityAccess ignores empty sets, so
            // callers can pass this result back unconditionally.
            return Collections.emptySet();
        }

    }

    /**
     * Requires access to a set of capabilities. Access is requested from the
     * capability access service. If access was denied then a dialog is
     * displayed to the user.
     * 
     * Access remains as granted until the releaseCapabilityAccess method is
     * called which returns access of the capabilities.
     * 
     * If access to the capabilities is granted, a set containing the
     * capabilities is returned. Otherwise an empty set is returned.
     */
    public Set<Capability> requireCapabilityAccessWithErrorDialog(Window parent, final Capability... requiredCapabilities) {
        return requireCapabilityAccess(parent, true, requiredCapabilities);

    }

    /**
     * Attempts to get access to the given required capabilities. If access to
     * the capabilities fails, a user prompt is triggered to either continue or
     * abort.
     */
    public ImmutablePair<Boolean, Set<Capability>> requireCapabilityAccessWithContinuationPrompt(Window parent, final Capability... requiredCapabilities) {

        // Result pair: (true, granted set) on success, or (user's YES answer, empty set) on
        // failure. A caller may proceed with no capabilities held.
        boolean proceed = false;
        Set<Capability> capabilityAccess = new HashSet<Capability>();

        Future<Set<Capability>> future = ThreadManagement.getSharedExecutorService().submit(new Callable<Set<Capability>>() {
            @Override
            public Set<Capability> call() throws Exception {
                Set<Capability> requestAccess = services.getCapabilityAccessService().requestAccess(Arrays.asList(requiredCapabilities));
                return requestAccess;

            }
        });

        try {

            // Set before get() so a failure is decided only by the prompt in the catch block.
            proceed = true;
            capabilityAccess.addAll(future.get());

        } catch (InterruptedException | ExecutionException e) {

            AuthorizationException ae = null;

            // ae stays null when the failure is not an AuthorizationException, for example on
            // interrupt, and the prompt receives null.
            if (e.getCause() instanceof AuthorizationException) {
                ae = (AuthorizationException) e.getCause();
            }

            int answer = ClientDialogs.showCapabilityAccessNotAvailableContinuePrompt(parent, ae);
            proceed = (answer == JOptionPane.YES_OPTION);

        }

        return new ImmutablePair<Boolean, Set<Capability>>(proceed, capabilityAccess);

    }

    /**
     * Releases access to the given set of capabilities in a background thread.
     */
    public void releaseCapabilityAccess(final Set<Capability> access) {

        // An empty set, such as a denied request, skips the background call. Release is
        // asynchronous: this returns before the service has released access.
        if (access.size() > 0) {

            ThreadManagement.performInThread(new Runnable() {
                @Override
                public void run() {
                    services.getCapabilityAccessService().releaseAccess(access);

                }
            }, "Releasing capability access...");

        }

    }

}
