/*
 * Creates and keeps one net flow controller per controller type and device serial, stored in a map
 * under an NFControllerKey. getNewControllerInstance picks the command factory and controller
 * class for a type and wires them to the services given at construction. addController stores such
 * an instance only when none exists yet, and getController, hasController and removeController
 * look up the same key. Each controller gets its own new client model.
 */
package com.melritix.lanet.client.core.netflow.controller;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.factory.NFCommandFactory;
import com.melritix.lanet.client.core.netflow.command.factory.NFDeviceCommandFactory;
import com.melritix.lanet.client.core.netflow.command.factory.NFInterfaceCommandFactory;
import com.melritix.lanet.client.core.netflow.command.factory.NFPlaybackCommandFactory;
import com.melritix.lanet.client.core.netflow.command.factory.NFReportCommandFactory;
import com.melritix.lanet.client.core.netflow.command.factory.NFTopAnalysisCommandFactory;
import com.melritix.lanet.client.core.netflow.model.NFClientModel;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.remote.listener.NFHeartbeatListener;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class NFControllerMediatorImpl implements NFControllerMediator {

    /**
     * Keys compare by type and serial, so the map holds at most one controller per pair.
     */
    private final Map<NFControllerKey, NFController> controllerMap = new HashMap<NFControllerKey, NFController>();
    private final ClientServices clientServices;
    private final ClientPreferences preferences;
    private final NFService nfService;
    private final NFServiceAsync nfServiceAsync;
    private final ClientStreamListenerList<NFHeartbeatListener> clientStreamList;

    public NFControllerMediatorImpl(
            ClientServices clientServices,
            NFService nfService,
            NFServiceAsync nfServiceAsync,
            ClientStreamListenerList<NFHeartbeatListener> clientStreamList
    ) {
        ValidationUtils.checkNull(clientServices);
        ValidationUtils.checkNull(clientStreamList);
        this.clientServices = clientServices;
        // Preferences are read once here and passed only to the device and playback command
        // factories.
        this.preferences = clientServices.getClientPreferences();
        this.nfService = nfService;
        this.nfServiceAsync = nfServiceAsync;
        this.clientStreamList = clientStreamList;
    }

    @Override
    public <T extends NFController> T getNewControllerInstance(NFControllerType type, DeviceSerial serial) {
        // A new model is built on every call, so controllers never share one, even for the same
        // serial.
        NFModel model = new NFClientModel(clientServices);
        NFController controller;
        // A null type throws NullPointerException from the switch itself; the default branch
        // applies only to a constant without a case, and each of the five current constants has
        // one.
        switch (type) {
         case DEVICE:
             NFCommandFactory<? extends NFController, NFModel, NFRequest> deviceCommandFactory =
                     new NFDeviceCommandFactory(nfService, nfServiceAsync, preferences, clientStreamList);
             controller = new NFDeviceControllerImpl(serial, model, deviceCommandFactory);
             break;
         case INTERFACE:
             NFCommandFactory<? extends NFController, NFModel, NFRequest> interfaceCommandFactory =
                     new NFInterfaceCommandFactory(nfService, nfServiceAsync, clientStreamList);
             controller = new NFInterfaceController(serial, model, interfaceCommandFactory);
             break;
         case HISTORICAL_PLAYBACK:
             NFCommandFactory<? extends NFController, NFModel, NFRequest> historicalPlaybackCommandFactory =
                     new NFPlaybackCommandFactory(nfService, nfServiceAsync, preferences, clientStreamList);
             controller = new NFPlaybackController(serial, model, historicalPlaybackCommandFactory);
             break;
         // HISTORICAL_REPORT maps to the top analysis factory and controller, while
         // HISTORICAL_TIME_SERIES maps to the report factory and controller.
         case HISTORICAL_REPORT:
             NFCommandFactory<? extends NFController, NFModel, NFRequest> historicalReportCommandFactory =
                     new NFTopAnalysisCommandFactory(nfService, nfServiceAsync, clientStreamList);
             controller = new NFTopAnalysisController(serial, model, historicalReportCommandFactory);
             break;
         case HISTORICAL_TIME_SERIES:
             NFCommandFactory<? extends NFController, NFModel, NFRequest> historicalReportTimeSeriesCommandFactory =
                     new NFReportCommandFactory(nfService, nfServiceAsync, clientStreamList);
             controller = new NFReportController(serial, model, historicalReportTimeSeriesCommandFactory);
             break;
         default:
             throw new IllegalArgumentException(
                     "Controller type of " + type + " is currently not supported.");
     }

        // The cast is unchecked, so asking for a T that does not match the built class fails with
        // ClassCastException where the caller assigns the result.
        return (T) controller;
    }

    @Override
    public void addController(NFControllerType type, DeviceSerial serial) {
        // An existing controller is kept along with its model and running commands, so repeated
        // calls for the same pair do nothing.
        if (!hasController(type, serial)) {
            NFControllerKey key = new NFControllerKey(type, serial);
            NFController controller = getNewControllerInstance(type, serial);
            controllerMap.put(key, controller);
        }
    }

    @Override
    public void removeController(NFControllerType type, DeviceSerial serial) {
        // Only drops the map entry and does not call cancelAllCommands or disposeController on the
        // removed controller; removing an absent pair does nothing.
        NFControllerKey key = new NFControllerKey(type, serial);
        controllerMap.remove(key);
    }

    @Override
    public <T extends NFController> T getController(NFControllerType type, DeviceSerial serial) {
        if (hasController(type, serial)) {
            NFControllerKey key = new NFControllerKey(type, serial);
            return (T) controllerMap.get(key);
        } else {
            // For example, a missing DEVICE controller gives "A DEVICE controller for device, "
            // followed by the serial's string form and " does not exist.".
            String msg = "A " + type + " controller for device, " +
                    serial + " does not exist.";
            throw new IllegalArgumentException(msg);
        }
    }

    @Override
    public boolean hasController(NFControllerType type, DeviceSerial serial) {
        NFControllerKey key = new NFControllerKey(type, serial);
        return controllerMap.containsKey(key);
    }

    @Override
    public Collection<NFController> getControllers() {
        // Returns the map's live values view, so later adds and removes show through it, and
        // removing from it removes from the map.
        return controllerMap.values();
    }

}
