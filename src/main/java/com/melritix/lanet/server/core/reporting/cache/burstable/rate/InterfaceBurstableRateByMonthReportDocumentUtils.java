/*
 * Turns flex data records into monthly burstable-rate report documents, and builds and recognizes
 * sentinel documents for interfaces that have no data. The mapper reads each record's interface,
 * site and rate elements and gives every document the caller's business-hours range, month and end
 * time. The sentinel builder sets every descriptive field to an empty string and every number to
 * -1, keeping only the device serial and interface name taken from a filter entity. The checker
 * tests for exactly those sentinel values.
 */
package com.melritix.lanet.server.core.reporting.cache.burstable.rate;

import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.flexsearch.filter.FlexFilterEntity;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.rest.parameters.BusinessHoursRange;

import java.time.YearMonth;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class InterfaceBurstableRateByMonthReportDocumentUtils {

    /**
     * The dummy builder writes these sentinels and the dummy check tests for them; changing one
     * changes both, but documents created with the old values would stop being recognized.
     */
    private static final String EMPTY_STRING = "";
    private static final Long DUMMY_LONG = -1L;
    private static final Integer DUMMY_INTEGER = -1;

    /**
     * Returns one document per entry, in entry order, and an empty input list gives an empty
     * result. endTime is a primitive, so it cannot be null, and it is passed unchanged to every
     * document.
     */
    public static List<InterfaceBurstableRateByMonthReportDocument> mapToInterfaceBurstableRateMonthReportDocument(final List<FlexDataEntry> flexDataEntries,
                                                                                                                   final BusinessHoursRange businessHoursRange,
                                                                                                                   final YearMonth yearMonth,
                                                                                                                   final long endTime) throws InvalidDataException {
        ValidationUtils.checkNull(flexDataEntries);
        ValidationUtils.checkNull(businessHoursRange);
        ValidationUtils.checkNull(yearMonth);

        final List<InterfaceBurstableRateByMonthReportDocument> documents = new ArrayList<>();

        for (final FlexDataEntry flexDataEntry : flexDataEntries) {
            final FlexDataRecord flexDataRecord = flexDataEntry.getFlexDataRecord();
            // Text values are passed on as read, so a null here becomes a null field;
            // interfaceName is also subject to the document constructor's null check.
            final String interfaceName = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.INTERFACE_NAME);
            final String interfaceDescription = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.INTERFACE_DESCRIPTION);
            // The direction is read from the value-description element, not from an element of its
            // own.
            final String direction = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_VALUE_DESCRIPTION);
            final UnsignedLong capacity = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_INTERFACE_CAPACITY);
            final String site = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_DEVICE_SITE);
            final String tag = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_TAGS);
            final String serviceProvider = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_SERVICE_PROVIDER);

            // Each of the four statistics is read as a pair: an UnsignedLong bandwidth and an
            // UnsignedInteger percent.
            final UnsignedLong rate95 = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95);
            final UnsignedInteger rate95Perc = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC);
            final UnsignedLong rate99 = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_99);
            final UnsignedInteger rate99Perc = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_99_PERC);
            final UnsignedLong rateAverage = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_AVG);
            final UnsignedInteger rateAveragePerc = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_AVG_PERC);
            final UnsignedLong ratePeak = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_PEAK);
            final UnsignedInteger ratePeakPerc = flexDataRecord.readFieldValueOrNull(SnmpInfoElements.LIVEACTION_INTERFACE_BURSTABLE_RATE_PEAK_PERC);

            // The numeric values are unwrapped inline with getUnsignedValue or longValue, so if
            // capacity or any rate was read as null this throws NullPointerException and the whole
            // call returns no list. Each Perc value goes into a percent slot and its rate into the
            // bandwidth slot after it, which matches the constructor's alternating order. The
            // device serial comes from the record's exporter id.
            final InterfaceBurstableRateByMonthReportDocument document = new InterfaceBurstableRateByMonthReportDocument(
                    site,
                    tag,
                    serviceProvider,
                    flexDataRecord.getExporterId().toDeviceSerial(),
                    interfaceName,
                    interfaceDescription,
                    direction,
                    capacity.getUnsignedValue(),
                    yearMonth,
                    endTime,
                    rate95Perc.getUnsignedValue(),
                    rate95.longValue(),
                    rate99Perc.getUnsignedValue(),
                    rate99.longValue(),
                    rateAveragePerc.getUnsignedValue(),
                    rateAverage.longValue(),
                    ratePeakPerc.getUnsignedValue(),
                    ratePeak.longValue(),
                    businessHoursRange
            );
            documents.add(document);

        }

        return documents;
    }

    /**
     * The entity supplies the device serial and interface name, and the caller supplies month, end
     * time and business-hours range, so a sentinel carries the same key fields as a real document
     * for that interface and month; a null entity makes the getter calls throw
     * NullPointerException.
     */
    public static InterfaceBurstableRateByMonthReportDocument createDummyInterfaceBurstableRateMonthReportDocument(final BusinessHoursRange businessHoursRange,
                                                                                                                   final YearMonth yearMonth,
                                                                                                                   final long endTime,
                                                                                                                   final FlexFilterEntity entity) {

        return new InterfaceBurstableRateByMonthReportDocument(
                EMPTY_STRING,
                EMPTY_STRING,
                EMPTY_STRING,
                entity.getDeviceSerial(),
                entity.getInterfaceName(),
                EMPTY_STRING,
                EMPTY_STRING,
                DUMMY_LONG,
                yearMonth,
                endTime,
                DUMMY_INTEGER,
                DUMMY_LONG,
                DUMMY_INTEGER,
                DUMMY_LONG,
                DUMMY_INTEGER,
                DUMMY_LONG,
                DUMMY_INTEGER,
                DUMMY_LONG,
                businessHoursRange
        );
    }

    /**
     * Returns true only if all fourteen sentinel fields match; for example, a real document with
     * capacity 1000 fails at the capacity test. Device serial, interface name, month, end time and
     * business-hours range are not examined, so a sentinel matches whatever key it was built with.
     */
    public static boolean isDummyInterfaceBurstableRateMonthReportDocument(final InterfaceBurstableRateByMonthReportDocument document) {
        ValidationUtils.checkNull(document);

        // Objects.equals compares boxed numbers by value, so a -1 that comes back from a decoded
        // document still matches, and a null field fails the test.
        return Objects.equals(document.getSite(), EMPTY_STRING) &&
                Objects.equals(document.getTag(), EMPTY_STRING) &&
                Objects.equals(document.getServiceProvider(), EMPTY_STRING) &&
                Objects.equals(document.getInterfaceDescription(), EMPTY_STRING) &&
                Objects.equals(document.getDirection(), EMPTY_STRING) &&
                Objects.equals(document.getCapacity(), DUMMY_LONG) &&
                Objects.equals(document.getPercentile95(), DUMMY_INTEGER) &&
                Objects.equals(document.getPercentile95BandwidthUtilization(), DUMMY_LONG) &&
                Objects.equals(document.getPercentile99(), DUMMY_INTEGER) &&
                Objects.equals(document.getPercentile99BandwidthUtilization(), DUMMY_LONG) &&
                Objects.equals(document.getAverageUtilization(), DUMMY_INTEGER) &&
                Objects.equals(document.getAverageBandwidth(), DUMMY_LONG) &&
                Objects.equals(document.getPeakUtilization(), DUMMY_INTEGER) &&
                Objects.equals(document.getPeakBandwidth(), DUMMY_LONG);
    }
}
