package com.melritix.lanet.commons.core.alerts.alert;

import net.jcip.annotations.Immutable;

/**
 * A field of an Alert. Fields that are <i>identities</i> together identify the thing that triggered
 * the Alert (one of the router's interfaces, an application and host group pair, etc...). Fields that <i>aren't</i> identities
 * are context related; two Alerts with the same identity values represent the same thing firing multiple times.
 */
@Immutable
public interface AlertField<T>
{

	/**
	 * Alert looks fields up by this name. "Threshold" and "Syslog Severity" are treated specially
	 * there.
	 */
	public String getName();

	/**
	 * For real time Alerts, each value's class must be assignable to this type before validate is
	 * called. Historical Alerts may pass padded nulls to format.
	 */
	public Class<T> getType();
	
	/**
	 * @return True if this Alert Field is or is part of the Alert's identity
	 */
	public boolean isIdentity();
	
	/**
	 * @return True if this Alert Field is the sample component of a sample-based Trigger's identity.
	 */
	public boolean isSample();
	
	/**
	 * @return True if the supplied value is valid for this Alert Field, false otherwise.
	 */
	public boolean validate(T value);
	
	/**
	 * Creates a user-readable String representation of the supplied value for this Alert Field.
	 * @param value The value to format.
	 * @return A user-readable String representation of the supplied value.
	 */
	public String format(T value);

}
