/*
 * Decides which alert records pass a query by checking a record's severity, trigger name and
 * positive/negative flag against the query types chosen at construction. The constructor freezes
 * the query types and trigger names, and it precomputes whether both POSITIVE and NEGATIVE were
 * requested. accept(DataRecord) then walks the query types in order: SEVERITY goes to
 * severityRangeFilter, which calls severityFilter, and TYPE goes to alertTypeFilter. Templates
 * pass without any check, and so do records that are not flow records.
 */
package com.melritix.lanet.commons.core.tech.alert.store;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.alerts.store.AlertQueryType;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.filter.RecordFilter;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.syslog.SyslogSeverity;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Filters the alerts allowed to be queried.
 */
public class AlertQueryFilter implements TemplateFilter, RecordFilter {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Immutable copy of the query types, in the order accept applies them. SEVERITY_RANGE has no
     * case of its own in accept; its presence only widens the SEVERITY check.
     */
    private final List<AlertQueryType> queryTypes;
    private final List<String> triggerNames;
    private final SyslogSeverity severity;
    /**
     * True only when both POSITIVE and NEGATIVE were requested. In that case neither of the two
     * constrains the record, so asking for both polarities accepts either.
     */
    private boolean allowPositiveNegativeAlerts;

    public AlertQueryFilter(List<AlertQueryType> queryTypes, String triggerName, SyslogSeverity severity) {
        // Wraps the single trigger name in a one-element list, so both constructors share the same
        // validation and copying.
        this(queryTypes, Arrays.asList(triggerName), severity);
    }


    public AlertQueryFilter(List<AlertQueryType> queryTypes, List<String> triggerNames, SyslogSeverity severity) {
        ValidationUtils.checkNull(queryTypes);
        this.queryTypes = CollectionUtils.toImmutableList(queryTypes);
        this.triggerNames = CollectionUtils.toImmutableList(triggerNames);
        this.severity = severity;

        this.allowPositiveNegativeAlerts = false;
        if (queryTypes.contains(AlertQueryType.POSITIVE) && queryTypes.contains(AlertQueryType.NEGATIVE)) {
            allowPositiveNegativeAlerts = true;
        }
    }


    private boolean severityFilter(DataRecord record, SyslogSeverity severity) throws InvalidDataException,
            com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {
        // The record stores the severity's unique id, not its level, so the comparison uses
        // getUniqueId.
        int syslogUniqueId = ((Number) record.readFieldValue(SnmpInfoElements.ALERT_SEVERITY)).intValue();
        if (syslogUniqueId == severity.getUniqueId()) {
            return true;
        } else {
            return false;
        }
    }


    private boolean alertTypeFilter(DataRecord record) throws InvalidDataException,
            com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {

        String alertName = record.readFieldValue(SnmpInfoElements.ALERT_ID);
        return triggerNames.contains(alertName);
    }


    private boolean severityRangeFilter(DataRecord record) throws InvalidDataException,
            com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException {
        // With SEVERITY_RANGE present, the configured severity acts as an upper bound. A record
        // passes if its stored id equals the id of any severity whose level is at most the
        // configured level. Otherwise only an exact match passes.
        if (queryTypes.contains(AlertQueryType.SEVERITY_RANGE)) {
            for (SyslogSeverity sevValue : SyslogSeverity.values()) {
                if (sevValue.getLevel() <= severity.getLevel()) {
                    if (severityFilter(record, sevValue)) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            return severityFilter(record, severity);
        }
    }


    @Override
    public boolean accept(DataRecord record) {

        // Records that are not flow records skip every check and are accepted.
        if (record.isFlowRecord()) {
            boolean isAllowed = true;
            boolean hasFilter = false;

            try {
                // Checks run in list order, and the first failing one rejects the record. For
                // example, with [TYPE] and trigger names ["a"], a record whose ALERT_ID is "b" is
                // rejected without any other field being read.
                for (AlertQueryType queryType : queryTypes) {
                    switch (queryType) {
                    case SEVERITY:
                        hasFilter = true;
                        isAllowed = severityRangeFilter(record);
                        break;
                    case TYPE:
                        hasFilter = true;
                        isAllowed = alertTypeFilter(record);
                        break;
                    case POSITIVE:
                        hasFilter = true;
                        if (!allowPositiveNegativeAlerts) {
                            // Only one polarity was requested, so the record's ALERT_POSITIVE flag
                            // alone decides the outcome.
                            isAllowed = record.readFieldValue(SnmpInfoElements.ALERT_POSITIVE);
                        }
                        break;
                    case NEGATIVE:
                        hasFilter = true;
                        if (!allowPositiveNegativeAlerts) {
                            isAllowed = !record.readFieldValue(SnmpInfoElements.ALERT_POSITIVE);
                        }
                        break;
                    default:
                        break;
                    }
                    if (!isAllowed) {
                        return false;
                    }
                }

                // Reaching this line means no check failed, so the record is accepted. This
                // includes the case where the list held no type that carries a check.
                return !hasFilter || isAllowed; // ORed boolean implication
            } catch (InvalidDataException | com.melritix.lanet.commons.core.tech.flow.data.NoSuchFieldException e) {
                // A missing or unreadable field rejects the record instead of letting it through.
                LOGGER.error("Unable to read data record while filtering alert", e);
                return false;
            }
        }
        return true;
    }


    @Override
    public boolean accept(BareTemplate template) {
        return true;
    }
}
