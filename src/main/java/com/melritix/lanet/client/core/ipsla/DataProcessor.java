/*
 * Adapts a DataController into a DataListener by handing each received event to the controller's
 * fireDataEvent on the Swing event thread.
 */
package com.melritix.lanet.client.core.ipsla;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.DataController;
import com.melritix.lanet.commons.remote.listener.DataListener;

import javax.swing.SwingUtilities;

/**
 * Forwards data events to the data controller on the Swing event thread.
 */
public class DataProcessor<T, S, R> implements DataListener<T> {
	private final DataController<T, S, R> dataController;

	public DataProcessor(DataController<T, S, R> dataController) {
		ValidationUtils.checkNull(dataController);
		this.dataController = dataController;
	}

	@Override
	public void dataFired(final T event) {
		// invokeLater queues the call and returns at once, so the firing thread never waits for
		// the controller and events are delivered in firing order.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				dataController.fireDataEvent(event);
			}
		});
	}
}
