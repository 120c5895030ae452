package com.melritix.lanet.commons.core.user;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.collection.tuple.ImmutableTriple;
import com.melritix.commons.collection.tuple.Triple;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * An immutable value object that describes a user's device access rights.
 *
 */
@Immutable
public final class UserDeviceAccess implements Serializable {

    /*
     * All roles that get unconditional device configure access.
     */
    public static final Set<Role> ALL_DEVICE_ACCESS_ROLES = EnumSet.of(Role.ADMIN, Role.DEMO_USER);

    /*
     * All roles that get unconditional device view access.
     */
    public static final Set<Role> All_DEVICE_VIEW_ACCESS_ROLES = EnumSet.of(Role.CLERK);

    /*
     * All roles that receive no device configure access.
     */
    public static final Set<Role> NO_DEVICE_CONFIGURE_ACCESS_ROLES = EnumSet.of(Role.CLERK, Role.MONITOR_ONLY);

    /**
     * The device sets nest: storeCredentialsDevices is within configureDevices, which is within
     * viewDevices. Every copy method builds through the first constructor, which rejects sets that
     * break this nesting.
     */
    private final String username;

    private final Role role;

    private final ImmutableSet<DeviceSerial> configureDevices;

    private final ImmutableSet<DeviceSerial> viewDevices;

    private final ImmutableSet<DeviceSerial> storeCredentialsDevices;

    private final boolean allViewAccess;

    private final boolean allConfigureAccess;

    private final DefaultAccessSettings defaultSettings;

    /**
     * The hash is computed lazily and 0 means not yet computed, so a hash that happens to be 0 is
     * recomputed on every call. Racing threads compute the same value, so a plain volatile write
     * is enough.
     */
    private volatile int hashCode = 0;

    /**
     * Constructs an immutable object that represents a user device access rights.
     *
     * @param username the username
     * @param role the role
     * @param viewDevices the device serials the user can view
     * @param configureDevices the device serials the user can view and configure
     * @param storeCredentialDevices the device serials the user can store credentials for
     * @param allViewAccess if the user can view any devices
     * @param allConfigureAccess if the user can configure any devices
     * @param defaultSettings specifies the default UDA that can be applied to new devices
     */
    public UserDeviceAccess(String username, Role role, Set<DeviceSerial> viewDevices, Set<DeviceSerial> configureDevices, Set<DeviceSerial> storeCredentialDevices, boolean allViewAccess, boolean allConfigureAccess, DefaultAccessSettings defaultSettings) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (role == null) {
            throw new IllegalArgumentException("role is null");
        }
        if (viewDevices == null) {
            throw new IllegalArgumentException("viewDevices is null");
        }
        // Example: view {A,B} with configure {A} and store {A} passes. Store {B} fails here
        // because B is not in configure.
        if (!viewDevices.containsAll(configureDevices)) {
            throw new IllegalArgumentException("configureDevices contains values that are not in viewDevices");
        }
        if (!configureDevices.containsAll(storeCredentialDevices)) {
            throw new IllegalArgumentException("storeCredentialDevices contains values that are not in configureDevices");
        }
        if (defaultSettings == null) {
            throw new IllegalArgumentException("defaultSettings is null");
        }

        this.username = username;
        this.role = role;
        this.viewDevices = CollectionUtils.toImmutableSet(viewDevices);
        this.configureDevices = CollectionUtils.toImmutableSet(configureDevices);
        this.storeCredentialsDevices = CollectionUtils.toImmutableSet(storeCredentialDevices);
        this.allViewAccess = allViewAccess;
        this.allConfigureAccess = allConfigureAccess;
        this.defaultSettings = defaultSettings;
    }

    /**
     * Constructs an immutable object that represents a user device access rights.
     *
     * @param username the username
     * @param role the role
     * @param deviceAccessMap a Map that specifies which devices the user can view, configure, and store credentials for
     * @param allViewAccess if the user can view any devices
     * @param allConfigureAccess if the user can configure any devices
     * @param defaultSettings specifies the default UDA that can be applied to new devices
     */
    public UserDeviceAccess(String username, Role role, Map<DeviceSerial, DeviceConfigureSettings> deviceAccessMap, boolean allViewAccess, boolean allConfigureAccess, DefaultAccessSettings defaultSettings) {
        if (username == null) {
            throw new IllegalArgumentException("username is null");
        }
        if (role == null) {
            throw new IllegalArgumentException("role is null");
        }
        if (deviceAccessMap == null) {
            throw new IllegalArgumentException("deviceAccessMap is null");
        }
        if (defaultSettings == null) {
            throw new IllegalArgumentException("defaultSettings is null");
        }

        // role must be set before convertDeviceAccessMapToTriple runs. That method reads this.role
        // to reject configure or credential entries for CLERK and MONITOR_ONLY.
        this.username = username;
        this.role = role;

        /*
         * The following operations make sure that the device settings based on the specified map are all valid. Note that if
         * the settings are not valid, an IllegalArgumentException is thrown by convertDeviceAccessMapToTriple.
         */
        Triple<ImmutableSet<DeviceSerial>, ImmutableSet<DeviceSerial>, ImmutableSet<DeviceSerial>> deviceAccessTriple = convertDeviceAccessMapToTriple(deviceAccessMap);
        this.viewDevices = deviceAccessTriple.getFirst();
        this.configureDevices = deviceAccessTriple.getSecond();
        this.storeCredentialsDevices = deviceAccessTriple.getThird();

        this.allViewAccess = allViewAccess;
        this.allConfigureAccess = allConfigureAccess;
        this.defaultSettings = defaultSettings;
    }

    /**
     * Returns the user's username.
     */
    public String getUsername() {
        return username;
    }

    /**
     * Creates a new instance based on this one with the specified role.
     *
     * @param role the new role
     * @return a new UserDeviceAccess instance based on this one but with the specified role
     */
    public UserDeviceAccess setRole(Role role) {
        // The explicit device sets and flags are kept unchanged. After a change to CLERK or
        // MONITOR_ONLY, the effective getters and has/can checks hide them. Changing back restores
        // them.
        if (role == null) {
            throw new IllegalArgumentException("role is null");
        }

        return new UserDeviceAccess(username, role, viewDevices, configureDevices, storeCredentialsDevices, allViewAccess, allConfigureAccess, defaultSettings);
    }

    /**
     * Returns the user's role.
     */
    public Role getRole() {
        return role;
    }

    /**
     * Indicates whether the user is allowed to view all devices that exist.
     */
    public boolean getEffectiveAllViewAccess() {
        // A CLERK views every device whatever its flags. Example: MONITOR_ONLY with allViewAccess
        // false and allConfigureAccess true gets false here, because the configure flag is ignored
        // for that role.
        return getEffectiveAllConfigureAccess()
                || All_DEVICE_VIEW_ACCESS_ROLES.contains(role)
                || allViewAccess;
    }

    /**
     * Indicates whether the user is allowed to configure all devices that exist.
     */
    public boolean getEffectiveAllConfigureAccess() {

        // ADMIN and DEMO_USER always get true. CLERK and MONITOR_ONLY always get false, even with
        // the flag set. Every other role follows allConfigureAccess.
        return ALL_DEVICE_ACCESS_ROLES.contains(role)
                || (!NO_DEVICE_CONFIGURE_ACCESS_ROLES.contains(role) && allConfigureAccess);
    }

    /**
     * Returns if the user has explicitly been granted all view access.
     */
    public boolean getExplicitAllViewAccess() {
        return allViewAccess;
    }

    /**
     * Returns a UserDeviceAccess object based on this object but with the specified allViewAccess flag.
     *
     * @param allViewAccess explicitly grants or removes the user's allViewAccess flag
     */
    public UserDeviceAccess setExplicitAllViewAccess(boolean allViewAccess) {

        // The flag is stored for any role. For CLERK, ADMIN and DEMO_USER it has no effect on
        // getEffectiveAllViewAccess.
        return new UserDeviceAccess(username, role, viewDevices, configureDevices, storeCredentialsDevices, allViewAccess, allConfigureAccess, defaultSettings);
    }


    /**
     * Returns if the user has explicitly been granted all configure access.
     */
    public boolean getExplicitAllConfigureAccess() {
        return allConfigureAccess;
    }

    /**
     * Explicitly sets the allConfigureAccess flag. No logic is performed on this flag to
     * ensure that it is set only for roles that allow that configuration to be set.
     */
    public UserDeviceAccess setExplicitAllConfigureAccess(boolean allConfigureAccess) {

        return new UserDeviceAccess(username, role, viewDevices, configureDevices, storeCredentialsDevices, allViewAccess, allConfigureAccess, defaultSettings);
    }

    /**
     * Returns a set of serialized device ids the user is allowed to see.
     */
    public Set<DeviceSerial> getViewDevices() {
        return viewDevices;
    }

    /**
     * Returns a set of serialized device ids the user is allowed to configure. Note that this set may be different
     * than the set returned by getEffectiveConfigureDevices().
     */
    public Set<DeviceSerial> getExplicitConfigureDevices() {
        return configureDevices;
    }

    /**
     * Returns a set of serialized device ids the user is allowed to configure.
     */
    public Set<DeviceSerial> getEffectiveConfigureDevices() {
        // The explicit set may still hold devices for these roles, kept across setRole or passed
        // to the first constructor. This returns none for them.
        if (NO_DEVICE_CONFIGURE_ACCESS_ROLES.contains(role)) {
            return Collections.emptySet();
        }
        return configureDevices;
    }

    /**
     * Returns a set of serialized device ids the user is allowed to store credentials for. Note that this set may be different
     * than the set returned by getEffectiveStoreCredentialsDevices().
     */
    public Set<DeviceSerial> getExplicitStoreCredentialsDevices() {
        return storeCredentialsDevices;
    }

    /**
     * Returns a set of serialized device ids the user is allowed to store credentials for.
     */
    public Set<DeviceSerial> getEffectiveStoreCredentialsDevices() {
        if (NO_DEVICE_CONFIGURE_ACCESS_ROLES.contains(role)) {
            return Collections.emptySet();
        }
        return storeCredentialsDevices;
    }

    /*
     * Converts the specified map of device ids to configure settings into three device sets and
     * returns the results as an immutable Triple. The first Triple element is the set of devices that can be viewed,
     * the second is the set of devices that can be configured, and the third is the set of devices for which
     * credentials can be stored.
     */
    private Triple<ImmutableSet<DeviceSerial>, ImmutableSet<DeviceSerial>, ImmutableSet<DeviceSerial>> convertDeviceAccessMapToTriple(Map<DeviceSerial, DeviceConfigureSettings> deviceAccessMap) {

        // An empty map yields three empty sets, so setDevices with an empty map clears all
        // explicit device rights.
        if (deviceAccessMap.isEmpty()) {
            return ImmutableTriple.makeTriple(CollectionUtils.<DeviceSerial>emptyImmutableSet(), CollectionUtils.<DeviceSerial>emptyImmutableSet(), CollectionUtils.<DeviceSerial>emptyImmutableSet());
        }

        ImmutableSetBuilder<DeviceSerial> viewDevices = new ImmutableSetBuilder<DeviceSerial>();
        ImmutableSetBuilder<DeviceSerial> configureDevices = new ImmutableSetBuilder<DeviceSerial>();
        ImmutableSetBuilder<DeviceSerial> storeCredentialsDevices = new ImmutableSetBuilder<DeviceSerial>();
        for (Map.Entry<DeviceSerial, DeviceConfigureSettings> entry : deviceAccessMap.entrySet()) {
            DeviceSerial deviceSerial = entry.getKey();
            DeviceConfigureSettings configureSettings = entry.getValue();

            /*
             * Setting the configure settings for a device is the same as giving view access to
             * that device. Only if an explicit configure is allowed does the device get included
             * in the configure set of devices.
             */
            viewDevices.add(deviceSerial);
            if (configureSettings.canConfigure()) {

                // Check if the role allows setting of configure access.
                if (NO_DEVICE_CONFIGURE_ACCESS_ROLES.contains(role)) {
                    throw new IllegalArgumentException("Cannot specify configure devices for role " + role);
                }

                configureDevices.add(deviceSerial);
            }

            /*
             * Only if an explicit store credential is allowed does the device get included
             * in the store credential set of devices.
             */
            if (configureSettings.canStoreCredentials()) {

                // Check if the role allows setting of store credential access.
                if (NO_DEVICE_CONFIGURE_ACCESS_ROLES.contains(role)) {
                    throw new IllegalArgumentException("Cannot specify store credential devices for role " + role);
                }
                if (!configureSettings.canConfigure()) {
                    throw new IllegalArgumentException("Cannot specify store credential access without configure access for device " + deviceSerial);
                }

                storeCredentialsDevices.add(deviceSerial);
            }
        }
        return ImmutableTriple.makeTriple(viewDevices.freeze(), configureDevices.freeze(), storeCredentialsDevices.freeze());
    }

    /**
     * Returns a new instance based on this one with the specified device ids.
     *
     * @param deviceAccessMap an mapping of device serial ids to the configure rights for that device
     */
    public UserDeviceAccess setDevices(Map<DeviceSerial, DeviceConfigureSettings> deviceAccessMap) {
        if (deviceAccessMap == null) {
            throw new IllegalArgumentException("devices is null");
        }

        // This operation will throw an IllegalArgumentException if the devices invalid for this user's role.
        Triple<ImmutableSet<DeviceSerial>, ImmutableSet<DeviceSerial>, ImmutableSet<DeviceSerial>> deviceAccessTriple = convertDeviceAccessMapToTriple(deviceAccessMap);
        return new UserDeviceAccess(username, role, deviceAccessTriple.getFirst(), deviceAccessTriple.getSecond(), deviceAccessTriple.getThird(), allViewAccess, allConfigureAccess, defaultSettings);
    }

    /**
     * Builds a map of device ids to configure settings based on the current view, configure, and store credential rights for this object.
     */
    public Map<DeviceSerial, DeviceConfigureSettings> getDeviceAccessMap() {
        // Only view devices appear. View-only devices map to (false, false). Passing the result
        // back to setDevices rebuilds the same three sets.
        Map<DeviceSerial, DeviceConfigureSettings> deviceAccessMap = new HashMap<DeviceSerial, DeviceConfigureSettings>();
        for (DeviceSerial deviceSerial : this.viewDevices) {
            boolean configure = configureDevices.contains(deviceSerial);
            boolean storeCredentials = storeCredentialsDevices.contains(deviceSerial);

            deviceAccessMap.put(deviceSerial, new DeviceConfigureSettings(configure, storeCredentials));
        }

        return deviceAccessMap;
    }

    /**
     * Returns a new instance based on this one but with the specified view rights added to the existing rights.
     *
     * @param devices new devices to add to the set of existing devices
     */
    public UserDeviceAccess addViewDevices(Collection<DeviceSerial> devices) {
        if (devices == null) {
            throw new IllegalArgumentException("devices is null");
        }

        // For CLERK, ADMIN and DEMO_USER the devices are not recorded at all. After a later
        // setRole to another role, the view set will not contain them.
        if (devices.isEmpty()
                || All_DEVICE_VIEW_ACCESS_ROLES.contains(role)
                || ALL_DEVICE_ACCESS_ROLES.contains(role)) {
            return this; // nothing to add, or all devices already implied
        }

        ImmutableSetBuilder<DeviceSerial> viewDevices = new ImmutableSetBuilder<DeviceSerial>(this.viewDevices);
        viewDevices.addAll(devices);
        return new UserDeviceAccess(username, role, viewDevices.freeze(), configureDevices, storeCredentialsDevices, allViewAccess, allConfigureAccess, defaultSettings);
    }

    /**
     * Returns a new instance based on this one but with the specified configure rights added to the existing rights.
     *
     * @param devices devices to add to the set of existing devices
     */
    public UserDeviceAccess addConfigureDevices(Collection<DeviceSerial> devices) {
        if (devices == null) {
            throw new IllegalArgumentException("devices is null");
        }

        // Each added device must already be in the view set, otherwise the constructor throws
        // IllegalArgumentException. CLERK and MONITOR_ONLY are ignored without an error.
        if (devices.isEmpty()
                || All_DEVICE_VIEW_ACCESS_ROLES.contains(role)
                || ALL_DEVICE_ACCESS_ROLES.contains(role)
                || NO_DEVICE_CONFIGURE_ACCESS_ROLES.contains(role)) {
            return this; // nothing to add for this role
        }

        ImmutableSetBuilder<DeviceSerial> configureDevices = new ImmutableSetBuilder<DeviceSerial>(this.configureDevices);
        configureDevices.addAll(devices);
        return new UserDeviceAccess(username, role, viewDevices, configureDevices.freeze(), storeCredentialsDevices, allViewAccess, allConfigureAccess, defaultSettings);
    }

    /**
     * Returns a new instance based on this one but with the specified store credential rights added to the existing rights.
     *
     * @param devices new devices to add to the set of existing devices
     */
    public UserDeviceAccess addStoredCredentialsDevices(Collection<DeviceSerial> devices) {
        if (devices == null) {
            throw new IllegalArgumentException("devices is null");
        }

        // Each added device must already be in the configure set, otherwise the constructor throws
        // IllegalArgumentException.
        if (devices.isEmpty()
                || All_DEVICE_VIEW_ACCESS_ROLES.contains(role)
                || ALL_DEVICE_ACCESS_ROLES.contains(role)
                || NO_DEVICE_CONFIGURE_ACCESS_ROLES.contains(role)) {
            return this; // nothing to add for this role
        }

        ImmutableSetBuilder<DeviceSerial> storedCredentials = new ImmutableSetBuilder<DeviceSerial>(storeCredentialsDevices);
        storedCredentials.addAll(devices);
        return new UserDeviceAccess(username, role, viewDevices, configureDevices, storedCredentials.freeze(), allViewAccess, allConfigureAccess, defaultSettings);
    }

    /**
     * Returns a new instance based on this one but with the specified device removed.
     *
     * @param device device to delete from existing sets
     */
    public UserDeviceAccess removeDevice(DeviceSerial device) {
        return removeDevices(Collections.singleton(device));
    }

    /**
     * Returns a new instance based on this one but with the specified devices removed.
     *
     * @param devices devices to the delete from existing sets
     */
    public UserDeviceAccess removeDevices(Collection<DeviceSerial> devices) {
        if (devices == null) {
            throw new IllegalArgumentException("devices is null");
        }

        // Removing from all three sets keeps the nesting intact. Devices that are not present are
        // ignored.
        if (!devices.isEmpty()) {
            ImmutableSetBuilder<DeviceSerial> viewDevices = new ImmutableSetBuilder<DeviceSerial>(this.viewDevices);
            viewDevices.removeAll(devices);
            ImmutableSetBuilder<DeviceSerial> configureDevices = new ImmutableSetBuilder<DeviceSerial>(this.configureDevices);
            configureDevices.removeAll(devices);
            ImmutableSetBuilder<DeviceSerial> storeCredentialsDevices = new ImmutableSetBuilder<DeviceSerial>(this.storeCredentialsDevices);
            storeCredentialsDevices.removeAll(devices);
            return new UserDeviceAccess(username, role, viewDevices.freeze(), configureDevices.freeze(), storeCredentialsDevices.freeze(), allViewAccess, allConfigureAccess, defaultSettings);
        } else {
            return this;
        }
    }

    /**
     * Indicates whether the user has access to view the specified device.
     *
     * @param deviceSerial the serialized device id
     * @return true if the user can view that device
     */
    public boolean hasViewAccess(DeviceSerial deviceSerial) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }

        // With effective all-view access this is true even for a device absent from viewDevices.
        return getEffectiveAllViewAccess() || viewDevices.contains(deviceSerial);
    }

    /**
     * Indicates whether the user has access to view all of the specified devices.
     *
     * @param deviceSerials the serialized device ids
     * @return true if the user can view all of the devices
     */
    public boolean hasViewAccessForAll(Collection<DeviceSerial> deviceSerials) {
        if (deviceSerials == null) {
            throw new IllegalArgumentException("deviceSerials is null");
        }

        // An empty collection gives true.
        return getEffectiveAllViewAccess() || viewDevices.containsAll(deviceSerials);
    }

    /**
     * Indicates whether the user has access to configure the specified device. Note that in order to be able to
     * configure a device, the device must first be in the user's view devices.
     *
     * @param deviceSerial the serialized device id
     * @return true if the user can configure that device
     */
    public boolean hasConfigureAccess(DeviceSerial deviceSerial) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }

        // This check is needed beyond getEffectiveAllConfigureAccess. configureDevices can still
        // hold devices for these roles, and without it contains() would grant access.
        if (NO_DEVICE_CONFIGURE_ACCESS_ROLES.contains(role)) { // effective role check
            return false;
        }

        return getEffectiveAllConfigureAccess() || configureDevices.contains(deviceSerial);
    }

    /**
     * Indicates whether the user has access to configure all of the specified devices. Note that in order to be able to
     * configure a device, the device must first be in the user's view devices.
     *
     * @param deviceSerials the serialized device ids
     * @return true if the user can configure all of the devices
     */
    public boolean hasConfigureAccessForAll(Collection<DeviceSerial> deviceSerials) {
        if (deviceSerials == null) {
            throw new IllegalArgumentException("deviceSerials is null");
        }

        if (NO_DEVICE_CONFIGURE_ACCESS_ROLES.contains(role)) { // effective role check
            return false;
        }

        return getEffectiveAllConfigureAccess() || configureDevices.containsAll(deviceSerials);
    }

    /**
     * Indicates whether the user can store credentials for a specified device id.
     *
     * @param deviceSerial the serialized device id
     * @return true if the user can store credentials for the device
     */
    public boolean canStoreCredentials(DeviceSerial deviceSerial) {
        if (deviceSerial == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        }

        if (NO_DEVICE_CONFIGURE_ACCESS_ROLES.contains(role)) { // effective role check
            return false;
        }

        // Full configure access implies credential storage for every device, including ones
        // outside storeCredentialsDevices.
        return getEffectiveAllConfigureAccess() || storeCredentialsDevices.contains(deviceSerial);
    }

    /**
     * Creates a new instance based on this one with the specified default device UDA.
     *
     * @param defaultSettings the new default UDA that can be granted to new devices
     * @return a new UserDeviceAccess instance based on this one but with the specified default UDA
     */
    public UserDeviceAccess setDefaultAccessSettings(DefaultAccessSettings defaultSettings) {
        // A null argument is rejected by the constructor with IllegalArgumentException.
        return new UserDeviceAccess(username, role, viewDevices, configureDevices, storeCredentialsDevices, allViewAccess, allConfigureAccess, defaultSettings);
    }

    /**
     * Returns the default UDA.
     */
    public DefaultAccessSettings getDefaultAccessSettings() {
        return defaultSettings;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof UserDeviceAccess)) {
            return false;
        }
        UserDeviceAccess uda = (UserDeviceAccess) o;
        // This compares the explicit state. Two instances with the same effective rights can be
        // unequal; equalsEffectiveSettings covers that case. Fields are never null, because the
        // constructors reject null.
        return (username.equals(uda.username))
                && role.equals(uda.role)
                && viewDevices.equals(uda.viewDevices)
                && configureDevices.equals(uda.configureDevices)
                && storeCredentialsDevices.equals(uda.storeCredentialsDevices)
                && allViewAccess == uda.allViewAccess
                && (allConfigureAccess == uda.allConfigureAccess)
                && defaultSettings.equals(uda.defaultSettings);
    }

    /**
     * Indicates of the effective settings for this UDA are equal to the UDA specified.
     *
     * @param other the UDA to compare effective settings to
     * @return true if the effective settings of the specified UDA are equal to the effective settings for this UDA
     */
    public boolean equalsEffectiveSettings(UserDeviceAccess other) {

        // role and defaultSettings are not compared, so different roles with the same effective
        // rights are equal here.
        if (other == null || !username.equals(other.username)) {
            return false;
        }
        // Example: ADMIN and DEMO_USER with the same username are equal whatever their device sets
        // and flags.
        if (getEffectiveAllConfigureAccess() && other.getEffectiveAllConfigureAccess()) {
            return true;
        }
        // Example: a CLERK and a MONITOR_ONLY with allViewAccess both view everything and
        // configure nothing, so they are equal whatever their device sets.
        if (NO_DEVICE_CONFIGURE_ACCESS_ROLES.contains(role) && NO_DEVICE_CONFIGURE_ACCESS_ROLES.contains(other.role)) {
            if (getEffectiveAllViewAccess() && other.getEffectiveAllViewAccess()) {
                return true;
            }
        }

        // viewDevices is compared even when both users have all-view access, so two such users can
        // differ only by their stored view sets.
        return getEffectiveAllConfigureAccess() == other.getEffectiveAllConfigureAccess()
                && getEffectiveAllViewAccess() == other.getEffectiveAllViewAccess()
                && getViewDevices().equals(other.getViewDevices())
                && getEffectiveConfigureDevices().equals(other.getEffectiveConfigureDevices())
                && getEffectiveStoreCredentialsDevices().equals(other.getEffectiveStoreCredentialsDevices());
    }

    @Override
    public int hashCode() {
        if (hashCode == 0) {
            int hash = 3;
            // These are the same fields as equals. Keep both methods in step when adding a field.
            hash = 67 * hash + Objects.hashCode(username);
            hash = 67 * hash + Objects.hashCode(role);
            hash = 67 * hash + Objects.hashCode(configureDevices);
            hash = 67 * hash + Objects.hashCode(viewDevices);
            hash = 67 * hash + Objects.hashCode(storeCredentialsDevices);
            hash = 67 * hash + (allViewAccess ? 1 : 0);
            hash = 67 * hash + (allConfigureAccess ? 1 : 0);
            hash = 67 * hash + Objects.hashCode(defaultSettings);
            hashCode = hash;
        }

        return hashCode;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName()
                + "[username=" + username
                + ", role=" + role
                + ", viewDevices=" + viewDevices
                + ", explicitConfigureDevices=" + configureDevices
                + ", effectiveConfigureDevices=" + getEffectiveConfigureDevices()
                + ", explicitStoreCredentialDevices=" + storeCredentialsDevices
                + ", effectiveStoreCredentialDevices=" + getEffectiveStoreCredentialsDevices()
                + ", allViewAccess=" + allViewAccess
                + ", allConfigureAccess=" + allConfigureAccess
                + ", hasAllViewAccess=" + getEffectiveAllViewAccess()
                + ", hasAllConfigureAccess=" + getEffectiveAllConfigureAccess()
                + ", defaultSettings=" + defaultSettings
                + "]";
    }

    /**
     * <code>DefaultAccessSettings</code> defines the access settings that will be applied by default to new devices.
     *
     * The following settings are possible:
     * <table>
     * <tr><td>Default access</td><td>view</td><td>configure</td><td>store-credentials</td></tr>
     * <tr><td>None</td><td>false</td><td>false</td><td>false</td></tr>
     * <tr><td>Observe</td><td>true</td><td>false</td><td>false</td></tr>
     * <tr><td>Configure</td><td>true</td><td>true</td><td>false</td></tr>
     * <tr><td>All</td><td>true</td><td>true</td><td>true</td></tr>
     * <tr/>
     * <tr><td colspan="5">configure cannot be true if view is false</td></tr>
     * <tr><td colspan="5">store-credentials cannot be true if configure is false</td></tr>
     * </table>
     */
    @Immutable
    public static class DefaultAccessSettings implements Serializable {
        private final boolean view;
        private final boolean configure;
        private final boolean storeCredentials;

        /**
         * Observe: view new devices, but no configure or credential rights.
         */
        public DefaultAccessSettings() {
            /*
             * Use Observe as the default
             */
            this(true, false, false);
        }

        /**
         * Constructs an instance of <code>DefaultAccessSettings</code>.
         *
         * @param view true if the user will have default view access to new devices; if it is false both configure and store credentials access will also be false.
         * @param configure true if the user will have configure access to new devices; if it is false then store credentials access will also be false.
         * @param storeCredentials true if the user will have store credentials access to new devices.
         */
        public DefaultAccessSettings(boolean view, boolean configure, boolean storeCredentials) {
            // Example: (true, false, true) is rejected by the second check. (false, true, false)
            // is rejected by the first.
            if (configure && !view) {
                throw new IllegalArgumentException("configure cannot be true if view is false");
            }
            if (storeCredentials && !configure) {
                throw new IllegalArgumentException("storeCredentials cannot be true if configure is false");
            }

            this.view = view;
            this.configure = configure;
            this.storeCredentials = storeCredentials;
        }

        /**
         * Indicates if the user will have default view access to new devices.
         *
         * @return true if the user will have default view access to new devices
         */
        public boolean canView() {
            return view;
        }

        /**
         * Indicates if the user will have default configure access to new devices.
         *
         * @return true if the user will have default configure access to new devices
         */
        public boolean canConfigure() {
            return configure;
        }

        /**
         * Indicates if the user will have default store credentials access to new devices.
         *
         * @return true if the user will have default store credentials access to new devices
         */
        public boolean canStoreCredentials() {
            return storeCredentials;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 73 * hash + (this.view ? 1 : 0);
            hash = 73 * hash + (this.configure ? 1 : 0);
            hash = 73 * hash + (this.storeCredentials ? 1 : 0);
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == null) {
                return false;
            }
            if (getClass() != obj.getClass()) {
                return false;
            }
            final DefaultAccessSettings other = (DefaultAccessSettings) obj;
            if (this.view != other.view) {
                return false;
            }
            if (this.configure != other.configure) {
                return false;
            }
            if (this.storeCredentials != other.storeCredentials) {
                return false;
            }
            return true;
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[view=" + view + ", configure=" + configure + ", storeCredentials=" + storeCredentials + "]";
        }

    }

    /**
     * A simple data object that represents the configure access settings for a device.
     */
    public static class DeviceConfigureSettings {
        /**
         * A shared instance with both rights false. Given to setDevices, such an entry still
         * grants view.
         */
        private static final DeviceConfigureSettings NO_CONFIGURE_SETTINGS = new DeviceConfigureSettings(false, false);

        private final boolean configure;
        private final boolean storeCredentials;

        /**
         * Constructs a new object representing configure settings.
         *
         * @param configure if configuration is permitted
         * @param storeCredentials if storing of credentials is permitted
         */
        public DeviceConfigureSettings(boolean configure, boolean storeCredentials) {
            // There is no check that storeCredentials implies configure. setDevices rejects such a
            // value through the owning constructor.
            this.configure = configure;
            this.storeCredentials = storeCredentials;
        }

        /**
         * Returns a default <code>DeviceConfigureSettings</code> instance which represents the minimum settings possible.
         */
        public static DeviceConfigureSettings getNoConfigureInstance() {
            return NO_CONFIGURE_SETTINGS;
        }

        /**
         * Indicates if the device can be configured.
         *
         * @return true if the device can be configured
         */
        public boolean canConfigure() {
            return configure;
        }

        /**
         * Indicates if the device can have its credentials stored.
         *
         * @return true if the device can have its credentials stored
         */
        public boolean canStoreCredentials() {
            return storeCredentials;
        }
    }
}
