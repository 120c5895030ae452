package com.melritix.lanet.client.ui.qos.interfce;

import java.util.ArrayList;
import java.util.List;

/**
 * Relays one split pane's divider change to every registered listener. The source itself is
 * notified too if it is registered.
 */
public class SplitPaneSynchronizer {

	private List<SynchronizedSplitListener> listeners = new ArrayList<SynchronizedSplitListener>();
	private SynchronizedSplitPane source;
	
	/** Add a listener **/
	public void addListener(SynchronizedSplitListener listener) {
		listeners.add(listener);
	}
	/** Remove a listener **/
	public void removeListener(SynchronizedSplitListener listener) {
		listeners.remove(listener);
	}
	/** Remove all listeners **/
	public void removeAllListeners() {
		listeners.clear();
	}
	
	/** Fire the split changed event to all listeners **/
	public void fireSplitChangedEvent() {
	    for (SynchronizedSplitListener listener : listeners) {
	    	listener.splitChanged(source);
	    }
	}
	
	/**
	 * Setting the source fires the event immediately.
	 */
	public void setSplitChangedSource(SynchronizedSplitPane source) {
		this.source = source;
		fireSplitChangedEvent();
	}
	
}
