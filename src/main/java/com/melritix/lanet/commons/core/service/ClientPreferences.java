/*
 * Declares a client-side preference store with typed getters and setters at four scopes. These are
 * general keys, custom keys read with a caller-supplied default, per-device keys that add a
 * DeviceSerial, and per-interface keys that add a DeviceSerial and an interface name. Alongside
 * these sit window, confirm-dialog and directory preferences, two fixed flags, clear operations
 * for each area, and listener registration using the java.util.prefs PreferenceChangeListener
 * type.
 */
package com.melritix.lanet.commons.core.service;

import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.io.File;
import java.util.prefs.PreferenceChangeListener;

public interface ClientPreferences {
    /**
     * There is one check per value type, and each takes only a key, with no scope, device or
     * interface argument.
     */
    boolean hasDefaultStringPreference(String key);
    boolean hasDefaultIntPreference(String key);
    boolean hasDefaultDoublePreference(String key);
    boolean hasDefaultLongPreference(String key);
    boolean hasDefaultFloatPreference(String key);
    boolean hasDefaultBooleanPreference(String key);
    boolean hasDefaultObjectPreference(String key);

    /**
     * Window values are ints addressed by key plus window name; the three-argument overload adds a
     * defaultValue parameter.
     */
    int getWindowPreference(String key, String windowName);
    int getWindowPreference(String key, String windowName, int defaultValue);
    void putWindowPreference(String key, String windowName, int value);


    /**
     * Confirm-dialog values are booleans addressed by a single name; the getter's parameter is
     * named alertName and the setter's is named key.
     */
    boolean getConfirmDlgPreference(final String alertName);
    void putConfirmDlgPreference(final String key, final boolean okNextTime);

    /**
     * These two boolean flags take no key at all, so each is a single fixed value.
     */
    boolean getUseDeviceNamePreference();
    boolean getUseSpeedAsCapacityPreference();
    void putUseDeviceNamePreference(boolean value);
    void putUseSpeedAsCapacityPreference(boolean value);

    /**
     * Directories are stored and returned as File values under a key.
     */
    File getDirectoryPreference(String key);
    void putDirectoryPreference(String key, File value);

    /**
     * Each typed group below follows the same eight-method pattern, in which only the Custom
     * getter takes a default argument and the Device and Interface variants add a DeviceSerial and
     * an interface name to the key.
     */
    String getGeneralStringPreference(String key);
    String getCustomStringPreference(String key, String defaultValue);
    String getDeviceStringPreference(String key, DeviceSerial deviceSerial);
    String getInterfaceStringPreference(String key, DeviceSerial deviceSerial, String interfaceName);
    void putGeneralStringPreference(String key, String value);
    void putCustomStringPreference(String key, String value);
    void putDeviceStringPreference(String key, DeviceSerial deviceSerial, String value);
    void putInterfaceStringPreference(String key, DeviceSerial deviceSerial, String interfaceName, String value);

    int getGeneralIntPreference(String key);
    int getCustomIntPreference(String key, int defaultValue);
    int getDeviceIntPreference(String key, DeviceSerial deviceSerial);
    int getInterfaceIntPreference(String key, DeviceSerial deviceSerial, String interfaceName);
    void putGeneralIntPreference(String key, int value);
    void putCustomIntPreference(String key, int value);
    void putDeviceIntPreference(String key, DeviceSerial deviceSerial, int value);
    void putInterfaceIntPreference(String key, DeviceSerial deviceSerial, String interfaceName, int value);

    long getGeneralLongPreference(String key);
    long getCustomLongPreference(String key, long defaultValue);
    long getDeviceLongPreference(String key, DeviceSerial deviceSerial);
    long getInterfaceLongPreference(String key, DeviceSerial deviceSerial, String interfaceName);
    void putGeneralLongPreference(String key, long value);
    void putCustomLongPreference(String key, long value);
    void putDeviceLongPreference(String key, DeviceSerial deviceSerial, long value);
    void putInterfaceLongPreference(String key, DeviceSerial deviceSerial, String interfaceName, long value);

    double getGeneralDoublePreference(String key);
    double getCustomDoublePreference(String key, double defaultValue);
    double getDeviceDoublePreference(String key, DeviceSerial deviceSerial);
    double getInterfaceDoublePreference(String key, DeviceSerial deviceSerial, String interfaceName);
    void putGeneralDoublePreference(String key, double value);
    void putCustomDoublePreference(String key, double value);
    void putDeviceDoublePreference(String key, DeviceSerial deviceSerial, double value);
    void putInterfaceDoublePreference(String key, DeviceSerial deviceSerial, String interfaceName, double value);

    float getGeneralFloatPreference(String key);
    float getCustomFloatPreference(String key, float defaultValue);
    float getDeviceFloatPreference(String key, DeviceSerial deviceSerial);
    float getInterfaceFloatPreference(String key, DeviceSerial deviceSerial, String interfaceName);
    void putGeneralFloatPreference(String key, float value);
    void putCustomFloatPreference(String key, float value);
    void putDeviceFloatPreference(String key, DeviceSerial deviceSerial, float value);
    void putInterfaceFloatPreference(String key, DeviceSerial deviceSerial, String interfaceName, float value);

    boolean getGeneralBooleanPreference(String key);
    boolean getCustomBooleanPreference(String key, boolean defaultValue);
    boolean getDeviceBooleanPreference(String key, DeviceSerial deviceSerial);
    boolean getInterfaceBooleanPreference(String key, DeviceSerial deviceSerial, String interfaceName);
    void putGeneralBooleanPreference(String key, boolean value);
    void putCustomBooleanPreference(String key, boolean value);
    void putDeviceBooleanPreference(String key, DeviceSerial deviceSerial, boolean value);
    void putInterfaceBooleanPreference(String key, DeviceSerial deviceSerial, String interfaceName, boolean value);

    /**
     * Untyped Object variants at the same four scopes; unlike the typed custom getters,
     * getCustomPreference takes no default argument.
     */
    Object getGeneralPreference(String key);
    Object getCustomPreference(String key);
    Object getDevicePreference(String key, DeviceSerial deviceSerial);
    Object getInterfacePreference(String key, DeviceSerial deviceSerial, String interfaceName);
    void putGeneralPreference(String key, Object value);
    void putCustomPreference(String key, Object value);
    void putDevicePreference(String key, DeviceSerial deviceSerial, Object value);
    void putInterfacePreference(String key, DeviceSerial deviceSerial, String interfaceName, Object value);

    /**
     * Clear operations range from the whole client store down to a single device or interface.
     */
    void clearClientPreferences();
    void clearGeneralPreferences();
    void clearGeneralPreferences(String category);
    /**
     * Overload of the category clear that adds a boolean flag to the category argument.
     */
    void clearGeneralPreferences(String category, boolean excludeFromThisRootCategory);
    void clearWindowPreferences();
    void clearConfirmDialogPreferences();
    void clearCustomPreferences(String customCategory);
    void clearLayoutPreferences();
    void clearDirectoryPreferences(String directoryCategory);
    void clearDevicePreferences(DeviceSerial deviceSerial);
    void clearInterfacePreferences(DeviceSerial deviceSerial, String interfaceName);
    /**
     * Takes a device serial alone, whereas clearInterfacePreferences also needs an interface name.
     */
    void clearDeviceAndInterfacePreferences(final DeviceSerial deviceSerial);

    /**
     * Listeners are registered per key within a scope, and each add method has a remove method
     * with the same parameter list.
     */
    void addGeneralPreferencesListener(PreferenceChangeListener listener, String key);
    void addCustomPreferencesListener(PreferenceChangeListener listener, String customCategory, String key);
    void addDevicePreferenceListener(PreferenceChangeListener listener, DeviceSerial deviceSerial, String key);
    void addInterfacePreferenceListener(PreferenceChangeListener listener, DeviceSerial deviceSerial, String interfaceName, String key);
    void removeGeneralPreferencesListener(PreferenceChangeListener listener, String key);
    void removeCustomPreferencesListener(PreferenceChangeListener listener, String customCategory, String key);
    void removeDevicePreferenceListener(PreferenceChangeListener listener, DeviceSerial deviceSerial, String key);
    void removeInterfacePreferenceListener(PreferenceChangeListener listener, DeviceSerial deviceSerial, String interfaceName, String key);
}
