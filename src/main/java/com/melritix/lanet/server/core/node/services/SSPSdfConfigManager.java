/*
 * Serves the config-manager remote service by delegating configuration reads and writes to a
 * ReplicateSdfConfigManager, and fans config events out to client streams grouped by user. For
 * each username with open streams it keeps one UserRestrictedSdfConfigListener, registered with
 * the delegate, which owns a recipient list holding that user's client streams. addSdfConfigStream
 * and removeSdfConfigStream add and drop streams, and RecipientCallback drops the whole listener
 * when its recipient list empties. Device events and state snapshots are filtered by the user's
 * UserDeviceAccess, and UserDeviceAccessChangeListener swaps in new access and sends device added
 * and removed events for the difference. The username map shared by these paths is only read or
 * changed while holding listenerLock.
 */
package com.melritix.lanet.server.core.node.services;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.propnode.PropNode;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.topology.GenericNetworkObjectId;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.device.InterfaceId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientListCallback;
import com.melritix.lanet.commons.core.camel.clientstream.RecipientRemovedEvent;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.configmanager.AlertStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportBulkEvent;
import com.melritix.lanet.commons.core.configmanager.CustomReportEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigBulkEvent;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.FlowStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectBulkEvent;
import com.melritix.lanet.commons.core.configmanager.GenericNetworkObjectConfigEvent;
import com.melritix.lanet.commons.core.configmanager.ImmutableSubnetOverrideSettings;
import com.melritix.lanet.commons.core.configmanager.IpslaThresholdEvent;
import com.melritix.lanet.commons.core.configmanager.LongTermFlowStoreConfigEvent;
import com.melritix.lanet.commons.core.configmanager.NodeConfigEvent;
import com.melritix.lanet.commons.core.configmanager.ReportScheduleEvent;
import com.melritix.lanet.commons.core.configmanager.SampleBaseConfig;
import com.melritix.lanet.commons.core.configmanager.SdfConfigListener;
import com.melritix.lanet.commons.core.configmanager.SnmpStoreSampleBaseConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideInterfaceEvent;
import com.melritix.lanet.commons.core.configmanager.SubnetOverrideSettings;
import com.melritix.lanet.commons.core.discovery.model.DeviceConfig;
import com.melritix.lanet.commons.core.ipsla.IpslaThresholdSettings;
import com.melritix.lanet.commons.core.report.CustomReport;
import com.melritix.lanet.commons.core.report.ReportSchedule;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.snmp.UnspecifiedSnmpConnectionSettingsSpec;
import com.melritix.lanet.commons.core.topology.GenericNetworkObject;
import com.melritix.lanet.commons.core.user.NoSuchUserException;
import com.melritix.lanet.commons.core.user.UserDeviceAccess;
import com.melritix.lanet.commons.core.user.UserManagerBulkEvent;
import com.melritix.lanet.commons.core.user.UserManagerEvent;
import com.melritix.lanet.commons.core.user.UserManagerListener;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.device.DeviceSettings;
import com.melritix.lanet.commons.node.NodeDevice;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.remote.dto.state.ConfigManagerStateDto;
import com.melritix.lanet.commons.remote.dto.state.DeviceStateDto;
import com.melritix.lanet.commons.remote.listener.ReplicateSdfConfigListener;
import com.melritix.lanet.remote.service.SdfConfigManagerService;
import com.melritix.lanet.server.core.services.ReplicateSdfConfigManager;
import com.melritix.lanet.server.core.user.UserManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSPSdfConfigManager implements SdfConfigManagerService {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Holds the real configuration; the setters, getters and bulk methods below forward to it, and
     * per-user listeners are registered on it to receive config events.
     */
    private final ReplicateSdfConfigManager configManager;
    private final UserManager userManager;
    private final ClientStreamSender sender;

    /**
     * Monitor for usernameToConfigListenersMap and for the register and unregister calls on
     * configManager that go with each map change, so both happen as one step for stream adds,
     * stream removals, recipient-list cleanup and access changes.
     */
    private final Object listenerLock = new Object();
    @GuardedBy("listenerLock")
    private final Map<String, UserRestrictedSdfConfigListener> usernameToConfigListenersMap;

    public SSPSdfConfigManager(final ReplicateSdfConfigManager configManager,
                               final UserManager userManager,
                               final ClientStreamSender sender) {
        // The map is created before the access-change listener is registered below, because that
        // listener reads the map as soon as the user manager reports a change.
        this.usernameToConfigListenersMap = new HashMap<>();

        ValidationUtils.checkNull(configManager);
        ValidationUtils.checkNull(userManager);
        ValidationUtils.checkNull(sender);
        this.configManager = configManager;
        this.userManager = userManager;
        // From here on, every USER_DEVICE_ACCESS_CHANGED event for a user with open streams
        // updates that user's listener and sends the device differences to its streams.
        this.userManager.addUserManagerListener(new UserDeviceAccessChangeListener());
        this.sender = sender;
    }

    private void logConfigManagerInvocation(final DeviceSerial deviceSerial, final Supplier<String> message) {
    }

    private void logConfigManagerInvocation(final Supplier<String> message) {
    }

    public boolean addDevice(final DeviceInfo deviceInfo,
                             final DeviceSettings deviceSettings,
                             final CliConnectionSettings cliConnectionSettings,
                             final SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
        logConfigManagerInvocation(deviceInfo.getSerial(), () -> "addDevice() invoked for " + deviceInfo.getSystemName() + " (" + deviceInfo.getSerial().getSerialString() + ")");
        // Returns the delegate's result unchanged; the logging hook above only receives a
        // supplier, so the message string is built only if the hook calls it.
        return this.configManager.addDevice(deviceInfo, deviceSettings, cliConnectionSettings, snmpConnectionSettingsSpec);
    }

    public boolean addDevice(final NodeId nodeId,
                             final DeviceInfo deviceInfo,
                             final DeviceSettings deviceSettings,
                             final CliConnectionSettings cliConnectionSettings,
                             final SnmpConnectionSettingsSpec snmpConnectionSettingsSpec) {
        logConfigManagerInvocation(deviceInfo.getSerial(), () -> "addDevice() invoked for " + deviceInfo.getSystemName() + " (" + deviceInfo.getSerial().getSerialString() + ")");
        // Same as the overload above but passes nodeId through so the delegate knows which node
        // the device belongs to.
        return this.configManager.addDevice(nodeId, deviceInfo, deviceSettings, cliConnectionSettings, snmpConnectionSettingsSpec);
    }


    @Override
    public boolean addDeviceBulk(final NodeId nodeId, final Collection<DeviceConfig> devices) {
        logConfigManagerInvocation(() -> "addDeviceBulk() invoked with " + devices);
        return this.configManager.addDeviceBulk(nodeId, devices);
    }

    @Override
    public boolean removeDevice(final DeviceSerial serial) {
        logConfigManagerInvocation(serial, () -> "removeDevice() invoked for " + serial.getSerialString());
        return this.configManager.removeDevice(serial);
    }

    @Override
    public void removeDeviceBulk(final Collection<DeviceSerial> serials, final String activityDescription) {
        logConfigManagerInvocation(() -> "removeDeviceBulk() invoked with " + serials);
        this.configManager.removeDeviceBulk(serials, activityDescription);
    }

    /**
     * Builds the full, unfiltered state; per-user filtering is applied only in sanitizeState when
     * state reaches a UserRestrictedSdfConfigListener.
     */
    @Override
    public ConfigManagerStateDto getConfigManagerState() {
        final List<DeviceStateDto> deviceStates = new ArrayList<>();
        // One DeviceStateDto per node device, pairing its node id with the info and settings
        // looked up from the delegate by serial.
        for (final NodeDevice nodeDevice : this.configManager.getNodeDevices()) {
            final DeviceSerial serial = nodeDevice.getDeviceSerial();
            final DeviceInfo deviceInfo = this.configManager.getDeviceInfo(serial);
            final DeviceSettings deviceSettings = this.configManager.getDeviceSettings(serial);
            final DeviceStateDto deviceState = new DeviceStateDto(nodeDevice.getNodeId(), deviceInfo, deviceSettings);
            deviceStates.add(deviceState);
        }
        // Everything except the device list is taken from configManager as is; the cast requires
        // the delegate's subnet override settings to be an ImmutableSubnetOverrideSettings,
        // otherwise a ClassCastException is thrown.
        return new ConfigManagerStateDto(deviceStates, this.configManager.getGenericNetworkObjects(),
                this.configManager.getSnmpStoreConfig(),
                this.configManager.getFlowStoreConfig(),
                this.configManager.getAlertStoreConfig(),
                this.configManager.getCustomReports(),
                this.configManager.getIpslaThresholdSettings(),
                this.configManager.getReportSchedule(), (ImmutableSubnetOverrideSettings) this.configManager.getSubnetOverrideSettings());
    }

    /**
     * These device and store setters forward straight to configManager with no null checks at this
     * level, unlike the generic network object collection and custom report methods.
     */
    public void setDeviceSettings(final DeviceSerial serial, final DeviceSettings settings) {
        this.configManager.setDeviceSettings(serial, settings);
    }

    public void setDeviceSettingsBulk(final Map<DeviceSerial, DeviceSettings> settingsMap) {
        this.configManager.setDeviceSettingsBulk(settingsMap);
    }

    public void setDeviceInfo(final DeviceSerial serial, final DeviceInfo deviceInfo) {
        this.configManager.setDeviceInfo(serial, deviceInfo);
    }

    public void setDeviceInfoBulk(final Map<DeviceSerial, DeviceInfo> deviceInfoMap) {
        this.configManager.setDeviceInfoBulk(deviceInfoMap);
    }

    @Override
    public boolean addGenericNetworkObject(final GenericNetworkObject genericNetworkObject) {
        return this.configManager.addGenericNetworkObject(genericNetworkObject);
    }

    @Override
    public void setGenericNetworkObject(final GenericNetworkObject genericNetworkObject) {
        this.configManager.setGenericNetworkObject(genericNetworkObject);
    }

    @Override
    public boolean removeGenericNetworkObject(final GenericNetworkObjectId id) {
        return this.configManager.removeGenericNetworkObject(id);
    }

    @Override
    public void removeGenericNetworkObjects(final Collection<GenericNetworkObject> gnos) {
        // A null collection is rejected here before it reaches the delegate;
        // addGenericNetworkObjects and the custom report, IPSLA and schedule methods guard their
        // arguments the same way.
        ValidationUtils.checkNull(gnos);
        this.configManager.removeGenericNetworkObjects(gnos);
    }

    public void setFlowStoreConfig(final SampleBaseConfig flowStoreConfig) {
        this.configManager.setFlowStoreConfig(flowStoreConfig);
    }

    public void setLongTermFlowStoreConfig(final SampleBaseConfig longTermFlowStoreConfig) {
        this.configManager.setLongTermFlowStoreConfig(longTermFlowStoreConfig);
    }

    public void setAlertStoreConfig(final SampleBaseConfig alertStoreConfig) {
        this.configManager.setAlertStoreConfig(alertStoreConfig);
    }

    public void setSnmpStoreConfig(final SampleBaseConfig snmpStoreConfig) {
        this.configManager.setSnmpStoreConfig(snmpStoreConfig);
    }

    /**
     * Attaches the caller's client stream to the per-user listener for the session's username,
     * creating and registering that listener on the user's first stream, then asks configManager
     * to fire its state.
     */
    @Override
    public void addSdfConfigStream(final SdfConfigListener listener) {
        ValidationUtils.checkNull(listener);
        // The username comes from the calling thread's session; without one no stream is attached,
        // a warning is logged, and the state is still fired at the end.
        final String username = CurrentSession.getUsernameOrNull();
        if (username != null) {
            synchronized (listenerLock) {
                UserRestrictedSdfConfigListener restrictedListener = this.usernameToConfigListenersMap.get(username);
                try {
                    // Looked up before any map change, so a NoSuchUserException leaves the map and
                    // the delegate's listener set untouched and only logs an error.
                    final UserDeviceAccess userDeviceAccess = this.userManager.getUserDeviceAccess(username);
                    if (restrictedListener == null) {
                        // First stream for this user: a new recipient list gets a callback that
                        // cleans up when it empties, and the listener is put in the map and
                        // registered with configManager exactly once per user.
                        final ClientStreamSender.RecipientList newRecipientList = sender.createRecipientList();
                        newRecipientList.addRecipientCallback(new RecipientCallback(username));
                        restrictedListener = new UserRestrictedSdfConfigListener(newRecipientList, userDeviceAccess);
                        this.usernameToConfigListenersMap.put(username, restrictedListener);
                        this.configManager.addSdfConfigListener(restrictedListener);
                    }
                    final ClientStreamSender.RecipientList recipientList = restrictedListener.getRecipientList();
                    // Every further stream of the same user is added as another recipient of that
                    // single listener, so all of the user's streams share one registration and one
                    // device access.
                    recipientList.addRecipient(sender.getClientStreamId(listener));
                } catch (final NoSuchUserException nsue) {
                    LOGGER.error("User " + username + " not found. Some clients will not receive config manager events", nsue);
                }
            }
        } else {
            LOGGER.warn(new IllegalStateException("username is null"));
        }
        // Runs on every path, including a missing username or unknown user, so the state is fired
        // even when no stream was attached.
        this.configManager.fireState();
    }

    @Override
    public void removeSdfConfigStream(final SdfConfigListener listener) {
        ValidationUtils.checkNull(listener);
        final String username = CurrentSession.getUsernameOrNull();
        if (username != null) {
            synchronized (listenerLock) {
                // A username with no entry has no registered listener, so there is nothing to
                // detach.
                final UserRestrictedSdfConfigListener restrictedListener = this.usernameToConfigListenersMap.get(username);
                if (restrictedListener != null) {
                    restrictedListener.getRecipientList().removeRecipient(sender.getClientStreamId(listener));
                    // Last stream of this user gone: stop forwarding config events to it
                    if (restrictedListener.getRecipientList().size() == 0) {
                        this.usernameToConfigListenersMap.remove(username);
                        this.configManager.removeSdfConfigListener(restrictedListener);
                    }
                }
            }
        } else {
            LOGGER.warn(new IllegalStateException("username is null"));
        }
    }

    /**
     * Returns the state filtered for one user: with effective all-view access the same instance is
     * returned; otherwise a new DTO keeps only device states the user may view. Example: a state
     * with devices A, B and C and view access to B only yields a DTO whose device list holds just
     * B.
     */
    private static ConfigManagerStateDto sanitizeState(final ConfigManagerStateDto state, final UserDeviceAccess userDeviceAccess) {
        ValidationUtils.checkNull(state);
        ValidationUtils.checkNull(userDeviceAccess);

        if (!userDeviceAccess.getEffectiveAllViewAccess()) {
            // Copied so that removing entries never changes the device list of the state object
            // passed in.
            final List<DeviceStateDto> deviceStates = new ArrayList<>(state.getDeviceStates());
            final Iterator<DeviceStateDto> iterator = deviceStates.iterator();
            while (iterator.hasNext()) {
                final DeviceStateDto deviceState = iterator.next();
                final DeviceSerial deviceSerial = deviceState.getDeviceInfo().getSerial();
                if (!userDeviceAccess.hasViewAccess(deviceSerial)) {
                    iterator.remove();
                }
            }
            // Only device states are filtered; network objects, the three store configs, custom
            // reports, IPSLA thresholds, report schedule and subnet overrides are passed through
            // unchanged.
            final Collection<GenericNetworkObject> gnos = state.getGnos();
            final SampleBaseConfig sampleBaseConfig = state.getSampleBaseConfig();
            final SampleBaseConfig flowStoreSampleBaseConfig = state.getFlowStoreSampleBaseConfig();
            final SampleBaseConfig alertStoreSampleBaseConfig = state.getAlertStoreSampleBaseConfig();
            final Collection<CustomReport> customReports = state.getCustomReports();
            final IpslaThresholdSettings ipslaThresholdSettings = state.getIpslaThresholdSettings();
            final ReportSchedule reportSchedule = state.getReportSchedule();
            final ImmutableSubnetOverrideSettings subnetOverrideSettings = state.getSubnetOverrideSettings();
            return new ConfigManagerStateDto(deviceStates, gnos, sampleBaseConfig, flowStoreSampleBaseConfig, alertStoreSampleBaseConfig, customReports,
                    ipslaThresholdSettings, reportSchedule, subnetOverrideSettings);
        }
        return state;
    }

    @Override
    public boolean addGenericNetworkObjects(final Collection<GenericNetworkObject> gnos) {
        ValidationUtils.checkNull(gnos);
        return this.configManager.addGenericNetworkObjects(gnos);
    }

    @Override
    public PropNode getConfigSnapshot() {
        return this.configManager.getConfigSnapshot();
    }

    /**
     * The custom report, IPSLA threshold and report schedule methods reject null arguments before
     * delegating.
     */
    public void addCustomReport(final CustomReport report) {
        ValidationUtils.checkNull(report);
        this.configManager.addCustomReport(report);
    }

    public void removeCustomReport(final CustomReport report) {
        ValidationUtils.checkNull(report);
        this.configManager.removeCustomReport(report);
    }

    public void removeCustomReportBulk(final Collection<CustomReport> reports) {
        ValidationUtils.checkNull(reports);
        this.configManager.removeCustomReportBulk(reports);
    }

    public void setCustomReport(final CustomReport report) {
        ValidationUtils.checkNull(report);
        this.configManager.setCustomReport(report);
    }

    @Override
    public void setIpslaThresholdSettings(final IpslaThresholdSettings ipslaThrehsoldSettings) {
        ValidationUtils.checkNull(ipslaThrehsoldSettings);
        this.configManager.setIpslaThresholdSettings(ipslaThrehsoldSettings);
    }

    @Override
    public IpslaThresholdSettings getIpslaThresholdSettings() {
        return this.configManager.getIpslaThresholdSettings();
    }

    @Override
    public void setReportSchedule(final ReportSchedule reportSchedule) {
        ValidationUtils.checkNull(reportSchedule);
        this.configManager.setReportSchedule(reportSchedule);
    }

    @Override
    public ReportSchedule getReportSchedule() {
        return this.configManager.getReportSchedule();
    }

    @Override
    public void setUseDeviceNames(final boolean useDeviceNames) {
        this.configManager.setUseDeviceNames(useDeviceNames);
    }

    @Override
    public boolean isUseDeviceNames() {
        return this.configManager.isUseDeviceNames();
    }


    /**
     * Subnet override calls forward to configManager, and their boolean or serial-set results are
     * the delegate's own.
     */
    @Override
    public boolean setGlobalSubnetOverride(final boolean enable) {
        return this.configManager.setGlobalSubnetOverride(enable);
    }

    @Override
    public Set<DeviceSerial> setSubnetOverrideInterfacesMap(final Map<DeviceSerial, Set<InterfaceId>> subnetOverrideInterfaces) {
        return this.configManager.setSubnetOverrideInterfacesMap(subnetOverrideInterfaces);
    }

    @Override
    public boolean setSubnetOverrideInterfaces(final DeviceSerial deviceSerial, final Set<InterfaceId> interfaces) {
        return this.configManager.setSubnetOverrideInterfaces(deviceSerial, interfaces);
    }

    @Override
    public boolean addSubnetOverrideInterface(final InterfaceId interfaceId) {
        return this.configManager.addSubnetOverrideInterface(interfaceId);
    }

    @Override
    public boolean removeSubnetOverrideInterface(final InterfaceId interfaceId) {
        return this.configManager.removeSubnetOverrideInterface(interfaceId);
    }

    @Override
    public SubnetOverrideSettings getSubnetOverrideSettings() {
        return this.configManager.getSubnetOverrideSettings();
    }

    /**
     * Attached to a user's recipient list when it is created; the sender calls it when a recipient
     * leaves the list by a path other than removeSdfConfigStream, keyed to the username captured
     * at creation.
     */
    private class RecipientCallback implements RecipientListCallback {
        private final String username;

        public RecipientCallback(final String username) {
            // The username is required to be non-empty since it is the map key used to find the
            // listener on cleanup.
            ValidationUtils.checkEmptyString(username);
            this.username = username;
        }

        public void recipientRemoved(final RecipientRemovedEvent event) {
            final ClientStreamSender.RecipientList recipientList = event.getRecipientList();
            synchronized (listenerLock) {
                // Only when the last stream has left is the user's listener removed from the map,
                // detached from this callback and unregistered from configManager, all under
                // listenerLock like the other paths.
                if (recipientList.size() == 0) {
                    final UserRestrictedSdfConfigListener restrictedListener = usernameToConfigListenersMap.remove(username);
                    restrictedListener.getRecipientList().removeRecipientCallback(this);
                    configManager.removeSdfConfigListener(restrictedListener);
                }
            }
        }
    }

    /**
     * Registered with configManager once per user; it relays each config event to every stream in
     * its recipient list through a bean-invocation sender, applying the user's device access to
     * single device events and to fired state.
     */
    private static class UserRestrictedSdfConfigListener implements ReplicateSdfConfigListener {
        private final ClientStreamSender.RecipientList recipientList;
        /**
         * Replaced by UserDeviceAccessChangeListener while holding listenerLock but read by event
         * callbacks without the lock; volatile makes a new value visible to those callbacks at
         * once.
         */
        private volatile UserDeviceAccess userDeviceAccess;

        public UserRestrictedSdfConfigListener(final ClientStreamSender.RecipientList recipientList, final UserDeviceAccess userDeviceAccess) {
            ValidationUtils.checkNull(recipientList);
            ValidationUtils.checkNull(userDeviceAccess);
            this.recipientList = recipientList;
            this.userDeviceAccess = userDeviceAccess;
        }

        public ClientStreamSender.RecipientList getRecipientList() {
            return this.recipientList;
        }

        public void setUserDeviceAccess(final UserDeviceAccess userDeviceAccess) {
            ValidationUtils.checkNull(userDeviceAccess);
            this.userDeviceAccess = userDeviceAccess;
        }

        @Override
        public void deviceConfigEvent(final DeviceConfigEvent event) {
            // Events for devices the user may not view are dropped; the access is read at event
            // time, so a change takes effect on the next event.
            if (this.userDeviceAccess.hasViewAccess(event.getSerial())) {
                this.recipientList.getBeanInvocationSender(ReplicateSdfConfigListener.class).deviceConfigEvent(event);
            }
        }

        @Override
        public void deviceConfigBulkEvent(final DeviceConfigBulkEvent event) {
            // This bulk event and the other event types below are passed to every recipient
            // without consulting userDeviceAccess.
            this.recipientList.getBeanInvocationSender(ReplicateSdfConfigListener.class).deviceConfigBulkEvent(event);
        }

        @Override
        public void genericNetworkObjectConfigEvent(final GenericNetworkObjectConfigEvent event) {
            this.recipientList.getBeanInvocationSender(ReplicateSdfConfigListener.class).genericNetworkObjectConfigEvent(event);
        }

        @Override
        public void genericNetworkObjectConfigBulkEvent(final GenericNetworkObjectBulkEvent event) {
            this.recipientList.getBeanInvocationSender(ReplicateSdfConfigListener.class).genericNetworkObjectConfigBulkEvent(event);
        }

        @Override
        public void flowStoreSampleBaseConfigEvent(final FlowStoreSampleBaseConfigEvent event) {
            this.recipientList.getBeanInvocationSender(ReplicateSdfConfigListener.class).flowStoreSampleBaseConfigEvent(event);
        }

        @Override
        public void longTermFlowStoreConfigEvent(final LongTermFlowStoreConfigEvent event) {
            this.recipientList.getBeanInvocationSender(ReplicateSdfConfigListener.class).longTermFlowStoreConfigEvent(event);
        }

        @Override
        public void alertStoreSampleBaseConfigEvent(final AlertStoreSampleBaseConfigEvent event) {
            this.recipientList.getBeanInvocationSender(ReplicateSdfConfigListener.class).alertStoreSampleBaseConfigEvent(event);
        }

        @Override
        public void snmpStoreSampleBaseConfigEvent(final SnmpStoreSampleBaseConfigEvent event) {
            this.recipientList.getBeanInvocationSender(ReplicateSdfConfigListener.class).snmpStoreSampleBaseConfigEvent(event);
        }

        @Override
        public void customReportEvent(final CustomReportEvent event) {
            this.recipientList.getBeanInvocationSender(ReplicateSdfConfigListener.class).customReportEvent(event);
        }

        @Override
        public void customReportBulkEvent(final CustomReportBulkEvent event) {
            this.recipientList.getBeanInvocationSender(ReplicateSdfConfigListener.class).customReportBulkEvent(event);
        }

        @Override
        public void ipslaThresholdEvent(final IpslaThresholdEvent event) {
            this.recipientList.getBeanInvocationSender(ReplicateSdfConfigListener.class).ipslaThresholdEvent(event);
        }

        @Override
        public void reportScheduleEvent(final ReportScheduleEvent event) {
            this.recipientList.getBeanInvocationSender(ReplicateSdfConfigListener.class).reportScheduleEvent(event);
        }

        @Override
        public void nodeConfigEvent(final NodeConfigEvent event) {
            this.recipientList.getBeanInvocationSender(ReplicateSdfConfigListener.class).nodeConfigEvent(event);
        }

        @Override
        public void subnetOverrideInterfaceEvent(final SubnetOverrideInterfaceEvent event) {
            this.recipientList.getBeanInvocationSender(ReplicateSdfConfigListener.class).subnetOverrideInterfaceEvent(event);
        }

        @Override
        public void stateFired(final ConfigManagerStateDto state) {
            // Filters the snapshot with the access current at the time of firing before relaying
            // it to the user's streams.
            final ConfigManagerStateDto sanitizedState = sanitizeState(state, this.userDeviceAccess);
            if (sanitizedState != null) {
                this.recipientList.getBeanInvocationSender(ReplicateSdfConfigListener.class).stateFired(sanitizedState);
            }
        }
    }

    /**
     * Keeps each user's listener in line with access changes from the user manager: it installs
     * the new access and replays the visible device set difference as added and removed device
     * events.
     */
    private class UserDeviceAccessChangeListener implements UserManagerListener {

        /**
         * Returns the serials known to configManager that the given access may view, in the
         * delegate's order; for example, serials A, B, C with view access to A and C give [A, C].
         */
        private List<DeviceSerial> getAccessibleDevices(final UserDeviceAccess userDeviceAccess) {
            final List<DeviceSerial> deviceSerials = new ArrayList<>(configManager.getDeviceSerials());
            final Iterator<DeviceSerial> iterator = deviceSerials.iterator();
            while (iterator.hasNext()) {
                final DeviceSerial deviceSerial = iterator.next();
                if (!userDeviceAccess.hasViewAccess(deviceSerial)) {
                    iterator.remove();
                }
            }
            return deviceSerials;
        }

        @Override
        public void userManagerEvent(final UserManagerEvent event) {
            // Other user-manager event types are ignored here.
            if (event.getType() == UserManagerEvent.Type.USER_DEVICE_ACCESS_CHANGED) {
                final String username = event.getUsername();
                synchronized (listenerLock) {
                    // Users without open streams have no listener, so there is nothing to update
                    // or notify.
                    final UserRestrictedSdfConfigListener restrictedListener = usernameToConfigListenersMap.get(username);
                    if (restrictedListener != null) {
                        // Set before the added-device events below are sent, because
                        // deviceConfigEvent checks the listener's current access and would drop
                        // devices only the new access can view.
                        restrictedListener.setUserDeviceAccess(event.getUserDeviceAccess());

                        final UserDeviceAccess oldDeviceAccess = event.getOldUserDeviceAccess();
                        final List<DeviceSerial> previousDevices = getAccessibleDevices(oldDeviceAccess);
                        final UserDeviceAccess newDeviceAccess = event.getUserDeviceAccess();
                        final List<DeviceSerial> currentDevices = getAccessibleDevices(newDeviceAccess);

                        // Example: previously visible [A, B] and now visible [B, C] give added {C}
                        // here and removed {A} below; B appears in neither.
                        final Set<DeviceSerial> addedDevices = CollectionUtils.setDifference(currentDevices, previousDevices);
                        for (final DeviceSerial addedDevice : addedDevices) {
                            final NodeId nodeId = configManager.getNodeIdForDevice(addedDevice);
                            final DeviceInfo deviceInfo = configManager.getDeviceInfo(addedDevice);
                            final DeviceSettings deviceSettings = configManager.getDeviceSettings(addedDevice);
                            final CliConnectionSettings cliConnectionSettings = null;
                            // Each added device is announced as a DEVICE_ADDED event with the same
                            // settings as old and new values, no CLI settings and the unspecified
                            // SNMP spec, tagged with the current session info.
                            restrictedListener.deviceConfigEvent(new DeviceConfigEvent(this.getClass().getSimpleName(),
                                    DeviceConfigEvent.Type.DEVICE_ADDED, nodeId, deviceInfo, deviceSettings, deviceSettings,
                                    cliConnectionSettings, UnspecifiedSnmpConnectionSettingsSpec.getInstance(), CurrentSession.getSessionInfo()));
                        }

                        // Devices the user can no longer view are gathered into one DEVICE_REMOVED
                        // bulk event, with each entry's details read from configManager just like
                        // the added case.
                        final Set<DeviceSerial> removedDevices = CollectionUtils.setDifference(previousDevices, currentDevices);
                        final DeviceConfigBulkEvent.Builder eventBuilder = new DeviceConfigBulkEvent.Builder(SSPSdfConfigManager.class.getSimpleName(), DeviceConfigBulkEvent.Type.DEVICE_REMOVED, null, null);
                        for (final DeviceSerial removedDevice : removedDevices) {
                            final NodeId nodeId = configManager.getNodeIdForDevice(removedDevice);
                            final DeviceInfo deviceInfo = configManager.getDeviceInfo(removedDevice);
                            final DeviceSettings deviceSettings = configManager.getDeviceSettings(removedDevice);
                            final CliConnectionSettings cliConnectionSettings = null;
                            eventBuilder.addEntry(nodeId, deviceInfo, deviceSettings, deviceSettings, cliConnectionSettings, UnspecifiedSnmpConnectionSettingsSpec.getInstance());
                        }
                        // Sent once per access change whether or not any device was removed; the
                        // bulk path does not consult access, so the user's streams are told about
                        // devices they can no longer view.
                        restrictedListener.deviceConfigBulkEvent(eventBuilder.build());
                    }
                }
            }
        }

        @Override
        public void userManagerBulkEvent(final UserManagerBulkEvent event) {
        }
    }
}
