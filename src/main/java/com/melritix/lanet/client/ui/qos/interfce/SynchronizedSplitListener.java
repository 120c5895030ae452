package com.melritix.lanet.client.ui.qos.interfce;

import com.jidesoft.swing.JideSplitPane;

/**
 * Implemented by split panes that follow another pane's divider locations.
 */
public interface SynchronizedSplitListener {
	/** Inform the listener that the split has changed **/
	public void splitChanged(JideSplitPane origin);
}
