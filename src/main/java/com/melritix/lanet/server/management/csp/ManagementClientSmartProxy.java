/*
 * Base for client proxies that call server services through a shared connection controller and
 * talk to the UI through an event bus. Subclasses supply initServiceProxy. createServiceProxy
 * turns a route into a Camel endpoint through the controller and wraps that endpoint in a proxy of
 * the requested interface. runWithProgressWindow runs such work behind a progress window.
 */
package com.melritix.lanet.server.management.csp;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.util.ProxyHelper;
import com.melritix.lanet.server.management.controller.ConnectionController;

import java.awt.Window;

import org.apache.camel.Endpoint;
import org.bushe.swing.event.EventService;

public abstract class ManagementClientSmartProxy {

	private final EventService edtEventBus;
	private final ConnectionController connectionController;

	public ManagementClientSmartProxy(ConnectionController connectionController, EventService edtEventBus) {
		ValidationUtils.checkNull(connectionController);
		ValidationUtils.checkNull(edtEventBus);

		this.connectionController = connectionController;
		this.edtEventBus = edtEventBus;
	}

	public EventService getEdtEventBus() {
		return edtEventBus;
	}

	/**
	 * Only runnable and message are checked. A null parent window is passed on to UiUtils as it
	 * is.
	 */
	public void runWithProgressWindow(Runnable runnable, Window parent, String message) {
		ValidationUtils.checkNull(runnable);
		ValidationUtils.checkNull(message);

		UiUtils.runWithProgressWindow(runnable, parent, message);
	}

	/**
	 * Each call asks the controller for a new endpoint for the route. Exceptions from creating the
	 * endpoint or the proxy reach the caller.
	 */
	public <E> E createServiceProxy(String route, Class<E> type) throws Exception {
		Endpoint serverBackupEndpoint = connectionController.createEndpoint(route);
		return ProxyHelper.createProxy(serverBackupEndpoint, type);
	}

	public abstract void initServiceProxy() throws Exception;

	public ConnectionController getConnectionController() {
		return connectionController;
	}
}
