/*
 * Toggles a fill mode on one interface's chart. The first click sends two asynchronous fill-chart
 * requests, one for input and one for output, and turns the button into a cancel button; a second
 * click cancels them. The command ids in executionList are the only state that decides whether
 * fill is running. Model events for finished or cancelled processes remove ids and restore the
 * button once both are gone, and a chart-type switch in the view cancels and restores it at once.
 */
package com.melritix.lanet.client.ui.netflow.inter.action;

import com.melritix.lanet.client.core.netflow.command.NFCommandId;
import com.melritix.lanet.client.core.netflow.controller.NFInterfaceController;
import com.melritix.lanet.client.core.netflow.event.NFProcessCanceledEvent;
import com.melritix.lanet.client.core.netflow.event.NFProcessDoneEvent;
import com.melritix.lanet.client.core.netflow.event.NFProcessEvent;
import com.melritix.lanet.client.ui.bar.NFAction;
import com.melritix.lanet.client.ui.netflow.event.NFViewEventable;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.netflow.NFFlowInterface;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.remote.service.TimeService;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;
import com.melritix.lanet.commons.util.pubsub.view.ViewEvent;
import com.melritix.lanet.commons.util.pubsub.view.ViewSubscriber;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.netflow.request.inter.NFInterfaceGrabRequest;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;

/**
 * An action to kick off the FILL mode on the InterfaceUI.
 * <p/>
 * It sends asynchronous fill chart requests for the input and output
 * directions of the interface.
 * <p/>
 * This mode can be turned off by hitting the same Fill button, which then
 * becomes the Cancel button.
 */
public class NFInterfaceFillAction extends NFAction<JButton>
        implements ActionListener, ModelSubscriber, ViewSubscriber {
    private final NFInterfaceController controller;
    private final String interfaceName;
    /**
     * The label is captured from the button at construction, so resetButton can restore it after
     * the cancel text has been shown.
     */
    private final String buttonText;

    private static final String CANCEL_BUTTON_TEXT = "Cancel Fill";

    /**
     * Holds the ids of fill commands still running; an empty list means no fill is in progress.
     */
    private List<NFCommandId> executionList = new ArrayList<NFCommandId>();

    private final TimeService timeService;

    public NFInterfaceFillAction(final TimeService timeService,
                                 final JButton component,
                                 final NFInterfaceController controller,
                                 final String interfaceName) {
        super(component, controller.getDeviceSerial());

        this.timeService = timeService;

        this.controller = controller;
        this.interfaceName = interfaceName;
        this.buttonText = component.getText();
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        if (isFillProcessRunning()) {
            // The button is disabled while cancelling and re-enabled by resetButton right after.
            this.getComponent().setEnabled(false);

            cancelFillChartProcesses();

            resetButton();
        }
        else {
            // Clearing first drops any ids left from earlier runs before the two new ones are
            // added.
            this.executionList.clear();

            this.getComponent().setText(CANCEL_BUTTON_TEXT);

            fireFillChartRequests();
        }
    }

    private void fireFillChartRequests() {
        NFCommands commandType = NFCommands.INTERFACE_FILL_CHART;

        DeviceSerial serial = controller.getDeviceSerial();
        String className = this.getClass().getName();
        // Each request carries the current time from the time service, read separately for input
        // and output.
        NFRequest inputRequest = new NFInterfaceGrabRequest(className, commandType, serial, interfaceName,
                NFFlowInterface.INPUT, this.timeService.getCurrentTimeMillis());
        NFCommandId inputCommandId = controller.executeAsync(inputRequest);
        this.executionList.add(inputCommandId);

        NFRequest outputRequest = new NFInterfaceGrabRequest(className, commandType, serial, interfaceName,
                NFFlowInterface.OUTPUT, this.timeService.getCurrentTimeMillis());
        NFCommandId outputCommandId = controller.executeAsync(outputRequest);
        this.executionList.add(outputCommandId);
    }

    private void cancelFillChartProcesses() {
        for (NFCommandId identifier : this.executionList) {
            controller.cancelCommand(identifier);
        }
        // Clearing makes isFillProcessRunning report false at once. Done or cancelled events that
        // arrive later for these ids find nothing to remove and only call resetButton again.
        this.executionList.clear();
    }

    @Override
    public void update(ModelEvent event) {
        // Exact class comparison means subclasses of these events are ignored. The id is removed
        // for any command type, but the button resets only on a fill-chart event once the list is
        // empty. For example, input done leaves one id, and output done leaves none and resets.
        if (NFProcessDoneEvent.class == event.getClass() || NFProcessCanceledEvent.class == event.getClass()) {
            NFProcessEvent doneEvent = (NFProcessEvent) event;
            NFCommands commandType = NFCommands.INTERFACE_FILL_CHART;
            NFCommandId executionId = doneEvent.getExecutionId();

            executionList.remove(executionId);

            // once the last process has ended (need to wait for both input and output),
            // normally or by cancellation, then reset the button
            if (commandType.equals(doneEvent.getCommandType()) && executionList.isEmpty()) {
                resetButton();
            }
        }
    }

    private void resetButton() {
        getComponent().setText(buttonText);
        getComponent().setEnabled(true);
    }

    @Override
    public void update(ViewEvent event) {
        if (event instanceof NFViewEventable) {
            final NFViewEventable netflowEvent = (NFViewEventable) event;

            switch (netflowEvent.getType()) {
                // Only the chart-type switch is handled; every other view event type is ignored.
                case INTERFACE_SWITCH_CHART_TYPE:
                    // anytime the chart type is changed, the button is put back in its normal, enabled state
                    cancelFillChartProcesses();
                    resetButton();
                    break;
            }
        }
    }

    private boolean isFillProcessRunning() {
        if (!executionList.isEmpty()) {
            return true;
        }

        return false;
    }
}
