package com.melritix.lanet.commons.core.alerts.trigger;

import java.io.Serializable;

/**
 * <tt>TriggerContext</tt> is a general way of specifying the context for a
 * given trigger, e.g. an interface direction. Each kind of context has
 * its own concrete implementation of <tt>TriggerContext</tt>.
 */
public interface TriggerContext extends Serializable {
	
	/**
	 * A unique string identifying the context, suitable for use as a map key.
	 */
	public String getContext();
	
	/**
	 * Return the human-readable string for the context.
	 */
	public String getDisplayString();
}
