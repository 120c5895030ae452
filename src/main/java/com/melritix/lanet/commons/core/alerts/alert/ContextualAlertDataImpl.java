/*
 * Carries one alert occurrence: the trigger id, direction, timestamp, field values and an optional
 * data record, and exposes the trigger's context as ContextualAlertData. The other three
 * constructors all end in the last one, which checks the arguments and stores them; overloads
 * without a time stamp the instance with System.currentTimeMillis at construction. Descriptor and
 * config are not carried, so both getters return null.
 */
package com.melritix.lanet.commons.core.alerts.alert;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.commons.core.alerts.trigger.ContextTriggerId;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerConfig;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerContext;
import com.melritix.lanet.commons.core.alerts.trigger.TriggerDescriptor;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;

import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class ContextualAlertDataImpl implements AlertData, ContextualAlertData {
    private final AlertDirection direction;
    private final ContextTriggerId triggerId;
    private final long time;
    private final ImmutableList<Object> fieldValues;
    private final DataRecord alertRecord;

    /**
     * Watch the argument order across overloads: the varargs overload with a time takes the record
     * before it, while the full constructor takes the time before the record.
     */
    public ContextualAlertDataImpl(ContextTriggerId triggerId, AlertDirection direction, DataRecord alertRecord, Object... fieldValues) {
        this(triggerId, direction, System.currentTimeMillis(), alertRecord, Arrays.asList(fieldValues));
    }

    public ContextualAlertDataImpl(ContextTriggerId triggerId, AlertDirection direction, DataRecord alertRecord, List<Object> fieldValues) {
        this(triggerId, direction, System.currentTimeMillis(), alertRecord, fieldValues);
    }

    public ContextualAlertDataImpl(ContextTriggerId triggerId, AlertDirection direction, DataRecord alertRecord, long time, Object... fieldValues) {
        this(triggerId, direction, time, alertRecord, Arrays.asList(fieldValues));
    }

    /**
     * triggerId, direction and fieldValues must be non-null; alertRecord is stored as given and
     * may be null, in which case getDataRecord returns null.
     */
    public ContextualAlertDataImpl(ContextTriggerId triggerId, AlertDirection direction, long time, DataRecord alertRecord, List<Object> fieldValues) {
        if (triggerId == null) throw new IllegalArgumentException("triggerId is null");
        if (direction == null) throw new IllegalArgumentException("direction is null");
        if (fieldValues == null) throw new IllegalArgumentException("fieldValues is null");
        this.triggerId = triggerId;
        this.direction = direction;
        this.time = time;
        this.fieldValues = CollectionUtils.toImmutableList(fieldValues);
        this.alertRecord = alertRecord;
    }

    @Override
    public ContextTriggerId getTriggerId() {
        return triggerId;
    }

    @Override
    public AlertDirection getAlertDirection() {
        return direction;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public List<Object> getFieldValues() {
        return fieldValues;
    }

    /**
     * Delegates to the trigger id, which the constructor ensures is non-null.
     */
    @Override
    public TriggerContext getContext() {
        return triggerId.getContext();
    }

    @Override
    public DataRecord getDataRecord() {
        return alertRecord;
    }

    @Override
    public TriggerDescriptor getDescriptor() {
        return null;
    }

    @Override
    public TriggerConfig getConfig() {
        return null;
    }
}
