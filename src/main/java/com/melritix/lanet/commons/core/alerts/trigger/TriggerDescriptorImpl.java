package com.melritix.lanet.commons.core.alerts.trigger;

import com.melritix.commons.functor.ComparisonFunction;
import com.melritix.lanet.commons.core.alerts.alert.AlertField;
import com.melritix.lanet.commons.core.alerts.alert.AlertTemplate;

import net.jcip.annotations.Immutable;

/**
 * There are two families of constructors. The non-sample-based one leaves the sample descriptor
 * null. The sample-based ones all delegate to one full constructor. Every public path ends in one
 * of these two validating constructors.
 */
@Immutable
public final class TriggerDescriptorImpl implements TriggerDescriptor {
	private final TriggerGroup group;
	private final TriggerId id;
	private final String name;
	private final TriggerDescription description;
	private final AlertTemplate alertTemplate;
	private final TriggerSampleDescriptor<?> triggerSampleDescriptor;
	private final boolean enabledByDefault;
	private final boolean hasStaticContext;
	private final boolean forceFireNegativeEvents;
	private final boolean forceFirePositiveEvents;
	private final TriggerType triggerType;
	private final TriggerOptionsConfig triggerOptions;

	public TriggerDescriptorImpl(TriggerGroup group, TriggerType triggerType, String idString, String name,
								 AlertTemplate alertTemplate, String descriptionTemplate, boolean enabledByDefault, boolean hasStaticContext) {
		// A null or malformed descriptionTemplate fails inside TriggerDescription with
		// IllegalArgumentException, before any check below runs.
		this(group,triggerType,new TriggerIdImpl(idString),name,alertTemplate,new TriggerDescription(descriptionTemplate),enabledByDefault, hasStaticContext);
	}
	
	/**
	 * Construct a non-sample-based <tt>TriggerDescriptorImpl</tt> instance having the given properties.
	 * @param id the ID for the trigger
	 * @param name the human-readable name for the trigger
	 * @param alertTemplate the alert template
	 * @param description the human-readable description
	 * @param hasStaticContext whether the trigger has a static context
	 */
	public TriggerDescriptorImpl(TriggerGroup group,
								 TriggerType triggerType,
								 TriggerId id,
								 String name,
								 AlertTemplate alertTemplate,
								 TriggerDescription description,
								 boolean enabledByDefault,
								 boolean hasStaticContext) {
		if (group == null) {
			throw new IllegalArgumentException("group is null");
		}
		if (triggerType == null) {
			throw new IllegalArgumentException("triggerType is null");
		}
		if (id == null) {
			throw new IllegalArgumentException("id is null");
		}
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		if (description == null) {
			throw new IllegalArgumentException("description is null");
		}
		if (alertTemplate == null) {
			throw new IllegalArgumentException("alertTemplate is null");
		}
		// Three independent signals must all say "not sample-based": the description has no "%s",
		// the type is not sample-based, and no alert field is a sample. This keeps isSampleBased()
		// consistent with the null sample descriptor.
		if (description.isSampleBased()) {
			throw new IllegalArgumentException("description must not be sample-based");
		}
		if (triggerType.isSampleBased()) {
			throw new IllegalArgumentException("non-sample-based trigger has illegal type: " + triggerType);
		}
		for (AlertField<?> field: alertTemplate.getFields()) {
			if (field.isSample()) {
				throw new IllegalArgumentException("non-sample-based trigger can't have sample fields");
			}
		}
		this.group = group;
		this.triggerType = triggerType;
		this.id = id;
		this.name = name;
		this.alertTemplate = alertTemplate;
		this.description = description;
		this.enabledByDefault = enabledByDefault;
		// The interface requires null here because isSampleBased() is false.
		this.triggerSampleDescriptor = null;
		this.hasStaticContext = hasStaticContext;
		// Non-sample-based triggers never force negative or positive events.
		this.forceFireNegativeEvents = false;
		this.forceFirePositiveEvents = false;
		// Each descriptor gets its own empty options object, so getOptionsConfig() never returns
		// null.
		this.triggerOptions = new TriggerOptionsConfig();
	}
	
	/**
	 * Construct a sample-based <tt>TriggerDescriptorImpl</tt> instance having the given properties.
	 * @param idString the ID for the trigger
	 * @param name the human-readable name for the trigger
	 * @param alertTemplate the alert template
	 * @param descriptionTemplate the human-readable description template
	 * @param enabledByDefault a flag indicating whether the trigger is enabled by default
	 * @param sampleType the Java class of the threshold metric
	 * @param minValue the minimum legal threshold value
	 * @param maxValue the maximum legal threshold value
	 * @param defaultValue the default threshold value
	 * @param comparisonFunction the metric/threshold comparison used to decide whether to fire the alert
	 * @param optionsConfig the trigger specific options
	 */
	public <T extends Comparable<T>> TriggerDescriptorImpl(TriggerGroup group,
														   TriggerType triggerType,
														   String idString,
														   String name,
														   AlertTemplate alertTemplate,
														   String descriptionTemplate,
														   boolean enabledByDefault,
														   boolean hasStaticContext,
														   boolean forceFireNegativeEvents,
														   boolean forceFirePositiveEvents,
														   Class<T> sampleType,
														   T minValue,
														   T maxValue,
														   T defaultValue,
														   ComparisonFunction comparisonFunction,
														   TriggerOptionsConfig optionsConfig) {
		// The full constructor takes optionsConfig and then forceFirePositiveEvents as its last
		// two parameters. The argument order therefore differs from this constructor's own
		// parameter order.
		this(group,
				triggerType,
				new TriggerIdImpl(idString),
				name,
				alertTemplate,
				new TriggerDescription(descriptionTemplate),
				enabledByDefault,
				hasStaticContext,
				forceFireNegativeEvents,
				sampleType,
				minValue,
				maxValue,
				defaultValue,
				comparisonFunction,
				optionsConfig,
				forceFirePositiveEvents);
	}

	/**
	 * Construct a sample-based <tt>TriggerDescriptorImpl</tt> instance having the given properties
	 * and empty trigger options.
	 * @param idString the ID for the trigger
	 * @param name the human-readable name for the trigger
	 * @param alertTemplate the alert template
	 * @param descriptionTemplate the human-readable description template
	 * @param enabledByDefault a flag indicating whether the trigger is enabled by default
	 * @param sampleType the Java class of the threshold metric
	 * @param minValue the minimum legal threshold value
	 * @param maxValue the maximum legal threshold value
	 * @param defaultValue the default threshold value
	 * @param comparisonFunction the metric/threshold comparison used to decide whether to fire the alert
	 */
	public <T extends Comparable<T>> TriggerDescriptorImpl(TriggerGroup group,
														   TriggerType triggerType,
														   String idString,
														   String name,
														   AlertTemplate alertTemplate,
														   String descriptionTemplate,
														   boolean enabledByDefault,
														   boolean hasStaticContext,
														   boolean forceFireNegativeEvents,
														   boolean forceFirePositiveEvents,
														   Class<T> sampleType,
														   T minValue,
														   T maxValue,
														   T defaultValue,
														   ComparisonFunction comparisonFunction) {
		// Same as the constructor above, but with a fresh empty options object.
		this(group,
				triggerType,
				new TriggerIdImpl(idString),
				name,
				alertTemplate,
				new TriggerDescription(descriptionTemplate),
				enabledByDefault,
				hasStaticContext,
				forceFireNegativeEvents,
				sampleType,
				minValue,
				maxValue,
				defaultValue,
				comparisonFunction,
				new TriggerOptionsConfig(),
				forceFirePositiveEvents);
	}

	/**
	 * Construct a sample-based <tt>TriggerDescriptorImpl</tt> instance having the given properties,
	 * empty trigger options and no forced positive events.
	 * @param idString the ID for the trigger
	 * @param name the human-readable name for the trigger
	 * @param alertTemplate the alert template
	 * @param descriptionTemplate the human-readable description template
	 * @param enabledByDefault a flag indicating whether the trigger is enabled by default
	 * @param sampleType the Java class of the threshold metric
	 * @param minValue the minimum legal threshold value
	 * @param maxValue the maximum legal threshold value
	 * @param defaultValue the default threshold value
	 * @param comparisonFunction the metric/threshold comparison used to decide whether to fire the alert
	 */
	public <T extends Comparable<T>> TriggerDescriptorImpl(TriggerGroup group,
														   TriggerType triggerType,
														   String idString,
														   String name,
														   AlertTemplate alertTemplate,
														   String descriptionTemplate,
														   boolean enabledByDefault,
														   boolean hasStaticContext,
														   boolean forceFireNegativeEvents,
														   Class<T> sampleType,
														   T minValue,
														   T maxValue,
														   T defaultValue,
														   ComparisonFunction comparisonFunction) {
		// Forced positive events are disabled, and options are empty.
		this(group,
				triggerType,
				new TriggerIdImpl(idString),
				name,
				alertTemplate,
				new TriggerDescription(descriptionTemplate),
				enabledByDefault,
				hasStaticContext,
				forceFireNegativeEvents,
				sampleType,
				minValue,
				maxValue,
				defaultValue,
				comparisonFunction,
				new TriggerOptionsConfig(),
				false);
	}
	/**
	 * Construct a sample-based <tt>TriggerDescriptorImpl</tt> instance having the given properties.
	 * @param id the ID for the trigger
	 * @param name the human-readable name for the trigger
	 * @param alertTemplate the alert template
	 * @param description the human-readable description
	 * @param enabledByDefault a flag indicating whether the trigger is enabled by default
	 * @param sampleType the Java class of the threshold metric
	 * @param minValue the minimum legal threshold value
	 * @param maxValue the maximum legal threshold value
	 * @param defaultValue the default threshold value
	 * @param comparisonFunction the metric/threshold comparison used to decide whether to fire the alert
	 * @param optionsConfig the trigger specific options
	 */
	public <T extends Comparable<T>> TriggerDescriptorImpl(TriggerGroup group,
														   TriggerType triggerType,
														   TriggerId id,
														   String name,
														   AlertTemplate alertTemplate,
														   TriggerDescription description,
														   boolean enabledByDefault,
														   boolean hasStaticContext,
														   boolean forceFireNegativeEvents,
														   Class<T> sampleType,
														   T minValue,
														   T maxValue,
														   T defaultValue,
														   ComparisonFunction comparisonFunction,
                                                           TriggerOptionsConfig optionsConfig,
														   boolean forceFirePositiveEvents) {
		if (group == null) {
			throw new IllegalArgumentException("group is null");
		}
		if (triggerType == null) {
			throw new IllegalArgumentException("triggerType is null");
		}
		if (id == null) {
			throw new IllegalArgumentException("id is null");
		}
		if (name == null) {
			throw new IllegalArgumentException("name is null");
		}
		if (alertTemplate == null) {
			throw new IllegalArgumentException("alertTemplate is null");
		}
		if (description == null) {
			throw new IllegalArgumentException("description is null");
		}
		if (sampleType == null) {
			throw new IllegalArgumentException("sampleType is null");
		}
		if (minValue == null) {
			throw new IllegalArgumentException("minValue is null");
		}
		if (maxValue == null) {
			throw new IllegalArgumentException("maxValue is null");
		}
		if (defaultValue == null) {
			throw new IllegalArgumentException("defaultValue is null");
		}
		if (comparisonFunction == null) {
			throw new IllegalArgumentException("comparisonFunction is null");
		}
		// The parser allows at most one "%s", so passing this check means the description has
		// exactly one threshold field.
		if (!description.isSampleBased()) {
			throw new IllegalArgumentException("description must be sample-based");
		}
		// The trigger type must agree with the description. isSampleBased() reads only the type,
		// so a mismatch would be reported wrongly.
		if (!triggerType.isSampleBased()) {
			throw new IllegalArgumentException("sample-based trigger must be of threshold type");
		}
		if (optionsConfig == null) {
			throw new IllegalArgumentException("optionsConfig is null");
		}

		// Exactly one alert field may carry the sample, and its type must be Comparable. Zero
		// sample fields or two sample fields are both rejected.
		int sampleFieldCount = 0;
		for (AlertField<?> field: alertTemplate.getFields()) {
			if (field.isSample()) {
				sampleFieldCount++;
				// Make sure the sample field contains a value that is comparable
				if (!Comparable.class.isAssignableFrom(field.getType())) {
					throw new IllegalArgumentException("sample field must be of a comparable type");
				}
			}
		}
		if (sampleFieldCount != 1) {
			throw new IllegalArgumentException("sample-based trigger must have exactly 1 sample field");
		}
		
		this.group = group;
		this.triggerType = triggerType;
		this.id = id;
		this.name = name;
		this.alertTemplate = alertTemplate;
		this.description = description;
		this.enabledByDefault = enabledByDefault;
		// min, max and default are all typed T, so at compile time they share the declared sample
		// type.
		this.triggerSampleDescriptor = new TriggerSampleDescriptorImpl<T>(
			sampleType,
			minValue, 
			maxValue,
			defaultValue,
			comparisonFunction);
		this.hasStaticContext = hasStaticContext;
		this.forceFireNegativeEvents = forceFireNegativeEvents;
		this.forceFirePositiveEvents = forceFirePositiveEvents;
        this.triggerOptions = optionsConfig;
	}
	
	// INTERFACE(TriggerDescriptor) ACCESSOR METHODS
	
	@Override
	public TriggerGroup getGroup() {
		return this.group;
	}
	@Override
	public TriggerType getTriggerType() {
		return this.triggerType;
	}
	
	@Override
	public TriggerId getId() {
		return this.id;
	}
	
	@Override
	public String getName() {
		return this.name;
	}
	
	@Override
	public TriggerDescription getDescription() {
		return this.description;
	}
	
	@Override
	public AlertTemplate getAlertTemplate() {
		return this.alertTemplate;
	}
	
	@Override
	public boolean isSampleBased() {
		// The type alone decides this. The constructors guarantee it agrees with the description
		// and with the presence of a sample descriptor.
		return this.triggerType.isSampleBased();
	}

	@Override
	public boolean isFireNegativeEvents() {
		// Whether negative events are allowed comes from the trigger type. The force flag in the
		// field below is separate and does not grant permission.
		return triggerType.isFireNegativeEvents();
	}

	@Override
	public boolean isForceFireNegativeEvents() {
		return forceFireNegativeEvents;
	}

	@Override
	public boolean isForceFirePositiveEvents() {
		return forceFirePositiveEvents;
	}
	
	@Override
	public TriggerSampleDescriptor<? extends Comparable<?>> getTriggerSampleDescriptor() {
		// This is null for non-sample-based triggers and non-null otherwise, as the interface
		// contract requires.
		return this.triggerSampleDescriptor;
	}
	
	@Override
	public boolean isEnabledByDefault() {
		return this.enabledByDefault;
	}

	@Override
	public boolean hasStaticContext() {
		return this.hasStaticContext;
	}

	@Override
	public TriggerOptionsConfig getOptionsConfig() {
		return triggerOptions;
	}

	/**
	 * Describes sample-based triggers: the sample type, the legal threshold range,
	 * the default threshold and the metric/threshold comparison.
	 */
	@Immutable
	private static class TriggerSampleDescriptorImpl<T extends Comparable<T>> implements TriggerSampleDescriptor<T> {
		private final Class<T> sampleType;
		private final T minValue;
		private final T maxValue;
		private final T defaultValue;
		private final ComparisonFunction comparisonFunction;
		
		public TriggerSampleDescriptorImpl(Class<T> sampleType,
										   T minValue,
										   T maxValue,
										   T defaultValue,
										   ComparisonFunction comparisonFunction) {
			// These checks repeat the outer constructor's checks, so this descriptor never holds a
			// null value even if it is constructed from another path within this class.
			if (sampleType == null) {
				throw new IllegalArgumentException("sampleType is null");
			}
			if (minValue == null) {
				throw new IllegalArgumentException("minValue is null");
			}
			if (maxValue == null) {
				throw new IllegalArgumentException("maxValue is null");
			}
			if (defaultValue == null) {
				throw new IllegalArgumentException("defaultValue is null");
			}
			if (comparisonFunction == null) {
				throw new IllegalArgumentException("comparisonFunction is null");
			}
			this.sampleType = sampleType;
			this.minValue = minValue;
			this.maxValue = maxValue;
			this.defaultValue = defaultValue;
			this.comparisonFunction = comparisonFunction;
		}
		
		@Override
		public Class<T> getSampleType() {
			return this.sampleType;
		}
		
		@Override
		public T getMinValue() {
			return this.minValue;
		}

		@Override
		public T getMaxValue() {
			return this.maxValue;
		}

		@Override
		public T getDefaultValue() {
			return this.defaultValue;
		}
		
		@Override
		public ComparisonFunction getComparisonFunction() {
			return this.comparisonFunction;
		}
	}
}
