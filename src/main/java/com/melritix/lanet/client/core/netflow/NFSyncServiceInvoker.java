/*
 * Runs a remote NF request synchronously while letting another thread cancel it. getRemote queues
 * the request with the blocking service, keeps the returned job and the request in volatile
 * fields, then starts the job and returns its result. cancel sets a flag and, once a job is known,
 * asks the async service to cancel that job.
 */
package com.melritix.lanet.client.core.netflow;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.command.NFCommands;
import com.melritix.lanet.commons.core.netflow.command.NFSystemRefreshProgressSubscriber;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.request.NFRequest;
import com.melritix.lanet.remote.service.NFService;
import com.melritix.lanet.remote.service.NFServiceAsync;

import java.util.concurrent.CancellationException;
import java.util.function.Supplier;

import net.jcip.annotations.GuardedBy;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

public class NFSyncServiceInvoker {

	private static final Logger LOGGER = LogManager.getLogger();

	private final NFService nfService;
	private final NFServiceAsync nfServiceAsync;

	private volatile boolean isCanceled = false;
	private volatile JobDetail id;

	private volatile NFRequest request;

	public NFSyncServiceInvoker(NFService nfService, NFServiceAsync nfServiceAsync) {
		ValidationUtils.checkNull(nfService);
		ValidationUtils.checkNull(nfServiceAsync);

		this.nfService = nfService;
		this.nfServiceAsync = nfServiceAsync;
	}

	private void logDebuggingMessage(final Supplier<String> message) {
	}

	public CommandResult getRemote(final NFRequest request) throws CancellationException {
		logDebuggingMessage(() -> "getRemote() invoked");
		this.id = nfService.queue(request);
		this.request = request;
		// Checking the flag after storing id covers both orders. If cancel() already ran, this
		// call throws; if cancel() runs after the store, it sees id and cancels the queued job
		// remotely. The flag is never reset, so every call after a cancel throws once its request
		// is queued.
		if (isCanceled) {
			throw new CancellationException();
		}

		LOGGER.debug("getRemote for {}", request::getType);
		final CommandResult result = nfService.startCancellable(id);
		logDebuggingMessage(() -> "getRemote() invocation completed");
		return result;
	}

	public CommandResult getRemote(final NFRequest request, final NFSystemRefreshProgressSubscriber subscriber)
			throws CancellationException {
		logDebuggingMessage(() -> "getRemote() invoked");
		this.id = nfService.queue(request);

		this.request = request;
		if (isCanceled) {
			throw new CancellationException();
		}

		LOGGER.debug("getRemote for {}", request::getType);
		// Same flow as the one-argument form, with the subscriber handed to the service for the
		// run.
		final CommandResult result = nfService.startCancellable(id, subscriber);
		logDebuggingMessage(() -> "getRemote() invocation completed");
		return result;
	}

	@GuardedBy("cancelLock")
	public void cancel() {
		logDebuggingMessage(() -> "cancel() invoked");
		// The flag is set before id is read, so a concurrent getRemote either sees the flag or has
		// already stored the id read here.
		isCanceled = true;
		if (id != null) {
			// The command type is read now, so the callback logs the request current at cancel
			// time even if a later getRemote replaces it.
			final NFCommands commandType = request.getType();
			// The cancel is asynchronous, and this method returns at once. The outcome is only
			// logged: info on success, a warning on failure.
			nfServiceAsync.cancel(id, new AsyncCallback<Void>() {

				@Override
				public void onSuccess(Void result) {
					LOGGER.info("Successfully Canceled Remote Request: " + commandType);
				}

				@Override
				public void onFailure(Throwable throwable) {
					LOGGER.warn(throwable);
				}
			});
		}
		logDebuggingMessage(() -> "cancel() invocation completed");
	}

}
