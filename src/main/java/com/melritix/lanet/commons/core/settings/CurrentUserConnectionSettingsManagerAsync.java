/*
 * Callback-style mirror of CurrentUserConnectionSettingsManager, with one method for each of its
 * ten methods. Each returns void and adds an AsyncCallback carrying the blocking return type,
 * boxed where it is primitive.
 */
package com.melritix.lanet.commons.core.settings;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;

import java.util.List;

public interface CurrentUserConnectionSettingsManagerAsync {
    /**
     * Unlike the blocking version, this does not declare NoSuchDeviceException. The String test
     * result comes through the callback.
     */
    void testCliConnectionSettings(DeviceSerial serial, CliConnectionSettings cliConnectionSettings, AsyncCallback<String> callback);

    public void getDefaultCliConnectionSettings(final AsyncCallback<CliConnectionSettings> callback);

    public void hasDefaultCliConnectionSettings(final AsyncCallback<Boolean> callback);

    /**
     * The Void callback carries no value. It only signals that the call is done.
     */
    public void setDefaultCliConnectionSettings(final CliConnectionSettings defaultSettings, final AsyncCallback<Void> callback);

    public void getExplicitCliConnectionSettings(final DeviceSerial serial, final AsyncCallback<CliConnectionSettings> callback);

    public void setExplicitCliConnectionSettings(final DeviceSerial serial, final CliConnectionSettings cliConnectionSettings, final AsyncCallback<Void> callback);

    /**
     * One settings object is applied to every listed serial. The List type does not stop a serial
     * from appearing twice.
     */
    public void setExplicitCliConnectionSettings(final List<DeviceSerial> serialList, final CliConnectionSettings cliConnectionSettings, final AsyncCallback<Void> callback);

    public void isUseDefaultCliConnectionSettings(final DeviceSerial serial, final AsyncCallback<Boolean> callback);

    /**
     * Like the blocking method, this takes only a serial. Completion is reported through a Void
     * callback.
     */
    public void setUseDefaultCliConnectionSettings(final DeviceSerial serial, final AsyncCallback<Void> callback);

    public void getEffectiveCliConnectionSettings(final DeviceSerial serial, final AsyncCallback<CliConnectionSettings> callback);
}
