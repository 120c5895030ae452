/*
 * Drives the toggle button that turns NetFlow polling on or off for one interface of one device,
 * and keeps the button and the data requests in step with the device's stored settings.
 * initComponentState sets the starting state from the config manager. actionPerformed asks the
 * client actions to change the setting and then starts or stops requests. deviceConfigEvent reacts
 * to settings changes for the same device serial. Data requests go through startRequestingData,
 * which sends two batches (input and output) and records their command ids, and
 * stopRequestingData, which stops the interface timers and cancels every recorded id. The pause
 * flag is read from the controller's per-interface state bean, the same bean the pause action
 * writes.
 */
package com.melritix.lanet.client.ui.netflow.inter.action;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.NFCommandId;
import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.event.NFInterfaceStateBean;
import com.melritix.lanet.client.core.netflow.status.NFStatusStateUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.actions.ClientActions;
import com.melritix.lanet.client.ui.bar.NFAction;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvent;
import com.melritix.lanet.client.ui.netflow.event.NFViewEvents;
import com.melritix.lanet.client.ui.status.StatusMessageSource;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.DeviceConfigEvent;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.domain.NetflowPollingType;
import com.melritix.lanet.remote.netflow.request.NFBatchRequest;
import com.melritix.lanet.remote.netflow.request.NFRequest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

public class NFInterfaceEnablePollingAction extends NFAction<JButton> implements ActionListener {
    private final NFInterfaceQueryHandler queryHandler;
    private final NFInterfaceController controller;
    private final String interfaceName;
    private final ClientServices services;
    private final SdfConfigManager configManager;

    /**
     * Holds the ids of the batch commands sent by startRequestingData, so stopRequestingData can
     * cancel them. The set is concurrent, and deviceConfigEvent handles being called both on and
     * off the event dispatch thread.
     */
    private final Set<NFCommandId> runningCommands = ConcurrentHashMap.newKeySet();


    public NFInterfaceEnablePollingAction(ClientServices services,
                                          NFInterfaceController controller,
                                          String interfaceName,
                                          JButton enablePollingComponent) {
        super(enablePollingComponent, controller.getDeviceSerial());

        ValidationUtils.checkNull(services);
        ValidationUtils.checkNull(enablePollingComponent);

        this.services = services;
        this.controller = controller;
        this.interfaceName = interfaceName;
        this.configManager = services.getSdfConfigManager();

        DeviceSerial serial = this.controller.getDeviceSerial();
        // The query handler rejects a null time service, source, serial or interface name, so
        // construction fails here if the interface name is null. The handler's source is this
        // class's name.
        this.queryHandler = new NFInterfaceQueryHandler(this.services.getTimeService(), this.getClass().getName(), serial, this.interfaceName);
    }

    @Override
    public void initComponentState() {
        // The polling type is read once, so the COLLECTOR check and the NONE check below both use
        // the same value.
        NetflowPollingType nfPollingType = NFStatusStateUtils.getNetflowPollingType(controller.getDeviceSerial(), configManager);

        // The button's selected state mirrors whether polling is effectively enabled, and
        // actionPerformed later uses it as the on/off flag.
        if (NFStatusStateUtils.isNetflowPollingEffectivelyEnabled(controller.getDeviceSerial(), configManager)) {
            getComponent().setSelected(true);

            // Requests start only for the COLLECTOR type. With polling on but any other type, the
            // button is only selected.
            if (hasValidPollType(nfPollingType)) {
                // if we are restarting Interface View for a device that was last left with Netflow Polling ON and Polling Paused ON
                // we need to trigger the requests so that initial data is populated
                if (isPollingPaused()) {
                    // While paused, only the one-shot initial grabs for input and output are sent,
                    // so the charts get data without starting timers. These ids are not added to
                    // runningCommands.
                    controller.executeAsync(queryHandler.createInitialInputRequest());
                    controller.executeAsync(queryHandler.createInitialOutputRequest());
                }
                // this is the "normal flow": brand new init of UI with Netflow Polling ON
                else {
                    // need to make sure we don't let anything pollute the chart providers
                    stopRequestingData();
                    startRequestingData();
                }
            }
        }
        else {
            getComponent().setSelected(false);
            // With polling off, timers are stopped, recorded batches are cancelled and related
            // actions are disabled. The button stays clickable unless the type is NONE.
            stopRequestingData();
            disableRelatedActions();
            if (nfPollingType == NetflowPollingType.NONE) {
                getComponent().setEnabled(false);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        JButton button = getComponent();
        // The requested state is the negation of the current selection, so a selected button asks
        // for polling off. Selection and requests change only when the result is OK, so any other
        // result leaves everything as it was.
        ClientActions.SetPollingReturnResults result = services.getNFClientActions().setPollingEnabled(StatusMessageSource.NETFLOW_INTERFACE_VIEW, controller, !button.isSelected());

        if (result == ClientActions.SetPollingReturnResults.OK) {
            if (button.isSelected()) {
                // When turning off, related actions go first, then the timers and pending batches,
                // and finally the button is deselected and made non-focusable.
                disableRelatedActions();
                stopRequestingData();
                getComponent().setSelected(false);
                getComponent().setFocusable(false);
            }
            else {
                // When turning on, the selection is set before requests start, and related actions
                // are enabled last.
                getComponent().setSelected(true);
                startRequestingData();

                enableRelatedActions();
            }
        }
    }

    private void stopRequestingData() {
        // Stop timer of the Interface Object impacted
        controller.executeSync(queryHandler.createStopRequest());

        // if we turn off polling again on the same object, cancel its previously sent initial requests
        for (NFCommandId id : runningCommands) {
            // Cancelling and then removing each id leaves the set empty. The concurrent key set's
            // iterator allows removals during this loop without a ConcurrentModificationException.
            controller.cancelCommand(id);
            runningCommands.remove(id);
        }
    }

    @Override
    public void deviceConfigEvent(DeviceConfigEvent event) {
        // get the current scope being configured
        if (event.getType() == DeviceConfigEvent.Type.DEVICE_SETTINGS_CHANGED &&
                controller.getDeviceSerial().equals(event.getSerial())) {
            // check if netflow polling has been enabled/disabled and the poll interval and poll type
            boolean isEnabled = event.getDeviceSettings().isEnableNetflowPoll();
            long oldInterval = event.getOldDeviceSettings().getPollInterval();
            long newInterval = event.getDeviceSettings().getPollInterval();
            NetflowPollingType oldType = event.getOldDeviceSettings().getNetflowPollingType();
            NetflowPollingType newType = event.getDeviceSettings().getNetflowPollingType();

            // Any change of interval or type clears every interface cache before new requests are
            // sent below. For example, an interval going from 60 to 30, or the type moving away
            // from COLLECTOR, triggers the clear.
            if (hasPollIntervalChanged(oldInterval, newInterval) || hasPollingTypeChanged(oldType, newType)) {
                clearAllInterfaceData();
            }

            // enable/disable the polling button depending on the above state
            EnablePollingTask enablePollingTask = new EnablePollingTask(isEnabled);

            // enable/disable the polling button ONLY depending on the above state IF poll type is Collector (otherwise button is disabled)
            EnableComponentTask enableComponentTask = new EnableComponentTask(hasValidPollType(newType));
            // Both tasks run on the event dispatch thread, and invokeLater keeps their order.
            // EnablePollingTask may enable the button, and EnableComponentTask then enables or
            // disables it by poll type. As a result, a non-COLLECTOR type ends with a disabled
            // button even when polling is on.
            if (SwingUtilities.isEventDispatchThread()) {
                enablePollingTask.run();
                enableComponentTask.run();
            }
            else {
                SwingUtilities.invokeLater(enablePollingTask);
                SwingUtilities.invokeLater(enableComponentTask);
            }

            // The stop always runs first, so earlier batches are cancelled before new ids are
            // recorded. If polling is on but paused, requests stay stopped.
            if (isEnabled && hasValidPollType(event.getDeviceSettings().getNetflowPollingType())) {
                // need to make sure we don't let anything pollute the chart providers
                stopRequestingData();

                // if polling is "enabled" but paused, we don't actually request data
                if (!isPollingPaused()) {
                    startRequestingData();
                }
            }
            else {
                stopRequestingData();
            }
        }
    }

    /**
     * Creates new BatchRequests which combines any INITIAL DATA type requests
     * with the regular TIMER requests. This special index of a batch is then added
     * to a Set of running commands so that they can be canceled if the UI polling
     * option is toggled off.
     */
    private void startRequestingData() {
        List<NFRequest> inputRequests = new ArrayList<>();
        inputRequests.add(queryHandler.createInitialInputRequest());
        inputRequests.add(queryHandler.createInputRequest());

        // Each batch has this action as its source and pairs a one-shot initial grab with a timer
        // start. The input batch is sent first, then the output batch, and both ids are recorded.
        NFRequest inputBatchRequest = new NFBatchRequest(this, NFCommands.BATCH, inputRequests);
        this.runningCommands.add(controller.executeAsync(inputBatchRequest));

        List<NFRequest> outputRequests = new ArrayList<>();
        outputRequests.add(queryHandler.createInitialOutputRequest());
        outputRequests.add(queryHandler.createOutputRequest());

        NFRequest outputBatchRequest = new NFBatchRequest(this, NFCommands.BATCH, outputRequests);
        this.runningCommands.add(controller.executeAsync(outputBatchRequest));
    }

    private boolean hasPollIntervalChanged(long oldInterval, long newInterval) {
        // Any difference counts, for example 60 versus 30.
        if (oldInterval == newInterval) {
            return false;
        }
        return true;
    }

    private boolean hasValidPollType(NetflowPollingType type) {
        // Only COLLECTOR is valid; every other type, including NONE, yields false.
        if (type == NetflowPollingType.COLLECTOR) {
            return true;
        }
        return false;
    }

    private boolean hasPollingTypeChanged(NetflowPollingType oldType, NetflowPollingType newType) {
        // Enum constants are compared by identity, so only a different constant counts as a
        // change.
        if (oldType == newType) {
            return false;
        }
        return true;
    }

    /**
     * Called from EnablePollingTask on the event dispatch thread. It selects and enables the
     * button and then enables related actions.
     */
    private void enablePollingComponent() {
        if (getComponent() != null) {
            getComponent().setSelected(true);
            getComponent().setEnabled(true);
            enableRelatedActions();
        }
    }

    private void enableComponent() {
        if (getComponent() != null) {
            getComponent().setEnabled(true);
        }
    }

    private void clearAllInterfaceData() {
        // This request is synchronous, so the caches are empty before deviceConfigEvent goes on to
        // start new requests.
        controller.executeSync(new NFRequest(this.getClass().getName(), NFCommands.INTERFACE_CLEAR_ALL_CACHES));
    }

    private void disablePollingComponent() {
        // Displays are cleared first, then the button is deselected. The enabled state is left to
        // EnableComponentTask.
        clearDisplays();

        if (getComponent() != null) {
            getComponent().setSelected(false);
        }

        disableRelatedActions();
    }

    private void disableComponent() {
        if (getComponent() != null) {
            getComponent().setEnabled(false);
        }
    }

    private void clearDisplays() {

        // The clear event reaches view subscribers on the event dispatch thread: directly if
        // already there, otherwise queued with invokeLater.
        final NFViewEvent clearEvent = new NFViewEvent(this.getClass().getName(), NFViewEvents.INTERFACE_CLEAR_DISPLAY);

        if (SwingUtilities.isEventDispatchThread()) {
            controller.updateViewSubscribers(clearEvent);
        }
        else {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    controller.updateViewSubscribers(clearEvent);
                }
            });
        }
    }

    @Override
    public void cleanUp() {
        super.cleanUp();
    }

    private boolean isPollingPaused() {
        // This is the same per-interface bean that NFInterfacePausePollingAction updates when its
        // button is toggled.
        NFInterfaceStateBean bean = this.controller.getInterfaceState(interfaceName);
        return bean.isPollingPaused();
    }

    private class EnableComponentTask implements Runnable {

        /**
         * The value is captured when the task is built, so a task queued with invokeLater applies
         * the value from the event that created it.
         */
        private final boolean isEnabled;

        public EnableComponentTask(boolean isEnabled) {
            super();
            this.isEnabled = isEnabled;
        }

        @Override
        public void run() {
            if (isEnabled) {
                enableComponent();
            }
            else {
                disableComponent();
            }
        }
    }

    private class EnablePollingTask implements Runnable {

        /**
         * When true, the task selects and enables the button; when false, it clears the displays
         * and deselects the button.
         */
        private final boolean isEnabled;

        public EnablePollingTask(boolean isEnabled) {
            this.isEnabled = isEnabled;
        }

        @Override
        public void run() {
            if (isEnabled) {
                enablePollingComponent();
            }
            else {
                disablePollingComponent();
            }
        }
    }
}
