package com.melritix.lanet.commons.core.alerts.trigger;

import com.melritix.lanet.commons.core.alerts.alert.AlertTemplate;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * Describes an alert trigger: the alert template, the name that will
 * show up in the UI, the trigger group, the trigger type, etc.
 */
@Immutable
public interface TriggerDescriptor extends Serializable {

	/**
	 * The group to which the given trigger belongs.
	 * @return the trigger group
	 */
	public TriggerGroup getGroup();

	/**
	 * The trigger type (see comments in <tt>TriggerType</tt>).
	 * @return the trigger type
	 */
	public TriggerType getTriggerType();

	/**
	 * The identifier of the trigger.
	 * @return the trigger id
	 */
	public TriggerId getId();
	
	/**
	 * The human-readable name of the alert trigger. This is for
	 * display in a list of many triggers.
	 * @return the name.
	 */
	public String getName();
	
	/**
	 * Return the alert template for alerts of this type.
	 * @return the alert template
	 */
	public AlertTemplate getAlertTemplate();
	
	/**
	 * The human-readable description of the alert type. This
	 * string may contain a template AND at most one parameter
	 * that indicates how the threshold of this alert type is configured.
	 * @return the human-readable description
	 */
	public TriggerDescription getDescription();
	
	/**
	 * Return a boolean indicating whether the trigger is sample-based,
	 * i.e. whether it compares a sample metric to a configured threshold.
	 */
	public boolean isSampleBased();
	
	/**
	 * Return a flag indicating whether this trigger is allowed to
	 * fire negative events.
	 */
	public boolean isFireNegativeEvents();

	/**
	 * Return a flag indicating whether the trigger is intended to
	 * emit negative events. This shouldn't be used to determine
	 * whether a negative is allowed. See {@link #isFireNegativeEvents()}.
	 * @return the force-fire-negative flag
	 */
	public boolean isForceFireNegativeEvents();

	/**
	 * Return a boolean indicating whether this trigger is forced to
	 * issue positive events.
	 * @return the force-fire-positive flag
	 */
	public boolean isForceFirePositiveEvents();
	
	/**
	 * Return an object describing information about sample-based
	 * triggers. If <tt>isSampleBased()</tt> returns false, this
	 * method must return <tt>null</tt>. Otherwise, it must return
	 * a non-null object.
	 */
	public TriggerSampleDescriptor<? extends Comparable> getTriggerSampleDescriptor();
	
	/**
	 * Return whether the trigger is enabled by default.
	 * @return the enabled-by-default flag
	 */
	public boolean isEnabledByDefault();

	/**
	 * Return whether the trigger has a static context.
	 * @return the static-context flag
	 */
	public boolean hasStaticContext();

	/**
	 * Return the trigger specific options.
	 * <p>
	 *     Some triggers require additional specific
	 *     options to work. If this is not needed, an empty
	 *     options object can be safely returned.
	 * </p>
	 * @return the options config
	 */
	public TriggerOptionsConfig getOptionsConfig();
}
