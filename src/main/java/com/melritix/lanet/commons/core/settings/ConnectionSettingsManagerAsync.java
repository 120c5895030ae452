/*
 * Callback-style mirror of ConnectionSettingsManager, with one method for each of its 21 methods,
 * matched by name and parameter types. Each method returns void and takes an extra AsyncCallback
 * typed with the blocking method's return type. Primitive types are boxed, so boolean becomes
 * Boolean and void becomes Void. The only way to get a result is through the callback.
 */
package com.melritix.lanet.commons.core.settings;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.connectioninfo.ConnectionInfo;
import com.melritix.lanet.commons.core.snmp.ConfiguredSnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionInfo;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettings;
import com.melritix.lanet.commons.core.snmp.SnmpConnectionSettingsSpec;

import java.util.Map;
import java.util.Set;

public interface ConnectionSettingsManagerAsync {
    /**
     * The settings arrive only through the callback, so code written after this call has no return
     * value to read.
     */
    public void getDefaultCliConnectionSettings(final AsyncCallback<CliConnectionSettings> callback);

    public void hasDefaultCliConnectionSettings(final AsyncCallback<Boolean> callback);

    /**
     * With a Void type parameter, the callback result can carry nothing except null. It only tells
     * the caller that the call has finished.
     */
    public void setDefaultCliConnectionSettings(final CliConnectionSettings cliConnectionSettings, final AsyncCallback<Void> callback);

    public void isUsingDefaultCliConnectionSettings(final DeviceSerial serial, final AsyncCallback<Boolean> callback);

    public void isUsingDefaultSnmpConnectionSettings(final DeviceSerial serial, final AsyncCallback<Boolean> callback);

    public void getExplicitCliConnectionSettings(final DeviceSerial serial, final AsyncCallback<CliConnectionSettings> callback);

    public void setExplicitCliConnectionSettings(final DeviceSerial serial, final CliConnectionSettings cliConnectionSettings, final AsyncCallback<Void> callback);

    /**
     * Like the blocking version, this takes a map, so each serial gets at most one settings object
     * per call.
     */
    public void setExplicitCliConnectionSettingsBulk(final Map<DeviceSerial, CliConnectionSettings> cliConnectionSettingsMap, final AsyncCallback<Void> callback);

    public void getEffectiveCliConnectionSettings(final DeviceSerial serial, final AsyncCallback<CliConnectionSettings> callback);

    /**
     * These two getters are in the opposite order from the blocking interface. The two interfaces
     * are paired by name and parameter types, not by position.
     */
    public void getDefaultSnmpConnectionSettings(final AsyncCallback<SnmpConnectionSettings> callback);

    public void getDefaultConfiguredSnmpConnectionSettings(final AsyncCallback<ConfiguredSnmpConnectionSettings> callback);

    public void hasDefaultSnmpConnectionSettings(final AsyncCallback<Boolean> callback);

    public void setDefaultSnmpConnectionSettings(final ConfiguredSnmpConnectionSettings snmpConnectionSettings, final AsyncCallback<Void> callback);

    public void getSnmpConnectionSettingsSpec(final DeviceSerial serial, final AsyncCallback<SnmpConnectionSettingsSpec> callback);

    /**
     * The blocking counterpart declares IllegalArgumentException and IllegalStateException. This
     * signature declares no exceptions.
     */
    public void setSnmpConnectionSettingsSpec(final DeviceSerial serial, final SnmpConnectionSettingsSpec spec, final AsyncCallback<Void> callback);

    /**
     * The set of device serials that the blocking bulk method returns is delivered here as the
     * callback's result.
     */
    public void setSnmpConnectionSettingsSpecBulk(final Map<DeviceSerial, SnmpConnectionSettingsSpec> specsMap, final AsyncCallback<Set<DeviceSerial>> callback);

    public void getEffectiveSnmpConnectionSettings(final DeviceSerial serial, final AsyncCallback<SnmpConnectionSettings> callback);

    /**
     * Two overloads share this name, one keyed by device serial and one by spec. Both deliver
     * SnmpConnectionSettings through the callback.
     */
    public void getEffectiveSnmpConnectionSettings(final SnmpConnectionSettingsSpec spec, final AsyncCallback<SnmpConnectionSettings> callback);

    /**
     * The three info lookups mirror the blocking ones, each delivering its info type through a
     * typed callback.
     */
    public void getConnectionInfo(final DeviceSerial serial, final AsyncCallback<ConnectionInfo> callback);

    public void getCliConnectionInfo(final DeviceSerial serial, final AsyncCallback<CliConnectionInfo> callback);

    public void getSnmpConnectionInfo(final DeviceSerial serial, final AsyncCallback<SnmpConnectionInfo> callback);
}
