/*
 * Builds two-field keys for flex flow records: the resolved application name and a duration label
 * of "Unknown", "Long-Lived" or "Bursty". The name comes from an extractor field that holds the
 * unknown-application extractor until setServices replaces it with a combined one. isSupported
 * accepts every record and getRequiredIds returns an empty set, so every record gets a key. The
 * key lambda picks the IPFIX timestamp elements for IPFIX records and the V9 elements for any
 * other version, then passes them to getFlowDuration, which turns start and end times into the
 * label.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.commons.core.customapp.CustomApplicationResolver;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.extractor.DerivedApplication;
import com.melritix.lanet.commons.core.tech.flow.extractor.Extractor;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;
import com.melritix.lanet.node.services.manager.NodeUpdatingDynamicCustomApplicationResolver;
import com.melritix.lanet.server.core.tech.flow.extractor.FlexDataRecordApplicationExtractors;
import com.melritix.lanet.server.viptela.ViptelaDpiApplicationResolver;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A {@link FlexKeyMaker} building keys from the application name and a flow duration category.
 */
public final class FlexApplicationStringFlowDurationKeyMaker implements FlexKeyMaker {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Key layout: application name first, then duration label; the key extractor adds values
     * without ids, in exactly this order.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.APPLICATION_NAME)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_FLOW_DURATION_NAME)
            .build();

    /**
     * Element lookup for the two key fields, passed to the builder created in getKeyExtractor.
     */
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPATE_INFOELEMENT_MAP //
            = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));

    /**
     * Default extractor used until setServices runs; each lambda call reads the current value.
     */
    private transient Extractor<FlexDataRecord, DerivedApplication> combinedApplicationExtractor //
            = FlexDataRecordApplicationExtractors.UNKNOWN_APPLICATION;

    @Override
    public FlexKeyMaker makeNew() {
        // A fresh instance has only the default extractor; setServices must be called on it before
        // it yields resolved names.
        return new FlexApplicationStringFlowDurationKeyMaker();
    }

    public void setServices(final CustomApplicationResolver customApplicationResolver,
                            final ViptelaDpiApplicationResolver viptelaDpiApplicationResolver,
                            final NodeUpdatingDynamicCustomApplicationResolver dynamicCustomApplicationResolver,
                            final PortAssignmentsManager portAssignmentsManager,
                            final Map<ByteBuffer, String> combinedNbarIdIntToNameMap) {

        // The arguments are passed on without null checks; the last parameter of
        // extractCombinedApplication gets null.
        combinedApplicationExtractor = FlexDataRecordApplicationExtractors.extractCombinedApplication(
                customApplicationResolver,
                viptelaDpiApplicationResolver,
                dynamicCustomApplicationResolver,
                portAssignmentsManager,
                combinedNbarIdIntToNameMap,
                null);
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        // Every record is accepted, whatever its version or elements; records without timestamps
        // still get a key with "Unknown".
        return true;
    }

    @Override
    public Set<InfoElementId> getRequiredIds() {
        // A new empty mutable set on every call, so a caller that modifies it affects nothing
        // shared.
        return new HashSet<>();
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // One builder per getKeyExtractor call, shared by all keys the returned lambda builds.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPATE_INFOELEMENT_MAP, true);
        return dataRecord -> {
            try {
                // application name
                String appName = combinedApplicationExtractor.extract(dataRecord).getName();
                dataRecordBuilder.addFieldValue(appName);
                // flow duration
                if (FlowVersion.IPFIX.equals(dataRecord.getTemplate().getFlowVersion())) {
                    dataRecordBuilder.addFieldValue(getFlowDuration(dataRecord,
                            SnmpInfoElements.FIRST_SWITCHED,
                            SnmpInfoElements.NF_F_FLOW_CREATE_TIME_MSEC,
                            SnmpInfoElements.FLOW_START_SECONDS,
                            SnmpInfoElements.LAST_SWITCHED,
                            SnmpInfoElements.NF_F_FLOW_END_TIME_MSEC,
                            SnmpInfoElements.FLOW_END_SECONDS));
                } else {
                    dataRecordBuilder.addFieldValue(getFlowDuration(dataRecord,
                            SnmpInfoElementsV9.FIRST_SWITCHED,
                            SnmpInfoElementsV9.NF_F_FLOW_CREATE_TIME_MSEC,
                            SnmpInfoElementsV9.FLOW_START_SECONDS,
                            SnmpInfoElementsV9.LAST_SWITCHED,
                            SnmpInfoElementsV9.NF_F_FLOW_END_TIME_MSEC,
                            SnmpInfoElementsV9.FLOW_END_SECONDS));
                }
                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                // getFlowDuration can throw InvalidDataException; the error is logged with an
                // empty message, the shared builder is cleared before the next call, and null is
                // returned.
                LOGGER.error("", e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }

    /**
     * Maps a record to "Unknown", "Long-Lived" or "Bursty". Start and end are each taken from the
     * first of three elements that is present, in argument order. Values read from the seconds
     * elements are converted to milliseconds before the difference is taken.
     */
    private String getFlowDuration(FlexDataRecord dataRecord,
                                   InfoElement<UnsignedInteger> fistSwitchedIe,
                                   InfoElement<UnsignedLong> flowCreateTimeMilli,
                                   InfoElement<UnsignedInteger> flowCreateTimeSec,
                                   InfoElement<UnsignedInteger> lastSwitchedIe,
                                   InfoElement<UnsignedLong> flowEndTimeMilli,
                                   InfoElement<UnsignedInteger> flowEndTimeSec) throws InvalidDataException {

        // The start time is resolved in order: the first-switched integer, then the millisecond
        // long, then the seconds value times 1000; for example, only flow start seconds of 100
        // gives 100000.
        Long firstSwitched = null;
        UnsignedInteger firstSwitchedUnsignedInteger = dataRecord.readFieldValueOrNull(fistSwitchedIe);
        UnsignedLong firstSwitchedUnsignedLong = null;
        if (firstSwitchedUnsignedInteger == null) {
            firstSwitchedUnsignedLong = dataRecord.readFieldValueOrNull(flowCreateTimeMilli);
            if (firstSwitchedUnsignedLong == null) {
                UnsignedInteger firstSwitchedSeconds = dataRecord.readFieldValueOrNull(flowCreateTimeSec);
                if (firstSwitchedSeconds != null) {
                    firstSwitched = firstSwitchedSeconds.longValue() * 1000L;
                }
            }
        }
        // At most one of the two holders is non-null. The long field is read only when the first
        // integer field is absent, and the seconds field, converted to milliseconds, only when
        // the long is absent.
        if (firstSwitchedUnsignedInteger != null) {
            firstSwitched = firstSwitchedUnsignedInteger.longValue();
        }
        if (firstSwitchedUnsignedLong != null) {
            firstSwitched = firstSwitchedUnsignedLong.longValue();
        }

        // Without any start value the label is "Unknown", and the end elements are never read.
        if (firstSwitched == null) {
            return "Unknown";
        }

        // The end time is resolved with the same precedence as the start: last-switched integer,
        // millisecond long, then seconds times 1000.
        Long lastSwitched = null;
        UnsignedInteger lastSwitchedUnsignedInteger = dataRecord.readFieldValueOrNull(lastSwitchedIe);
        UnsignedLong lastSwitchedUnsignedLong = null;
        if (lastSwitchedUnsignedInteger == null) {
            lastSwitchedUnsignedLong = dataRecord.readFieldValueOrNull(flowEndTimeMilli);
            if (lastSwitchedUnsignedLong == null) {
                UnsignedInteger lastSwitchedSeconds = dataRecord.readFieldValueOrNull(flowEndTimeSec);
                if (lastSwitchedSeconds != null) {
                    lastSwitched = lastSwitchedSeconds.longValue() * 1000L;
                }
            }
        }
        if (lastSwitchedUnsignedInteger != null) {
            lastSwitched = lastSwitchedUnsignedInteger.longValue();
        }
        if (lastSwitchedUnsignedLong != null) {
            lastSwitched = lastSwitchedUnsignedLong.longValue();
        }

        // A start without an end also yields "Unknown".
        if (lastSwitched == null) {
            return "Unknown";
        }

        // flows lasting 50000 or more are long-lived, shorter ones bursty
        if ((lastSwitched - firstSwitched) >= 50_000) {
            return "Long-Lived";
        } else {
            return "Bursty";
        }
    }

}
