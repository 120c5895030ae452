/*
 * Connects dashboard data requests for report ranges to remote streams and fans incoming events
 * out to client listeners on the Swing event thread. Each report range key maps to one processor
 * listener; the processor is registered as a client stream, and its stream token, not the caller's
 * listener, is sent to the remote service. Events arriving on any processor pass through
 * fireDataEvent to every listener in the shared list, whatever range they asked for. queue takes a
 * different route, creating a stream directly for the request's listener, which
 * removeNotifyingListener later tears down. Neither the map nor the list is synchronized.
 */
package com.melritix.lanet.client.core.ipsla;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.camel.clientstream.ClientStreamListenerList;
import com.melritix.lanet.commons.core.ipsla.dashboard.IpslaDashboardKey;
import com.melritix.lanet.commons.remote.dto.ipsla.dashboard.IpslaDashboardEvent;
import com.melritix.lanet.commons.remote.ipsla.request.IpslaDashboardStreamRequest;
import com.melritix.lanet.commons.remote.listener.DataListener;
import com.melritix.lanet.remote.service.IpslaDashboardServiceAsync;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.quartz.JobDetail;

/**
 * Manages the IPSLA dashboard data streams per report range and dispatches their events to the registered listeners
 * on the Swing event thread.
 */
public class IpslaDashboardDataController implements IpslaDashboardServiceAsync {
	/**
	 * Shared by all report ranges; an ArrayList, so the same listener can be added more than once
	 * and each copy is notified.
	 */
	private final Collection<DataListener<IpslaDashboardEvent>> listeners = new ArrayList<>();
	private final IpslaDashboardServiceAsync serviceAsync;
	private final ClientStreamListenerList<DataListener<IpslaDashboardEvent>> streamListenerList;
	private static final Logger LOGGER = LogManager.getLogger();
	/**
	 * One processor per report range key; an entry is replaced when its processor has no stream
	 * and removed by removeDataStream.
	 */
	private final Map<IpslaDashboardKey, DataListener<IpslaDashboardEvent>> processorMap = new HashMap<>();

	public IpslaDashboardDataController(IpslaDashboardServiceAsync serviceAsync, ClientStreamListenerList<DataListener<IpslaDashboardEvent>> streamListenerList) {
		this.serviceAsync = serviceAsync;
		this.streamListenerList = streamListenerList;
	}

	/**
	 * If the range already has a processor with a stream, nothing happens: the request's listener
	 * is not added and the callback is never called.
	 */
	@Override
	public void addDataStream(IpslaDashboardStreamRequest request, AsyncCallback<Void> callback) {
		IpslaDashboardKey key = new IpslaDashboardKey(request.getReportRange());
		// For example, after a failed add removed the stream, a repeat request for the same range
		// passes this check and builds a new processor.
		if (!processorMap.containsKey(key) || streamListenerList.getListenerStream(processorMap.get(key)) == null) {
			DataListener<IpslaDashboardEvent> processor = new DataListener<IpslaDashboardEvent>() {
				@Override
				public void dataFired(final IpslaDashboardEvent event) {
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							fireDataEvent(event);
						}
					});
				}
			};
			// The new processor replaces any stale one for the key before its stream exists.
			processorMap.put(key, processor);
			// The listener is added before the remote call, so it stays registered even if the
			// remote add fails.
			addListener(request.getListener());

			ClientStreamListenerList.ListenerStream<DataListener<IpslaDashboardEvent>> stream = streamListenerList.getListenerStream(processor);
			if (stream == null) {
				stream = streamListenerList.createListenerStream(processor);

				// The remote side gets the stream token to send events to; the caller's listener
				// stays local.
				IpslaDashboardStreamRequest streamRequest = new IpslaDashboardStreamRequest(request.getReportRange(), stream.getStreamToken());
				// On failure the stream is removed, so a later addDataStream for the range can
				// retry.
				StreamRedirectCallback<Void, DataListener<IpslaDashboardEvent>> redirectCallback = new StreamRedirectCallback<>(callback, stream);
				serviceAsync.addDataStream(streamRequest, redirectCallback);
			} else {
				LOGGER.warn("Skipping add stream because stream already exists for listener.");
			}
		}
	}

	@Override
	public void removeDataStream(IpslaDashboardStreamRequest request, AsyncCallback<Void> callback) {
		IpslaDashboardKey key = new IpslaDashboardKey(request.getReportRange());
		if (processorMap.containsKey(key)) {
			// ArrayList.remove drops only the first matching entry, so a listener added twice
			// still receives events once.
			removeListener(request.getListener());

			DataListener<IpslaDashboardEvent> processor = processorMap.get(key);
			ClientStreamListenerList.ListenerStream<DataListener<IpslaDashboardEvent>> stream = streamListenerList.getListenerStream(processor);
			if (stream != null) {
				IpslaDashboardStreamRequest streamRequest = new IpslaDashboardStreamRequest(request.getReportRange(), stream.getStreamToken());
				StreamRedirectCallback<Void, DataListener<IpslaDashboardEvent>> redirectCallback = new StreamRedirectCallback<>(callback, stream);
				serviceAsync.removeDataStream(streamRequest, redirectCallback);
			} else {
				LOGGER.warn("Skipping remove stream because stream already doesn't exist for listener.");
			}
			// The key is removed whether or not a stream was found, so the next addDataStream for
			// the range starts fresh.
			processorMap.remove(key);
		}
	}

	@Override
	public void getDataCancellable(JobDetail jobDetail, AsyncCallback<Void> callback) {
		ValidationUtils.checkNull(jobDetail);
		serviceAsync.getDataCancellable(jobDetail, new RedirectCallback<>(callback));
	}

	public void addListener(DataListener<IpslaDashboardEvent> listener) {
		ValidationUtils.checkNull(listener);
		listeners.add(listener);
	}

	public void removeListener(DataListener<IpslaDashboardEvent> request) {
		ValidationUtils.checkNull(request);
		listeners.remove(request);
	}

	/**
	 * Iterates the live list; a listener that calls addListener or removeListener from dataFired
	 * makes the iterator throw ConcurrentModificationException.
	 */
	public void fireDataEvent(IpslaDashboardEvent event) {
		for (DataListener<IpslaDashboardEvent> listener : listeners) {
			listener.dataFired(event);
		}
	}

	/**
	 * Returns the internal list itself, so changes through it affect which listeners fireDataEvent
	 * reaches.
	 */
	public Collection<DataListener<IpslaDashboardEvent>> getListeners() {
		return listeners;
	}

	@Override
	public void cancel(JobDetail jobDetail, AsyncCallback<Void> callback) {
		ValidationUtils.checkNull(jobDetail);
		serviceAsync.cancel(jobDetail, new RedirectCallback<>(callback));
	}

	@Override
	public void queue(IpslaDashboardStreamRequest request, AsyncCallback<JobDetail> callback) {
		ValidationUtils.checkNull(request);

		DataListener<IpslaDashboardEvent> clientListener = request.getListener();
		// The stream is made for the caller's own listener, bypassing the per-range processors and
		// the shared listener list.
		ClientStreamListenerList.ListenerStream<DataListener<IpslaDashboardEvent>> stream = streamListenerList.createListenerStream(clientListener);
		// If no stream is created nothing is sent and the callback is never called.
		if (stream != null) {
			DataListener<IpslaDashboardEvent> remoteListener = stream.getStreamToken();
			IpslaDashboardStreamRequest streamRequest = new IpslaDashboardStreamRequest(request.getReportRange(), remoteListener);
			// Carries the requery flag over, since the new request is built only from range and
			// token.
			streamRequest.setShouldRequery(request.shouldRequery());
			serviceAsync.queue(streamRequest, new RedirectCallback<>(callback));
		}
	}

	public void removeNotifyingListener(DataListener<IpslaDashboardEvent> listener) {
		ValidationUtils.checkNull(listener);
		// Undoes the stream created by queue for this listener; a listener without a stream is
		// ignored.
		ClientStreamListenerList.ListenerStream stream = streamListenerList.getListenerStream(listener);
		if (stream != null) {
			stream.remove();
		}
	}
}
