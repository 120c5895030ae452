/*
 * Holds the ordered list of fields that make up an alert, fixed at construction, together with the
 * standard field names used for alerts. The varargs constructor delegates to the list one, which
 * rejects a null list and stores it as an ImmutableList that getFields returns directly.
 */
package com.melritix.lanet.commons.core.alerts.alert;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public final class AlertTemplate implements Serializable {
    /**
     * AlertFieldFactory refuses to make a field with exactly this name an identity field.
     */
    public static final String THRESHOLD = "Threshold";
    public static final String DEVICE_ADDRESS = "Device address";
    public static final String INTERFACE_NAME = "Interface name";
    public static final String INTERFACE_DROP_RATE = "Interface drop rate";
    public static final String POLICY_NAME = "Policy name";
    public static final String CLASS_NAME = "Class name";
    public static final String CLASS_DROP_RATE = "Class drop rate";
    public static final String DIRECTION = "Interface direction";
    public static final String TEST_ID = "Test ID";
    public static final String SYSLOG_SEVERITY = "Syslog Severity";
    public static final String CPU_PERCENT_UTILIZATION = "Percent CPU utilization";
    public static final String MEMORY_PERCENT_UTILIZATION = "Percent memory utilization";

    private final ImmutableList<AlertField> fields;

    public AlertTemplate(AlertField... fields) {
        this(Arrays.asList(fields));
    }

    public AlertTemplate(List<AlertField> fields) {
        if (fields == null) throw new IllegalArgumentException("fields is null");
        this.fields = CollectionUtils.toImmutableList(fields);
    }

    public List<AlertField> getFields() {
        return this.fields;
    }
}
