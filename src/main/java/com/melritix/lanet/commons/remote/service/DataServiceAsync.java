package com.melritix.lanet.commons.remote.service;

import com.melritix.commons.concurrent.AsyncCallback;
import com.melritix.lanet.commons.remote.listener.DataListener;

import java.util.Date;

/**
 * A generic data service that manages data and data streams identified by the provided request type R.
 * 
 * @param <T> the type of data handled by the service.
 * @param <S> the type of stream request, as submitted by client.
 * @param <R> the type of request, as parsed/processed by server.
 */
public interface DataServiceAsync<T, S, R>
{
	/**
	 * Adds a stream to the data service. The data service will register the stream and dispatch particular data in-sync with a schedule.  In cases of devices,
	 * the data is polled from the device and then sync'd on dispatch.
	 * 
	 * @param l the stream request to add to the data service.
	 */
	void addDataStream(S l, AsyncCallback<Void> result);
	
	/**
	 * Removes the stream to the data service.
	 * 
	 * @param l the stream request to remove from the data service.
	 */
	void removeDataStream(S l, AsyncCallback<Void> result);
	
	/**
	 * Gets any data from the data service that is mapped to the given request.
	 * 
	 * @param request the key identifying the data.
	 * @param result receives the data or null if none exists.
	 */
	void getData(R request, AsyncCallback<T> result);
	
	/**
	 * Gets (optional) historical data from the data service that is mapped to the given request.
	 * 
	 * @param request the key identifying the data.
	 * @param start the minimum date for the historical data.
	 * @param end the maximum date for the historical data.
	 * @param result receives the data or null if none exists.
	 */
	void getData(R request, Date start, Date end, AsyncCallback<T> result);
	
	/**
	 * Adds a data listener to the service. The data listener will dispatch events in-sync with a schedule in cases where
	 * the data is polled from the device.
	 * 
	 * @param listener	a reference to the {@code DataListener} to add to
	 * 					the list of listeners.
	 */
	void addDataListener(DataListener<T> listener, AsyncCallback<Void> result);
	
	/**
	 * Removes a DataListener from the DataService.
	 * 
	 * @param listener	a reference to the {@code DataListener} to be
	 * 					removed.
	 */
	void removeDataListener(DataListener<T> listener, AsyncCallback<Void> result);
}
