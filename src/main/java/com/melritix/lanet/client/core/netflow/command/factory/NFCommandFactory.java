/*
 * Base factory that turns a request into a command by switching on the request type. It holds the
 * sync and async NF services and a heartbeat listener list, all null-checked at construction. Its
 * getInstance handles only the general types: cleaning subscribers, cleaning a non-historical
 * controller, and batches. It throws IllegalArgumentException for every other type. Subclasses
 * override getInstance for their own types and may call this version as their fallback.
 */
package com.melritix.lanet.client.core.netflow.command.factory;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.netflow.command.NFBatchCommand;
import com.melritix.lanet.client.core.netflow.command.NFCleanControllerCommand;
import com.melritix.lanet.client.core.netflow.command.NFCleanSubscribersCommand;
import com.melritix.lanet.client.core.netflow.command.NFCommand;
import com.melritix.lanet.client.core.netflow.controller.NFController;
import com.melritix.lanet.client.core.netflow.model.NFModel;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.remote.listener.NFHeartbeatListener;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.request.NFBatchRequest;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public abstract class NFCommandFactory<C extends NFController, M, R extends NFRequest> {
	private final NFService nfService;
	private final NFServiceAsync nfServiceAsync;
    /**
     * This is exposed through getClientStreamSender. No other member of this class reads it.
     */
    private final ClientStreamListenerList<NFHeartbeatListener> clientStreamList;

	private static final Logger LOGGER = LogManager.getLogger();

	public NFCommandFactory(NFService nfService, NFServiceAsync nfServiceAsync, ClientStreamListenerList<NFHeartbeatListener> clientStreamList) {
		super();

		ValidationUtils.checkNull(nfService);
		ValidationUtils.checkNull(nfServiceAsync);
		ValidationUtils.checkNull(clientStreamList);

		this.nfService = nfService;
		this.nfServiceAsync = nfServiceAsync;
		this.clientStreamList = clientStreamList;
	}

	public NFService getNfService() {
		return nfService;
	}

	public NFServiceAsync getNfServiceAsync() {
		return nfServiceAsync;
	}

	public ClientStreamListenerList<NFHeartbeatListener> getClientStreamSender() {
		return clientStreamList;
	}

	/**
	 * Every branch casts model to NFModel, so a subclass whose M is not an NFModel gets a
	 * ClassCastException for these types. A BATCH request must also be an NFBatchRequest.
	 */
	public <V extends CommandResult> NFCommand getInstance(final C controller, final M model, final R request) {
		// The type is logged before dispatch, so unsupported types appear in the log before the
		// exception is thrown.
		LOGGER.info("Executing General Command: " + request.getType());

		switch(request.getType()) {
			case CLEAN_SUBSCRIBERS:{
				return new NFCleanSubscribersCommand(controller, (NFModel) model, request);
			}
			case CLEAN_NONHISTORICAL_CONTROLLER:{
				return new NFCleanControllerCommand(controller, (NFModel) model, request);
			}
			case BATCH:{
				return new NFBatchCommand(controller, (NFModel) model, (NFBatchRequest) request, nfService, nfServiceAsync);
			}
			default:{
				throw new IllegalArgumentException("Unsupported command: " + request.getType());
			}
		}
	}
}
