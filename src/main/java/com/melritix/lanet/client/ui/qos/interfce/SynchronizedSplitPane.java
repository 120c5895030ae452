package com.melritix.lanet.client.ui.qos.interfce;

import com.jidesoft.swing.JideSplitPane;

import java.awt.event.ComponentEvent;

public class SynchronizedSplitPane extends JideSplitPane implements SynchronizedSplitListener {

	private SplitPaneSynchronizer synchronizer;
	
	public SynchronizedSplitPane(int orientation, SplitPaneSynchronizer synchronizer) {
		super(orientation);
		this.synchronizer = synchronizer;
	}
	
	/** Overridden to receive dimension changes. 
	 * Inform all listeners that the split has changed **/
	@Override
	public void componentResized(ComponentEvent ce) {
		super.componentResized(ce);
		// Every resize broadcasts this pane's divider locations to all panes that share the
		// synchronizer.
		synchronizer.setSplitChangedSource(this);
	}
	
	/** Copy the divider locations of the changed split pane **/
	@Override
	public void splitChanged(JideSplitPane origin) {
		// Skips itself because the synchronizer also notifies the pane that changed.
		if (! equals(origin)) {
			// Copies only as many positions as both panes have components.
			int count = Math.min(origin.getComponentCount(), getComponentCount());
			for (int i = 0; i < count; i++) {
				setDividerLocation(i, origin.getDividerLocation(i));
			}
		}
	}
	
}
