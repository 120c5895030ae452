package com.melritix.lanet.commons.core.alerts.alert;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.commons.functor.ComparisonFunction;
import com.melritix.lanet.commons.core.alerts.trigger.ContextTriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerId;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.syslog.SyslogSeverity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * An event fired by a Trigger at a specific time, together with the values of the fields defined by the Trigger's
 * template. The "identity" of an Alert consists of the Trigger ID and the values of all the "identity" fields; see
 * the {@link Identity} class for definition.
 */
@Immutable
public final class Alert implements Serializable {

	private final boolean negativeAlert;
	/**
	 * The descriptor for the Trigger that caused this Alert to be generated.
	 */
	private final TriggerDescriptor triggerDescriptor;
	
	/**
	 * The time that this Alert was fired, in milliseconds.
	 */
	private final long time;
	
	/**
	 * The values of the fields that make up this Alert. For real time Alerts the "Threshold" field has no entry
	 * in this list; for historical Alerts the values are in the same order as the fields of the Trigger's template.
	 */
	private final ImmutableList<Object> fieldValues;
	
	/**
	 * The identity of this Alert.
	 */
	private final Identity identity;
	
	/**
	 * The Trigger configuration data for this alert.
	 */
	private final TriggerConfig triggerConfig;
	
	/**
	 * The position of the "Threshold" field in the template's fields, or Integer.MAX_VALUE if there is none.
	 */
	private int thresholdFieldIndex = Integer.MAX_VALUE;
	
	/**
	 * No constructor checks this for null, so getDataRecord may return null.
	 */
	private final DataRecord alertRecord;
	
	/**
	 * Whether the Alert is a historical Alert or a real time generated Alert. For historical Alerts the field
	 * values are read directly by position; for real time Alerts the "Threshold" value is built from the
	 * Trigger's comparison function and threshold.
	 * 
	 * TODO Remove all Historical/real time Alert differences and information
	 */
	private final boolean isHistorical;
	
	/**
	 * Only used by historical Alerts. This is the Syslog severity associated with the Trigger that generated this
	 * Alert.
	 */
	private final SyslogSeverity historicalSeverity;

	public Alert(boolean negativeAlert, TriggerDescriptor triggerDescriptor,
			TriggerConfig triggerConfig, DataRecord alertRecord, Object... fieldValues) throws InvalidAlertException {

		this(negativeAlert, triggerDescriptor, System.currentTimeMillis(), triggerConfig, alertRecord,
				Arrays.asList(fieldValues));
	}
	
	public Alert(boolean negativeAlert, TriggerDescriptor triggerDescriptor, long time,
			TriggerConfig triggerConfig, DataRecord alertRecord, Object... fieldValues) throws InvalidAlertException {

		this(negativeAlert, triggerDescriptor, time, triggerConfig, alertRecord, Arrays.asList(fieldValues));
	}

	/**
	 * Creates a real time generated alert with the current time
	 */
	public Alert(boolean negativeAlert, TriggerDescriptor triggerDescriptor,
			TriggerConfig triggerConfig, DataRecord alertRecord, List<Object> fieldValues) throws InvalidAlertException {

		this(negativeAlert, triggerDescriptor, System.currentTimeMillis(), triggerConfig, alertRecord, fieldValues);
	}

	/**
	 * Creates a real time generated alert with the indicated time
	 */
	public Alert(boolean negativeAlert, TriggerDescriptor triggerDescriptor, long time,
			TriggerConfig triggerConfig, DataRecord alertRecord, List<Object> fieldValues) throws InvalidAlertException {

		if (triggerDescriptor == null) {
			throw new IllegalArgumentException("triggerDescriptor is null");
		}
		if (fieldValues == null) {
			throw new IllegalArgumentException("fieldValues is null");
		}
		if (triggerConfig == null) {
			throw new IllegalArgumentException("triggerConfig is null");
		}

		// validate the fieldValues. TODO: delegate to AlertTemplate?
		List<AlertField> fields = triggerDescriptor.getAlertTemplate().getFields();
		// A real time Alert needs one value per template field except "Threshold". For example, a
		// 5-field template that contains "Threshold" needs exactly 4 values.
		int fieldValuesCount = fieldValues.size();
		// the "Threshold" field has no entry in fieldValues, so count it separately
		for (int i = 0; i < fields.size(); i++) {
			// Only the first field named "Threshold" counts as the threshold, because the loop
			// stops there.
			AlertField field = fields.get(i);
			if (field.getName().equals("Threshold")) {
				thresholdFieldIndex = i;
				fieldValuesCount++;
				break;
			}
		}
		if (fields.size() != fieldValuesCount) {
			throw new InvalidAlertException(String.format("wrong number of field values for trigger %s; %s != %s",
					triggerDescriptor.getName(), fields.size(), fieldValuesCount));
		}
		
		// validate each of the fields
		for (int i = 0, j = 0; i < fields.size(); i++) {
			AlertField field = fields.get(i);
			if (i == thresholdFieldIndex) {
				continue; // the "Threshold" field has no value in fieldValues
			}
			// j indexes fieldValues and lags i by one once the Threshold field has been passed.
			Object value = fieldValues.get(j++);
			// Null values are rejected. Each value's runtime class must be assignable to the field
			// type before validate is called.
			if (value == null || !(field.getType().isAssignableFrom(value.getClass())) || !field.validate(value)) {
				throw new InvalidAlertException(String.format("invalid value for field \"%s\": \"%s\"",
						field.getName(), value) + "AlertType: " + triggerDescriptor.getName());
			}
		}
		
		this.negativeAlert = negativeAlert;
		this.triggerDescriptor = triggerDescriptor;
		this.time = time;
		// Fields are assigned only after every check has passed.
		this.fieldValues = CollectionUtils.toImmutableList(fieldValues);
		this.identity = new Identity();
		this.triggerConfig = triggerConfig;
		this.alertRecord = alertRecord;
		this.isHistorical = false;
		// Real time Alerts never read this. getSyslogSeverity takes the field value or the
		// configuration instead.
		this.historicalSeverity = SyslogSeverity.INFO;
	}
	
	/**
	 * Creates a historical alert with the indicated time with the indicated severity
	 */
	public Alert(boolean negativeAlert, TriggerDescriptor triggerDescriptor, long time,
			TriggerConfig triggerConfig, DataRecord alertRecord, List<Object> fieldValues, boolean isHistorical,
			SyslogSeverity historicalSyslogSeverity) throws InvalidAlertException {

		if (triggerDescriptor == null) {
			throw new IllegalArgumentException("triggerDescriptor is null");
		}
		if (fieldValues == null) {
			throw new IllegalArgumentException("fieldValues is null");
		}
		if (triggerConfig == null) {
			throw new IllegalArgumentException("triggerConfig is null");
		}

		List<AlertField> fields = triggerDescriptor.getAlertTemplate().getFields();
		// Unlike the real time constructor, values are not checked for null, type or validity
		// here.
		int fieldValuesCount = fieldValues.size();
		
		// remember the position of the "Threshold" field
		for (int i = 0; i < fields.size(); i++) {
			AlertField field = fields.get(i);
			if (field.getName().equals("Threshold")) {
				thresholdFieldIndex = i;
				break;
			}
		}
		
		// pad missing trailing values with null
		if (fields.size() != fieldValuesCount) {
			// The caller's list is extended in place, so it must support add. A list longer than
			// the template is kept as it is.
			for (int i = fieldValuesCount; i < fields.size(); i++) {
				fieldValues.add(null);
			}
		}
		
		this.negativeAlert = negativeAlert;
		this.triggerDescriptor = triggerDescriptor;
		this.time = time;
		this.fieldValues = CollectionUtils.toImmutableList(fieldValues);
		this.identity = new Identity();
		this.triggerConfig = triggerConfig;
		this.alertRecord = alertRecord;
		// This severity is used only when isHistorical is true. Otherwise the values are read with
		// the Threshold offset, as for real time Alerts.
		this.isHistorical = isHistorical;
		this.historicalSeverity = historicalSyslogSeverity;
	}
	
	public DataRecord getDataRecord() {
		return this.alertRecord;
	}

	public Identity getIdentity() {
		return identity;
	}

	public TriggerDescriptor getTriggerDescriptor() {
		return triggerDescriptor;
	}

	/**
	 *	@return The Trigger's full name.
	 */
	public String getName() {
		return triggerDescriptor.getName();
	}

	public long getTime() {
		return time;
	}

	public Date getDate() {
		return new Date(time);
	}

	public TriggerConfig getTriggerConfig() {
		return triggerConfig;
	}
	
	/**
	 * @return The Trigger's configured syslog severity.
	 */
	public SyslogSeverity getSyslogSeverity() {
		// Order of precedence: the historical severity, then a "Syslog Severity" field holding a
		// SyslogSeverity, then the Trigger configuration.
		if (this.isHistorical) {
			return this.historicalSeverity;
		} else if (isHasField("Syslog Severity")) {
			// This is looked up only after isHasField confirmed the name. A value of another type
			// falls through to the configuration.
			Object ss = getFieldValue("Syslog Severity");
			if (ss instanceof SyslogSeverity) {
				return (SyslogSeverity) ss;
			}
		} 
			return triggerConfig.getSyslogSeverity();
	}

	/**
	 * @return True if this Alert is sample based, false otherwise.
	 */
	public boolean isSampleBased() {
		return triggerDescriptor.isSampleBased();
	}
	
	/**
	 * @return The value of the sample, unless the Alert isn't sample-based,
	 * in which case an <code>IllegalStateException</code> is thrown.
	 * @throws IllegalStateException If the Trigger isn't sample-based.
	 */
	public Object getSampleValue() throws IllegalStateException {
		if (!this.isSampleBased()) {
			throw new IllegalStateException("not sample-based");
		} else {
			List<AlertField> fields = triggerDescriptor.getAlertTemplate().getFields();
			// Historical Alerts keep the sample in the "Threshold" position and read it by
			// template index.
			if (this.isHistorical) {
				for (int i = 0; i < fields.size(); i++) {
					AlertField field = fields.get(i);
					if (field.getName().equals("Threshold")) {
						return fieldValues.get(i);
					}
				}
			} else {
				// j maps a template index to a fieldValues index. For fields [A, Threshold, S]
				// with S the sample, i is 2 and j is 1.
				int j = 0;
				for (int i = 0; i < fields.size(); i++) {
					AlertField field = fields.get(i);
					if (field.isSample()) {
						return fieldValues.get(j);
					}
					if (i != thresholdFieldIndex) {
						j++;
					}
				}
			}
			// Reached when a sample-based template has no matching field.
			throw new IllegalStateException("can't find sample field");
		}
	}

	/**
	 * @return The value of the sample, as a <code>String</code>, unless the Alert isn't sample-based,
	 * in which case an <code>IllegalStateException</code> is thrown.
	 * @throws IllegalStateException If the Trigger isn't sample-based.
	 */
	public String getSampleValueAsString() throws IllegalStateException {
		if (!isSampleBased()) {
			throw new IllegalStateException("not sample-based");
		} else {
			List<AlertField> fields = triggerDescriptor.getAlertTemplate().getFields();
			// Same lookup as getSampleValue, with the value formatted by the matching field.
			if (this.isHistorical) {
				for (int i = 0; i < fields.size(); i++) {
					AlertField field = fields.get(i);
					if (field.getName().equals("Threshold")) {
						return field.format(fieldValues.get(i));
					}
				}
			} else {
				int j = 0;
				for (int i = 0; i < fields.size(); i++) {
					AlertField field = fields.get(i);
					if (field.isSample()) {
						return field.format(fieldValues.get(j));
					}
					if (i != thresholdFieldIndex) {
						j++;
					}
				}
			}
			throw new IllegalStateException("can't find sample field");
		}
	}

	/**
	 * This allow the AlertData UI to get the fields via index instead of name 
	 * and return the proper length.
	 * @return the fields of the Trigger's template.
	 */
	public List<AlertField> getFields() {
		return triggerDescriptor.getAlertTemplate().getFields();
	}	
	
	/**
	 * Allows the AlertData UI to determine if any given field exists 
	 * @param fieldName The field's name. Can't be null.
	 * @return True if the field exists in the Trigger's definition, false otherwise.
	 */
	public boolean isHasField(String fieldName) {
		if (fieldName == null) {
			throw new IllegalArgumentException("fieldName is null");
		} else {
			List<AlertField> fields = triggerDescriptor.getAlertTemplate().getFields();
			for (int i = 0; i < fields.size(); i++) {
				AlertField field = fields.get(i);
				if (field.getName().equals(fieldName)) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Determines the name of this Alert's template's field at the indicated position. The "template" is the Trigger's
	 * definition  of this Alert. It contains metadata about the fields contained in this Alert; names, types, and the
	 * values identify the Alert.
	 * @param index The (zero-based) offset of the value to return.
	 * @return The name of the field, as a <code>String</code>.
	 * @throws NoSuchObjectException If the field indicated doesn't exist.
	 */
	public String getFieldName(int index) throws NoSuchObjectException {
		try {
			// Both negative and too-large indexes become NoSuchObjectException.
			return triggerDescriptor.getAlertTemplate().getFields().get(index).getName();
		} catch (IndexOutOfBoundsException ioobe) {
			throw new NoSuchObjectException("no such field: " + index, ioobe);
		}
	}

	/**
	 * @return The stored values of the fields that make up this Alert. For real time Alerts the "Threshold" field
	 * has no entry in this List.
	 */
	public List<Object> getFieldValues() {
		return fieldValues;
	}

	/**
	 * Determines the value of this Alert's field at the indicated position of the template. For real time Alerts
	 * the "Threshold" field is returned as the comparison function's display name followed by the threshold value.
	 * @param index The (zero-based) offset of the value to return.
	 * @throws NoSuchObjectException If the field indicated doesn't exist.
	 */
	public Object getFieldValue(int index) throws NoSuchObjectException {

		try {
			if (this.isHistorical) {
				// Historical lists hold one entry per template field, so the index is used
				// unchanged.
				return fieldValues.get(index);
			} else if (index == thresholdFieldIndex) {
				ComparisonFunction comparisonFunction;
				Comparable<?> thresholdValue;
				
				// Static-context Triggers take the comparison function from the descriptor.
				// Otherwise a ContextTriggerConfig supplies both the function and the threshold.
				if (triggerDescriptor.hasStaticContext()) {
					comparisonFunction = triggerDescriptor.getTriggerSampleDescriptor().getComparisonFunction();
					thresholdValue = triggerConfig.getThresholdValue();
				} else {
					if (triggerConfig instanceof ContextTriggerConfig) {
						comparisonFunction = ((ContextTriggerConfig) triggerConfig).getComparisonFunction();
						thresholdValue = ((ContextTriggerConfig) triggerConfig).getThresholdValue();
					} else {
						comparisonFunction = triggerDescriptor.getTriggerSampleDescriptor().getComparisonFunction();
						thresholdValue = triggerConfig.getThresholdValue();
					}
				}
				// The result is a String, not the threshold's own type. A display name "X" and
				// threshold 100 give "X 100".
				return comparisonFunction.getDisplayName() + " " + thresholdValue;
			} else if (index > thresholdFieldIndex) {
				// Values after the Threshold shift down by one: with Threshold at 1, template
				// index 3 reads fieldValues index 2. With no Threshold the index is
				// Integer.MAX_VALUE, so this branch never runs.
				return fieldValues.get(index - 1);
			} else {
				return fieldValues.get(index);
			}
		} catch (IndexOutOfBoundsException ioobe) {
			throw new NoSuchObjectException("no such field: " + index, ioobe);
		}
	}
	
	/**
	 * Determines the value of this Alert's field at the indicated position of the template, as a <code>String</code>.
	 * For real time Alerts the "Threshold" field is returned as the comparison function's display name followed by
	 * the threshold value.
	 * @param index The (zero-based) offset of the value to return.
	 * @throws NoSuchObjectException If the field indicated doesn't exist.
	 */
	public String getFieldValueAsString(int index) throws NoSuchObjectException {

		try {
			List<AlertField> fields = triggerDescriptor.getAlertTemplate().getFields();
			// The field is fetched before branching, so an out-of-range index fails here for every
			// kind of Alert.
			AlertField field = fields.get(index);
			if (this.isHistorical) {
				return field.format(fieldValues.get(index));
			} else if (field.getName().equals("Threshold")) {
				ComparisonFunction comparisonFunction;
				Comparable<?> thresholdValue;
				
				if (triggerDescriptor.hasStaticContext()) {
					comparisonFunction = triggerDescriptor.getTriggerSampleDescriptor().getComparisonFunction();
					thresholdValue = triggerConfig.getThresholdValue();
				} else {
					if (triggerConfig instanceof ContextTriggerConfig) {
						comparisonFunction = ((ContextTriggerConfig) triggerConfig).getComparisonFunction();
						thresholdValue = ((ContextTriggerConfig) triggerConfig).getThresholdValue();
					} else {
						comparisonFunction = triggerDescriptor.getTriggerSampleDescriptor().getComparisonFunction();
						thresholdValue = triggerConfig.getThresholdValue();
					}
				}
				return comparisonFunction.getDisplayName() + " " + thresholdValue;
			} else if (index > thresholdFieldIndex) {
				return field.format(fieldValues.get(index - 1));
			} else {
				return field.format(fieldValues.get(index));
			}
		} catch (IndexOutOfBoundsException ioobe) {
			throw new NoSuchObjectException("no such field: " + index, ioobe);
		}
	}

	/**
	 * Determines the value of this Alert's field with the specified name. For real time Alerts the "Threshold"
	 * field is returned as the comparison function's display name followed by the threshold value.
	 * @param fieldName The field's name. Can't be null.
	 * @throws NoSuchObjectException If the field's name doesn't exist.
	 */
	public Object getFieldValue(String fieldName) throws NoSuchObjectException {
		if (fieldName == null) {
			throw new IllegalArgumentException("fieldName is null");
		}
		// A name not found here falls through to the exception below.
		if (this.isHistorical) {
			List<AlertField> fields = triggerDescriptor.getAlertTemplate().getFields();
			for (int i = 0; i < fields.size(); i++) {
				AlertField field = fields.get(i);
				if (field.getName().equals(fieldName)) {
					return fieldValues.get(i);
				}
			}
		} else if (fieldName.equals("Threshold")) {
			ComparisonFunction comparisonFunction;
			Comparable<?> thresholdValue;
			
			if (triggerDescriptor.hasStaticContext()) {
				comparisonFunction = triggerDescriptor.getTriggerSampleDescriptor().getComparisonFunction();
				thresholdValue = triggerConfig.getThresholdValue();
			} else {
				if (triggerConfig instanceof ContextTriggerConfig) {
					comparisonFunction = ((ContextTriggerConfig) triggerConfig).getComparisonFunction();
					thresholdValue = ((ContextTriggerConfig) triggerConfig).getThresholdValue();
				} else {
					comparisonFunction = triggerDescriptor.getTriggerSampleDescriptor().getComparisonFunction();
					thresholdValue = triggerConfig.getThresholdValue();
				}
			}
			return comparisonFunction.getDisplayName() + " " + thresholdValue;			
		} else {
			List<AlertField> fields = triggerDescriptor.getAlertTemplate().getFields();
			for (int i = 0; i < fields.size(); i++) {
				AlertField field = fields.get(i);
				if (field.getName().equals(fieldName)) {
					// Same offset rule as getFieldValue(int): positions after the Threshold read
					// one entry earlier.
					if (i > thresholdFieldIndex) {
						return fieldValues.get(i - 1);
					} else {
						return fieldValues.get(i);
					}
				}
			}
		}
		// Reached for unknown names in both historical and real time Alerts.
		throw new NoSuchObjectException("no such field: " + fieldName);
	}
	
	/**
	 * Determines the value of this Alert's field with the specified name, as a <code>String</code>. For real time
	 * Alerts the "Threshold" field is returned as the comparison function's display name followed by the threshold
	 * value.
	 * @param fieldName The field's name. Can't be null.
	 * @throws NoSuchObjectException If the field's name doesn't exist.
	 */
	public String getFieldValueAsString(String fieldName) throws NoSuchObjectException {
		if (fieldName == null) {
			throw new IllegalArgumentException("fieldName is null");
		}
		if (this.isHistorical) {
			List<AlertField> fields = triggerDescriptor.getAlertTemplate().getFields();
			for (int i = 0; i < fields.size(); i++) {
				AlertField field = fields.get(i);
				if (field.getName().equals(fieldName)) {
					return field.format(fieldValues.get(i));
				}
			}
		} else if (fieldName.equals("Threshold")) {
			ComparisonFunction comparisonFunction;
			Comparable<?> thresholdValue;
			
			if (triggerDescriptor.hasStaticContext()) {
				comparisonFunction = triggerDescriptor.getTriggerSampleDescriptor().getComparisonFunction();
				thresholdValue = triggerConfig.getThresholdValue();
			} else {		
				if (triggerConfig instanceof ContextTriggerConfig) {
					comparisonFunction = ((ContextTriggerConfig) triggerConfig).getComparisonFunction();
					thresholdValue = ((ContextTriggerConfig) triggerConfig).getThresholdValue();
				} else {
					comparisonFunction = triggerDescriptor.getTriggerSampleDescriptor().getComparisonFunction();
					thresholdValue = triggerConfig.getThresholdValue();
				}
			}
			return comparisonFunction.getDisplayName() + " " + thresholdValue;			
		} else {
			List<AlertField> fields = triggerDescriptor.getAlertTemplate().getFields();
			for (int i = 0; i < fields.size(); i++) {
				AlertField field = fields.get(i);
				if (field.getName().equals(fieldName)) {
					if (i > thresholdFieldIndex) {
						return field.format(fieldValues.get(i - 1));
					} else {
						return field.format(fieldValues.get(i));
					}
				}
			}
		}
		throw new NoSuchObjectException("no such field: " + fieldName);
	}

	/**
	 * Two Alert identities are equal if and only if they have the same Trigger ID, and the
	 * values of their identity fields are all the same.
	 */
	public class Identity implements Serializable {
		/**
		 * Only Alert creates an Identity. It reads the enclosing Alert's fields on every call
		 * rather than holding its own copy.
		 */
		private Identity() { }

		public TriggerId getTriggerId() {
			return triggerDescriptor.getId();
		}

		public List<String> getIdentities() {
			List<String> identities = new ArrayList<String>();
			List<AlertField> fields = triggerDescriptor.getAlertTemplate().getFields();
			for (int i = 0; i < fields.size(); i++) {
				AlertField field = fields.get(i);
				if (field.isIdentity()) {
					identities.add(field.getName());
				}
			}
			return identities;
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof Identity)) {
				return false;
			}
			Alert alert = ((Identity) o).getAlert();
			// Alerts from different Triggers are never equal, even when their identity values
			// match.
			if (!triggerDescriptor.getId().equals(alert.getTriggerDescriptor().getId())) {
				return false;
			}
			// This Alert's template drives the comparison for both sides, so the other Alert is
			// read at the same template positions.
			List<AlertField> fields = triggerDescriptor.getAlertTemplate().getFields();
			for (int i = 0; i < fields.size(); i++) {
				AlertField field = fields.get(i);
				// Values are compared as getFieldValue returns them, so a real time Threshold
				// identity compares as its rendered String.
				if (field.isIdentity() && !Objects.equals(getFieldValue(i), alert.getFieldValue(i))) {
					return false;
				}
			}
			return true;
		}

		@Override
		public int hashCode() {
			// XOR of the identity values keeps the hash consistent with equals, since both walk
			// the same identity fields.
			int hashCode = triggerDescriptor.getId().hashCode();
			List<AlertField> fields = triggerDescriptor.getAlertTemplate().getFields();
			for (int i = 0; i < fields.size(); i++) {
				AlertField field = fields.get(i);
				if (field.isIdentity()) {
					hashCode ^= Objects.hashCode(getFieldValue(i));
				}
			}
			return hashCode;
		}

		private Alert getAlert() {
			return Alert.this;
		}
		
		/* Returns the identity fields as "name: value" pairs separated by " - " */
		@Override
		public String toString() {
			// Builds "name: value" pairs. For fields [A id, B id, C] the result is "A: a - B: b".
			String msg = "";
			List<AlertField> fields = triggerDescriptor.getAlertTemplate().getFields();
			int i = 0;
			// The loop stops before the last field so the last identity can be appended without a
			// trailing separator.
			for (; i < fields.size() - 1; i++) {
				AlertField field = fields.get(i);
				if (field.isIdentity()) {
					msg += getFieldName(i) + ": " + getFieldValue(i) + " - ";
				}
			}
			if (fields.get(i).isIdentity()) {
				msg += getFieldName(i) + ": " + getFieldValue(i);
			} else if (msg.length() > 0) {
				// When the last field isn't an identity, this cuts off the separator the loop left
				// behind.
				msg = msg.substring(0, msg.lastIndexOf(" - "));
			}
			return msg;
		}
	}
	
	public boolean isNegativeAlert() {
		return negativeAlert;
	}
	
}
