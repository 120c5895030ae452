/*
 * Client-facing device config manager that delegates each operation to a node-side
 * OobReplicableNodeDeviceConfigManager. For each call that acts on a device, it adds the username
 * of the current session. Events and out-of-band state changes are not delivered to listener
 * objects directly. Instead, the constructor registers one bean-invocation sender per kind with
 * the node manager, and each client listener is kept only as a ClientStreamId recipient, so the
 * sender relays each notification to the matching client streams. Queries are passed through
 * unchanged.
 */
package com.melritix.lanet.server.core.deviceconfig.manager;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamId;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamSender;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.StaleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManagerEvent;
import com.melritix.lanet.commons.core.deviceconfig.manager.DeviceConfigManagerListener;
import com.melritix.lanet.commons.core.deviceconfig.manager.OobReplicableDeviceConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.manager.RestoreInfo;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.replication.ReplicableListener;
import com.melritix.lanet.commons.core.replication.ReplicableState;
import com.melritix.lanet.commons.core.security.authz.AuthorizationException;
import com.melritix.lanet.commons.core.session.CurrentSession;
import com.melritix.lanet.commons.node.NodeUnavailableException;

import java.util.Collection;
import java.util.List;

import org.apache.shiro.SecurityUtils;

public class SSPReplicableDeviceConfigManager implements OobReplicableDeviceConfigManager {

    private final OobReplicableNodeDeviceConfigManager deviceConfigManager;

    /**
     * Recipients of DeviceConfigManagerListener calls; this list's sender proxy is registered with
     * the node manager once, in the constructor.
     */
    private final ClientStreamSender.RecipientList deviceConfigManagerEventListeners;

    /**
     * Recipients of ReplicableListener calls, relayed the same way through their own sender proxy.
     */
    private final ClientStreamSender.RecipientList oobStateListeners;

    public SSPReplicableDeviceConfigManager(OobReplicableNodeDeviceConfigManager deviceConfigManager, ClientStreamSender sender) {
        if (deviceConfigManager == null)
            throw new IllegalArgumentException("deviceConfigManager is null");

        if (sender == null)
            throw new IllegalArgumentException("sender is null");

        this.deviceConfigManager = deviceConfigManager;
        this.oobStateListeners = sender.createRecipientList();
        this.deviceConfigManagerEventListeners = sender.createRecipientList();

        // Both lists exist before their sender proxies are handed to the node manager. Adding a
        // client later only adds a recipient and makes no new registration on the node manager.
        deviceConfigManager.addOobReplicableListener(oobStateListeners.getBeanInvocationSender(ReplicableListener.class));
        deviceConfigManager.addDeviceConfigManagerListener(deviceConfigManagerEventListeners.getBeanInvocationSender(DeviceConfigManagerListener.class));
    }

    /**
     * Builds the recipient key from the current Shiro session id and the size of the listener cast
     * to Collection. A listener that is not a Collection makes this throw ClassCastException. For
     * example, a listener of size 3 in session s gives ClientStreamId(s, 3).
     */
    private static ClientStreamId getClientStreamId(Object o) {
        String sessionId = (String) SecurityUtils.getSubject().getSession().getId();
        int streamId = ((Collection) o).size();
        return new ClientStreamId(sessionId, streamId);
    }

    @Override
    public void addDeviceConfigManagerListener(DeviceConfigManagerListener listener) {
        // The listener object itself is not stored. Removing it matches only when the same session
        // id and size are produced as when it was added.
        deviceConfigManagerEventListeners.addRecipient(getClientStreamId(listener));
    }

    @Override
    public void removeDeviceConfigManagerListener(DeviceConfigManagerListener listener) {
        deviceConfigManagerEventListeners.removeRecipient(getClientStreamId(listener));
    }

    @Override
    public void updateConfig(String label, DeviceSerial serial, ConfigModel oldConfig, ConfigModel newConfig, CliConnectionSettings cliConnectionSettings, boolean partialConfig, boolean saveToStartup, boolean saveRestoreInfo)
            throws InvalidConfigException, IncompatibleConfigException, StaleConfigException, ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException {
        // The username comes from the caller's session rather than from the arguments, and is
        // passed as the last argument.
        String username = CurrentSession.getUsername();
        deviceConfigManager.updateConfig(label, serial, oldConfig, newConfig, cliConnectionSettings, partialConfig, saveToStartup, saveRestoreInfo, username);
    }

    @Override
    public List<ImmutablePair<UpdateCommand, String>> updateConfigAndReturnResults(String label, DeviceSerial serial, ConfigModel oldConfig, ConfigModel newConfig, CliConnectionSettings cliConnectionSettings, boolean partialConfig, boolean saveToStartup, boolean saveRestoreInfo)
            throws AuthorizationException, InvalidConfigException, IncompatibleConfigException, StaleConfigException, ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException {
        String username = CurrentSession.getUsername();
        return deviceConfigManager.updateConfigAndReturnResults(label, serial, oldConfig, newConfig, cliConnectionSettings, partialConfig, saveToStartup, saveRestoreInfo, username);
    }

    @Override
    public void saveRunningConfigToStartupConfig(DeviceSerial serial, CliConnectionSettings cliConnectionSettings, boolean partialConfig) throws ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException {
        String username = CurrentSession.getUsername();
        deviceConfigManager.saveRunningConfigToStartupConfig(serial, cliConnectionSettings, partialConfig, username);
    }

    @Override
    public List<RestoreInfo> getRestoreInfos() {
        // Query calls pass straight through without a username.
        return deviceConfigManager.getRestoreInfos();
    }

    @Override
    public RestoreInfo getRestoreInfo(DeviceSerial serial) {
        return deviceConfigManager.getRestoreInfo(serial);
    }

    @Override
    public boolean isHasRestoreInfo(DeviceSerial serial) {
        return deviceConfigManager.isHasRestoreInfo(serial);
    }

    @Override
    public void restoreConfig(DeviceSerial serial, CliConnectionSettings cliConnectionSettings, boolean saveToStartup)
            throws NoSuchObjectException, InvalidConfigException, IncompatibleConfigException, ConnectionUnavailableException, ConnectionUnconfiguredException, CliConfigureException, NodeUnavailableException {
        String username = CurrentSession.getUsername();
        deviceConfigManager.restoreConfig(serial, cliConnectionSettings, saveToStartup, username);
    }

    @Override
    public void addOobReplicableListener(ReplicableListener<List<RestoreInfo>, DeviceConfigManagerEvent> listener) {
        // Uses the same key scheme as removeOobReplicableListener, so add and remove must be
        // called in the same session with an equal-size listener.
        oobStateListeners.addRecipient(getClientStreamId(listener));
    }

    @Override
    public void removeOobReplicableListener(ReplicableListener<List<RestoreInfo>, DeviceConfigManagerEvent> listener) {
        this.oobStateListeners.removeRecipient(getClientStreamId(listener));
    }

    @Override
    public ReplicableState<List<RestoreInfo>> getOobReplicableState() {
        // Returns the state without registering any recipient.
        return deviceConfigManager.getOobReplicableState();
    }

    @Override
    public ReplicableState<List<RestoreInfo>> getOobReplicableState(ReplicableListener<List<RestoreInfo>, DeviceConfigManagerEvent> listener) {
        // The recipient is added before the state is fetched, so a change made between the two
        // steps is still relayed to the client stream.
        oobStateListeners.addRecipient(getClientStreamId(listener));
        return deviceConfigManager.getOobReplicableState();
    }
}
