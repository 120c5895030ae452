/*
 * Turns QoS polling results (CPU, memory, interface bandwidth, drops, class and NBAR data) and
 * site and burstable-rate summaries into flex data entries that wrap flow-style DataRecords. Most
 * converters build a NetFlow v9 template, pack integer values into a byte buffer in the template's
 * field order and let DataRecord.interpret decode it. The site-report and burstable-rate builders
 * instead fill a DataRecordBuilder value by value. Fractional measurements are rounded up to three
 * decimals through a shared, lock-guarded DecimalFormat and stored as ints scaled by
 * FLOAT_MULTIPLIER. Interface and class names become integer keys read from a
 * QosQueryDataNameMappings object, whose process call runs over the whole list before any record
 * is converted. Every record is tied to a band path built from the device serial, and a record
 * that fails to decode is logged and returned as null.
 */
package com.melritix.lanet.commons.core.qos.flex;

import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.Path;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.data.flex.FlexDataEntry;
import com.melritix.lanet.commons.core.qos.QosClassData;
import com.melritix.lanet.commons.core.qos.QosCpuUsageData;
import com.melritix.lanet.commons.core.qos.QosInterfaceBandwidthData;
import com.melritix.lanet.commons.core.qos.QosInterfaceDropsData;
import com.melritix.lanet.commons.core.qos.QosMemoryUsageData;
import com.melritix.lanet.commons.core.qos.QosNbarData;
import com.melritix.lanet.commons.core.qos.QosQueryData;
import com.melritix.lanet.commons.core.service.HierarchyMonitorModel;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import static com.melritix.lanet.commons.core.site.SiteConstants.UNSPECIFIED_SITE;
import static com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.IPFIX;
import static com.melritix.lanet.commons.core.tech.flow.store.FlowVersion.NETFLOW_V9;
import static com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements.*;

/**
 * Holds only static members; the shared state is the site-report template and the formatter, both
 * built once when the class loads.
 */
public class QosQueryDataFlexHelper {

    private static final Logger LOGGER = LogManager.getLogger();

    // QoS float values are stored as ints; they are multiplied by 1000 to keep 3 decimal places.
    public static final float FLOAT_MULTIPLIER = 1000.0F;

    /**
     * Built once and used only by createSiteReportFlexEntry. Unlike the per-call NetFlow v9
     * templates elsewhere it uses IPFIX; the three string fields are added by id with a null
     * length, while the numeric fields take their elements' maximum length.
     */
    private static final Template SITE_UTILIZATION_KEY_TEMPLATE = new Template.Builder(IPFIX, 1)
            .addField(LIVEACTION_DEVICE_SITE.getId(), null)
            .addField(INTERFACE_NAME.getId(), null)
            .addField(LIVEACTION_INTERFACE_LABEL.getId(), null)
            .addFieldWithMaxLength(LIVEACTION_INTERFACE_INPUT_CAPACITY)
            .addFieldWithMaxLength(LIVEACTION_INTERFACE_OUTPUT_CAPACITY)
            .addFieldWithMaxLength(LIVEACTION_INTERFACE_AVG_CAPACITY_PERC_IN)
            .addFieldWithMaxLength(LIVEACTION_INTERFACE_PEAK_CAPACITY_PERC_IN)
            .addFieldWithMaxLength(LIVEACTION_INTERFACE_AVG_CAPACITY_PERC_OUT)
            .addFieldWithMaxLength(LIVEACTION_INTERFACE_PEAK_CAPACITY_PERC_OUT)
            .addFieldWithMaxLength(LIVEACTION_QOS_CPU)
            .addFieldWithMaxLength(LIVEACTION_QOS_CPU_PEAK)
            .addFieldWithMaxLength(LIVEACTION_QOS_MEMORY)
            .addFieldWithMaxLength(LIVEACTION_QOS_MEMORY_PEAK)
            .build();

    /**
     * English symbols keep the decimal separator a '.', which Float.parseFloat in the converters
     * relies on. The pattern keeps at most three fraction digits and drops trailing zeros, so 2.5
     * prints as "2.5".
     */
    private static final DecimalFormat df = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
    static {
        // UP rounds away from zero at the third decimal: 12.3451 becomes "12.346" and -1.2341
        // becomes "-1.235".
        df.setRoundingMode(RoundingMode.UP);
    }

    // DecimalFormat is not thread-safe, so every use of df goes through this lock.
    private static String formatThreeDecimals(double value) {
        synchronized (df) {
            return df.format(value);
        }
    }

    /**
     * Converts only CPU and memory records; every other subtype in the list is skipped, since
     * those two converters take no name mappings. A converter that hits InvalidDataException
     * returns null, and that null is added to the result as is.
     */
    public static List<FlexDataEntry> convertNoMappings(List<QosQueryData> qosQueryDataList) {
        List<FlexDataEntry> flexDataList = new ArrayList<>();

        for (QosQueryData qosQueryData : qosQueryDataList) {
            if (qosQueryData instanceof QosCpuUsageData) {
                flexDataList.add(QosQueryDataFlexHelper.convert((QosCpuUsageData) qosQueryData));
            } else if (qosQueryData instanceof QosMemoryUsageData) {
                flexDataList.add(QosQueryDataFlexHelper.convert((QosMemoryUsageData) qosQueryData));
            }
        }
        return flexDataList;
    }


    /**
     * Builds a fresh mappings object from the monitor model, fills it from the list, then converts
     * CPU, memory, bandwidth, drops and class records. NBAR records and any other subtype are
     * skipped here. The mappings are returned together with the entries.
     */
    private static QoSQueryDataFlexWithMappings convertWithMapping(List<QosQueryData> qosQueryDataList, HierarchyMonitorModel monitorModel) {
        List<FlexDataEntry> flexDataList = new ArrayList<>();
        QosQueryDataNameMappings qosQueryDataNameMappings = new QosQueryDataNameMappings(monitorModel);

        // Runs over the whole list before the loop, because the bandwidth, drops and class
        // converters read interface and class keys from these same mappings.
        qosQueryDataNameMappings.process(qosQueryDataList);
        for (QosQueryData qosQueryData : qosQueryDataList) {
            if (qosQueryData instanceof QosCpuUsageData) {
                flexDataList.add(QosQueryDataFlexHelper.convert((QosCpuUsageData) qosQueryData));
            } else if (qosQueryData instanceof QosMemoryUsageData) {
                flexDataList.add(QosQueryDataFlexHelper.convert((QosMemoryUsageData) qosQueryData));
            } else if (qosQueryData instanceof QosInterfaceBandwidthData) {
                flexDataList.add(QosQueryDataFlexHelper.convert((QosInterfaceBandwidthData) qosQueryData, qosQueryDataNameMappings));
            } else if (qosQueryData instanceof QosInterfaceDropsData) {
                flexDataList.add(QosQueryDataFlexHelper.convert((QosInterfaceDropsData) qosQueryData, qosQueryDataNameMappings));
            } else if (qosQueryData instanceof QosClassData) {
                flexDataList.add(QosQueryDataFlexHelper.convert((QosClassData) qosQueryData, qosQueryDataNameMappings));
            }
        }

        // Entries keep the list's order, with null for any record whose decoding failed.
        return new QoSQueryDataFlexWithMappings(qosQueryDataNameMappings, flexDataList);
    }

    /**
     * Same dispatch as the private overload but with caller-owned mappings and NBAR records as
     * well. Calling process here changes the caller's object, and the integer name keys in the
     * returned entries refer to that object.
     */
    public static List<FlexDataEntry> convertWithMapping(List<QosQueryData> qosQueryDataList, QosQueryDataNameMappings qosQueryDataNameMappings) {
        List<FlexDataEntry> flexDataList = new ArrayList<>();

        qosQueryDataNameMappings.process(qosQueryDataList);
        for (QosQueryData qosQueryData : qosQueryDataList) {
            if (qosQueryData instanceof QosCpuUsageData) {
                flexDataList.add(QosQueryDataFlexHelper.convert((QosCpuUsageData) qosQueryData));
            } else if (qosQueryData instanceof QosMemoryUsageData) {
                flexDataList.add(QosQueryDataFlexHelper.convert((QosMemoryUsageData) qosQueryData));
            } else if (qosQueryData instanceof QosInterfaceBandwidthData) {
                flexDataList.add(QosQueryDataFlexHelper.convert((QosInterfaceBandwidthData) qosQueryData, qosQueryDataNameMappings));
            } else if (qosQueryData instanceof QosInterfaceDropsData) {
                flexDataList.add(QosQueryDataFlexHelper.convert((QosInterfaceDropsData) qosQueryData, qosQueryDataNameMappings));
            } else if (qosQueryData instanceof QosClassData) {
                flexDataList.add(QosQueryDataFlexHelper.convert((QosClassData) qosQueryData, qosQueryDataNameMappings));
            } else if (qosQueryData instanceof QosNbarData) {
                flexDataList.add(QosQueryDataFlexHelper.convert((QosNbarData) qosQueryData, qosQueryDataNameMappings));
            }
        }

        return flexDataList;
    }

    /**
     * Builds mappings from the monitor model through the private overload and drops them,
     * returning just the entries.
     */
    public static List<FlexDataEntry> convert(List<QosQueryData> qosQueryDataList, HierarchyMonitorModel monitorModel) {
        return convertWithMapping(qosQueryDataList, monitorModel).getEntries();
    }

    public static QosQueryDataFlex convert(QosCpuUsageData qosCpuUsageData) {
        // Two fields, usage then peak; the buffer below is filled with two 4-byte ints in that
        // same order.
        Template keyTemplate = new Template.Builder(NETFLOW_V9, 1)
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_QOS_CPU))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_QOS_CPU_PEAK))
                .build();

        // Eight bytes: one int for usage followed by one for peak. Swapping the puts would swap
        // the decoded values.
        ImmutableByteBufferBuilder keyByteBuffer = new ImmutableByteBufferBuilder(8);

        keyByteBuffer.putInt(qosCpuUsageData.getCpuUsage());
        keyByteBuffer.putInt(qosCpuUsageData.getCpuPeak());

        try {
            // interpret decodes the frozen buffer field by field against the template. Any
            // InvalidDataException is logged and the method falls through to return null.
            DataRecord dataRecord = DataRecord.interpret(keyTemplate, keyByteBuffer.freeze(), createBandPath(qosCpuUsageData.getDeviceSerial()), 0);
            return new QosQueryDataFlex(dataRecord);
        } catch (InvalidDataException e) {
            LOGGER.error("invalid records sizes for the key", e);
        }

        return null;
    }

    public static QosQueryDataFlex convert(QosMemoryUsageData qosMemoryUsageData) {
        Template keyTemplate = new Template.Builder(NETFLOW_V9, 1)
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_QOS_MEMORY))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_QOS_MEMORY_PEAK))
                .build();

        ImmutableByteBufferBuilder keyByteBuffer = new ImmutableByteBufferBuilder(8);

        // Math.round turns the memory figures into whole numbers before packing, so 42.5 becomes
        // 43 and 42.4 becomes 42.
        keyByteBuffer.putInt(Math.round(qosMemoryUsageData.getMemoryUsage()));
        keyByteBuffer.putInt(Math.round(qosMemoryUsageData.getMemUsedPercentPeak()));

        try {
            DataRecord dataRecord = DataRecord.interpret(keyTemplate, keyByteBuffer.freeze(), createBandPath(qosMemoryUsageData.getDeviceSerial()), 0);
            return new QosQueryDataFlex(dataRecord);
        } catch (InvalidDataException e) {
            LOGGER.error("invalid records sizes for the key", e);
        }

        return null;
    }

    public static QosQueryDataFlex convert(QosInterfaceBandwidthData qosInterfaceBandwidthData, QosQueryDataNameMappings qosQueryDataNameMappings) {
        // Seven fields; the description field gets an explicit 4-byte length instead of its
        // maximum, matching the single int written for it.
        Template keyTemplate = new Template.Builder(NETFLOW_V9, 1)
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, OUTPUT_SNMP))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_QOS_IF_NAME))
                .addField(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_QOS_IF_DESC).getId(), 4)
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_QOS_IN_BANDWIDTH))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_QOS_OUT_BANDWIDTH))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_QOS_IN_BANDWIDTH_PEAK))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_QOS_OUT_BANDWIDTH_PEAK))
                .build();

        // The same mapped interface key fills both the first field and the interface-name field. A
        // name missing from the mapping makes get return null, and unboxing that into an int
        // throws NullPointerException.
        int interfaceNameKey = qosQueryDataNameMappings.getInterfaceNameMapping().get(qosInterfaceBandwidthData.getInterfaceName());
        // The description field always carries 0 in these records.
        int interfaceDescKey = 0;

        // Seven 4-byte ints follow, one per template field and in the same order; the puts must
        // stay aligned with the builder calls above.
        ImmutableByteBufferBuilder keyByteBuffer = new ImmutableByteBufferBuilder(28);
        keyByteBuffer.putInt(interfaceNameKey); // OUTPUT_SNMP
        keyByteBuffer.putInt(interfaceNameKey); // LIVEACTION_QOS_IF_NAME
        keyByteBuffer.putInt(interfaceDescKey); // LIVEACTION_QOS_IF_DESC

        // Each rate is rounded up to three decimals, parsed back and scaled: 12.3451 formats as
        // "12.346", parses to 12.346f, scales to about 12346.0 and Math.round stores 12346.
        float bwIn = Float.parseFloat(formatThreeDecimals(qosInterfaceBandwidthData.getDataIn())) * FLOAT_MULTIPLIER;
        float bwOut = Float.parseFloat(formatThreeDecimals(qosInterfaceBandwidthData.getDataOut())) * FLOAT_MULTIPLIER;

        keyByteBuffer.putInt(Math.round(bwIn)); // LIVEACTION_QOS_IN_BANDWIDTH
        keyByteBuffer.putInt(Math.round(bwOut)); // LIVEACTION_QOS_OUT_BANDWIDTH

        // Peaks go through the same round-up, parse and scale steps as the averages.
        float bwInPeak = Float.parseFloat(formatThreeDecimals(qosInterfaceBandwidthData.getPeakBandwidthIn())) * FLOAT_MULTIPLIER;
        float bwOutPeak = Float.parseFloat(formatThreeDecimals(qosInterfaceBandwidthData.getPeakBandwidthOut())) * FLOAT_MULTIPLIER;
        keyByteBuffer.putInt(Math.round(bwInPeak)); // LIVEACTION_QOS_IN_BANDWIDTH_PEAK
        keyByteBuffer.putInt(Math.round(bwOutPeak)); // LIVEACTION_QOS_OUT_BANDWIDTH_PEAK

        try {
            DataRecord dataRecord = DataRecord.interpret(keyTemplate, keyByteBuffer.freeze(), createBandPath(qosInterfaceBandwidthData.getDeviceSerial()), 0);
            return new QosQueryDataFlex(dataRecord);
        } catch (InvalidDataException e) {
            LOGGER.error("invalid records sizes for the key", e);
        }

        return null;
    }

    protected static QosQueryDataFlex convert(QosClassData qosClassData, QosQueryDataNameMappings mappings) {
        // Thirteen fields: class key, interface key, a 4-byte description, six average fields and
        // four peak fields, all filled below with 4-byte ints in this order.
        Template keyTemplate = new Template.Builder(NETFLOW_V9, 1)
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, SnmpInfoElements.LIVEACTION_QOS_CLASS))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, SnmpInfoElements.OUTPUT_SNMP))
                .addField(SnmpInfoElements.getInfoElement(NETFLOW_V9, SnmpInfoElements.LIVEACTION_QOS_IF_DESC).getId(), 4)
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, SnmpInfoElements.LIVEACTION_QOS_IN_BANDWIDTH))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, SnmpInfoElements.LIVEACTION_IN_PACKET_RATE))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, SnmpInfoElements.LIVEACTION_QOS_OUT_BANDWIDTH))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, SnmpInfoElements.LIVEACTION_OUT_PACKET_RATE))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, SnmpInfoElements.LIVEACTION_QOS_IN_DROPS))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, SnmpInfoElements.LIVEACTION_QOS_OUT_DROPS))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, SnmpInfoElements.LIVEACTION_QOS_IN_BANDWIDTH_PEAK))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, SnmpInfoElements.LIVEACTION_IN_PACKET_RATE_PEAK))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, SnmpInfoElements.LIVEACTION_QOS_OUT_BANDWIDTH_PEAK))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, SnmpInfoElements.LIVEACTION_OUT_PACKET_RATE_PEAK))
                .build();

        Map<String, Integer> classMap = mappings.getClassNameMapping();
        // Class and interface names are resolved through two different maps of the same mappings
        // object; a missing entry in either fails on unboxing with NullPointerException.
        int classNameKey = classMap.get(qosClassData.getClassName());
        int interfaceNameKey = mappings.getInterfaceNameMapping().get(qosClassData.getInterfaceName());
        int interfaceDescKey = 0;

        // The puts below write thirteen ints: three keys, six copies of the average value and four
        // copies of the peak value.
        ImmutableByteBufferBuilder keyByteBuffer = new ImmutableByteBufferBuilder(36);
        keyByteBuffer.putInt(classNameKey); // LIVEACTION_QOS_CLASS
        keyByteBuffer.putInt(interfaceNameKey); // OUTPUT_SNMP
        keyByteBuffer.putInt(interfaceDescKey); // LIVEACTION_QOS_IF_DESC

        // One scaled class value feeds all six average fields, so in and out bandwidth, packet
        // rates and drops in this record are equal. For example 3.0004 rounds up to "3.001" and is
        // stored as 3001.
        float classData = Float.parseFloat(formatThreeDecimals(qosClassData.getClassData()));
        int multipliedClassData = Math.round(classData * FLOAT_MULTIPLIER);
        keyByteBuffer.putInt(multipliedClassData); // LIVEACTION_QOS_IN_BANDWIDTH
        keyByteBuffer.putInt(multipliedClassData); // LIVEACTION_IN_PACKET_RATE
        keyByteBuffer.putInt(multipliedClassData); // LIVEACTION_QOS_OUT_BANDWIDTH
        keyByteBuffer.putInt(multipliedClassData); // LIVEACTION_OUT_PACKET_RATE
        keyByteBuffer.putInt(multipliedClassData); // LIVEACTION_QOS_IN_DROPS
        keyByteBuffer.putInt(multipliedClassData); // LIVEACTION_QOS_OUT_DROPS

        // The peak value is scaled the same way and repeated across the four peak fields.
        float peakBitRateData = Float.parseFloat(formatThreeDecimals(qosClassData.getPeakClassData()));
        int multipliedPeakData = Math.round(peakBitRateData * FLOAT_MULTIPLIER);
        keyByteBuffer.putInt(multipliedPeakData); // LIVEACTION_QOS_IN_BANDWIDTH_PEAK
        keyByteBuffer.putInt(multipliedPeakData); // LIVEACTION_IN_PACKET_RATE_PEAK
        keyByteBuffer.putInt(multipliedPeakData); // LIVEACTION_QOS_OUT_BANDWIDTH_PEAK
        keyByteBuffer.putInt(multipliedPeakData); // LIVEACTION_OUT_PACKET_RATE_PEAK

        try {
            DataRecord dataRecord = DataRecord.interpret(keyTemplate, keyByteBuffer.freeze(), createBandPath(qosClassData.getDeviceSerial()), 0);
            return new QosQueryDataFlex(dataRecord);
        } catch (InvalidDataException e) {
            LOGGER.error("invalid records sizes for the key", e);
        }

        return null;
    }

    public static QosQueryDataFlex convert(QosNbarData qosNbarData, QosQueryDataNameMappings mappings) {
        // The application-id field is looked up by id and given an explicit 4-byte length,
        // matching the int from getApplicationId that is written first.
        Template keyTemplate = new Template.Builder(NETFLOW_V9, 1)
                .addField(SnmpInfoElements.getInfoElementId(NETFLOW_V9, SnmpInfoElements.APPLICATION_ID.getId()), 4)
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, SnmpInfoElements.OUTPUT_SNMP))
                .addField(SnmpInfoElements.getInfoElement(NETFLOW_V9, SnmpInfoElements.LIVEACTION_QOS_IF_DESC).getId(), 4)
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, SnmpInfoElements.LIVEACTION_QOS_IN_BANDWIDTH))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, SnmpInfoElements.LIVEACTION_QOS_OUT_BANDWIDTH))
                .build();

        // Only the interface is mapped; the application id goes into the record unmapped.
        int interfaceNameKey = mappings.getInterfaceNameMapping().get(qosNbarData.getInterfaceName());
        int interfaceDescKey = 0;

        // Five 4-byte ints: application id, interface key, the zero description, then the two
        // bandwidth values.
        ImmutableByteBufferBuilder keyByteBuffer = new ImmutableByteBufferBuilder(20);
        keyByteBuffer.putInt(qosNbarData.getApplicationId());
        keyByteBuffer.putInt(interfaceNameKey); // OUTPUT_SNMP
        keyByteBuffer.putInt(interfaceDescKey); // LIVEACTION_QOS_IF_DESC

        // Both the in and the out bandwidth fields are derived from getAverageKbps, so the record
        // carries the same scaled value twice.
        float bwIn = Float.parseFloat(formatThreeDecimals(qosNbarData.getAverageKbps())) * FLOAT_MULTIPLIER;
        float bwOut = Float.parseFloat(formatThreeDecimals(qosNbarData.getAverageKbps())) * FLOAT_MULTIPLIER;
        keyByteBuffer.putInt(Math.round(bwIn)); // LIVEACTION_QOS_IN_BANDWIDTH
        keyByteBuffer.putInt(Math.round(bwOut)); // LIVEACTION_QOS_OUT_BANDWIDTH

        try {
            DataRecord dataRecord = DataRecord.interpret(keyTemplate, keyByteBuffer.freeze(), createBandPath(qosNbarData.getDeviceSerial()), 0);
            return new QosQueryDataFlex(dataRecord);
        } catch (InvalidDataException e) {
            LOGGER.error("invalid records sizes for the key", e);
        }

        return null;
    }

    public static QosQueryDataFlex convert(QosInterfaceDropsData qosInterfaceDropsData, QosQueryDataNameMappings mappings) {
        // Five fields matching the buffer below: the interface key twice, the 4-byte description,
        // then in and out drops.
        Template keyTemplate = new Template.Builder(NETFLOW_V9, 1)
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, OUTPUT_SNMP))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_QOS_IF_NAME))
                .addField(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_QOS_IF_DESC).getId(), 4)
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_QOS_IN_DROPS))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_QOS_OUT_DROPS))
                .build();

        // Same lookup and NullPointerException rule as the bandwidth converter.
        int interfaceNameKey = mappings.getInterfaceNameMapping().get(qosInterfaceDropsData.getInterfaceName());
        int interfaceDescKey = 0;

        ImmutableByteBufferBuilder keyByteBuffer = new ImmutableByteBufferBuilder(20);
        keyByteBuffer.putInt(interfaceNameKey); // OUTPUT_SNMP
        keyByteBuffer.putInt(interfaceNameKey); // LIVEACTION_QOS_IF_NAME
        keyByteBuffer.putInt(interfaceDescKey); // LIVEACTION_QOS_IF_DESC

        // Drops go through the same round-up, parse and scale steps as bandwidth, so 7 drops are
        // stored as 7000.
        float dataIn = Float.parseFloat(formatThreeDecimals(qosInterfaceDropsData.getDataIn()));
        float dataOut = Float.parseFloat(formatThreeDecimals(qosInterfaceDropsData.getDataOut()));

        dataIn = dataIn * FLOAT_MULTIPLIER;
        dataOut = dataOut * FLOAT_MULTIPLIER;
        keyByteBuffer.putInt(Math.round(dataIn)); // LIVEACTION_QOS_IN_DROPS
        keyByteBuffer.putInt(Math.round(dataOut)); // LIVEACTION_QOS_OUT_DROPS

        try {
            DataRecord dataRecord = DataRecord.interpret(keyTemplate, keyByteBuffer.freeze(), createBandPath(qosInterfaceDropsData.getDeviceSerial()), 0);
            return new QosQueryDataFlex(dataRecord);
        } catch (InvalidDataException e) {
            LOGGER.error("invalid records sizes for the key", e);
        }

        return null;
    }

    /**
     * Fills the shared IPFIX template through a DataRecordBuilder instead of a raw buffer, setting
     * each value by its element id. The percentages and the CPU and memory figures are wrapped as
     * unsigned ints exactly as given, with no scaling.
     */
    public static QosQueryDataFlex createSiteReportFlexEntry(DeviceSerial deviceSerial, String deviceSiteName, String interfaceName, String interfaceLabel, Long inputCapacity, Long outputCapacity,
                                                    int avgCapacityIn, int peakCapacityIn, int avgCapacityOut, int peakCapacityOut, int cpuUsage, int cpuPeak, int memUsage, int memPeak) {

        // One entry per field of the shared template, keyed by the same ids used in the
        // addFieldValue calls below.
        Map<InfoElementId, InfoElement<?>> infoElementsMap = new HashMap<>();
        infoElementsMap.put(LIVEACTION_DEVICE_SITE.getId(), LIVEACTION_DEVICE_SITE);
        infoElementsMap.put(INTERFACE_NAME.getId(), INTERFACE_NAME);
        infoElementsMap.put(LIVEACTION_INTERFACE_LABEL.getId(), LIVEACTION_INTERFACE_LABEL);
        infoElementsMap.put(LIVEACTION_INTERFACE_INPUT_CAPACITY.getId(), LIVEACTION_INTERFACE_INPUT_CAPACITY);
        infoElementsMap.put(LIVEACTION_INTERFACE_OUTPUT_CAPACITY.getId(), LIVEACTION_INTERFACE_OUTPUT_CAPACITY);
        infoElementsMap.put(LIVEACTION_INTERFACE_AVG_CAPACITY_PERC_IN.getId(), LIVEACTION_INTERFACE_AVG_CAPACITY_PERC_IN);
        infoElementsMap.put(LIVEACTION_INTERFACE_PEAK_CAPACITY_PERC_IN.getId(), LIVEACTION_INTERFACE_PEAK_CAPACITY_PERC_IN);
        infoElementsMap.put(LIVEACTION_INTERFACE_AVG_CAPACITY_PERC_OUT.getId(), LIVEACTION_INTERFACE_AVG_CAPACITY_PERC_OUT);
        infoElementsMap.put(LIVEACTION_INTERFACE_PEAK_CAPACITY_PERC_OUT.getId(), LIVEACTION_INTERFACE_PEAK_CAPACITY_PERC_OUT);
        infoElementsMap.put(LIVEACTION_QOS_CPU.getId(), LIVEACTION_QOS_CPU);
        infoElementsMap.put(LIVEACTION_QOS_CPU_PEAK.getId(), LIVEACTION_QOS_CPU_PEAK);
        infoElementsMap.put(LIVEACTION_QOS_MEMORY.getId(), LIVEACTION_QOS_MEMORY);
        infoElementsMap.put(LIVEACTION_QOS_MEMORY_PEAK.getId(), LIVEACTION_QOS_MEMORY_PEAK);

        try {
            DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(SITE_UTILIZATION_KEY_TEMPLATE, infoElementsMap);

            dataRecordBuilder.addFieldValue(LIVEACTION_DEVICE_SITE.getId(), deviceSiteName);
            dataRecordBuilder.addFieldValue(INTERFACE_NAME.getId(), interfaceName);
            dataRecordBuilder.addFieldValue(LIVEACTION_INTERFACE_LABEL.getId(), interfaceLabel);
            // A null, zero or negative capacity is stored as UnsignedLong(-1L) rather than the
            // value; 0 becomes -1L while 1000000 is kept.
            dataRecordBuilder.addFieldValue(LIVEACTION_INTERFACE_INPUT_CAPACITY.getId(),
                    (inputCapacity == null || inputCapacity <= 0) ? new UnsignedLong(-1L) : new UnsignedLong(inputCapacity.longValue()));
            dataRecordBuilder.addFieldValue(LIVEACTION_INTERFACE_OUTPUT_CAPACITY.getId(),
                    (outputCapacity == null || outputCapacity <= 0) ? new UnsignedLong(-1L) : new UnsignedLong(outputCapacity.longValue()));
            dataRecordBuilder.addFieldValue(LIVEACTION_INTERFACE_AVG_CAPACITY_PERC_IN.getId(), new UnsignedInteger(avgCapacityIn));
            dataRecordBuilder.addFieldValue(LIVEACTION_INTERFACE_PEAK_CAPACITY_PERC_IN.getId(), new UnsignedInteger(peakCapacityIn));
            dataRecordBuilder.addFieldValue(LIVEACTION_INTERFACE_AVG_CAPACITY_PERC_OUT.getId(), new UnsignedInteger(avgCapacityOut));
            dataRecordBuilder.addFieldValue(LIVEACTION_INTERFACE_PEAK_CAPACITY_PERC_OUT.getId(), new UnsignedInteger(peakCapacityOut));
            dataRecordBuilder.addFieldValue(LIVEACTION_QOS_CPU.getId(), new UnsignedInteger(cpuUsage));
            dataRecordBuilder.addFieldValue(LIVEACTION_QOS_CPU_PEAK.getId(), new UnsignedInteger(cpuPeak));
            dataRecordBuilder.addFieldValue(LIVEACTION_QOS_MEMORY.getId(), new UnsignedInteger(memUsage));
            dataRecordBuilder.addFieldValue(LIVEACTION_QOS_MEMORY_PEAK.getId(), new UnsignedInteger(memPeak));

            // The record is built against the device's band path; builder errors arrive as
            // InvalidDataException, are logged and yield null.
            DataRecord dataRecord = dataRecordBuilder.build(createBandPath(deviceSerial), 0);
            return new QosQueryDataFlex(dataRecord);
        } catch (InvalidDataException e) {
            LOGGER.error("invalid records sizes for the key", e);
        }

        return null;
    }

    /**
     * Packs an interface index, three space-padded strings, two 8-byte capacities and eight 4-byte
     * ints into one buffer in the template's field order, then decodes it like the other
     * converters. Percentages come from calculatePercent against the given capacities, and missing
     * CPU or memory data is written as -1.
     */
    public static QosQueryDataFlex createSiteDashboardFlexEntry(String site, String interfaceName, String interfaceLabel, Long inputCapacity, Long outputCapacity,
                                                                QosInterfaceBandwidthData qosInterfaceBandwidthData, QosCpuUsageData cpuData, QosMemoryUsageData memoryData) {
        // Byte length of each of the site, interface-name and label fields; fixedLengthStringBytes
        // pads or cuts each string to it.
        int fixedLength = 24;
        Template keyTemplate = new Template.Builder(NETFLOW_V9, 1)
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, OUTPUT_SNMP))
                .addField(SnmpInfoElements.getInfoElementId(NETFLOW_V9, LIVEACTION_DEVICE_SITE.getId()), fixedLength)
                .addField(SnmpInfoElements.getInfoElementId(NETFLOW_V9, INTERFACE_NAME.getId()), fixedLength)
                .addField(SnmpInfoElements.getInfoElementId(NETFLOW_V9, LIVEACTION_INTERFACE_LABEL.getId()), fixedLength)
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_INTERFACE_INPUT_CAPACITY))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_INTERFACE_OUTPUT_CAPACITY))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_INTERFACE_AVG_CAPACITY_PERC_IN))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_INTERFACE_PEAK_CAPACITY_PERC_IN))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_INTERFACE_AVG_CAPACITY_PERC_OUT))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_INTERFACE_PEAK_CAPACITY_PERC_OUT))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_QOS_CPU))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_QOS_CPU_PEAK))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_QOS_MEMORY))
                .addFieldWithMaxLength(SnmpInfoElements.getInfoElement(NETFLOW_V9, LIVEACTION_QOS_MEMORY_PEAK))
                .build();

        // Written layout: a 4-byte index, three 24-byte strings, two 8-byte longs and eight 4-byte
        // ints, in that order.
        ImmutableByteBufferBuilder keyByteBuffer = new ImmutableByteBufferBuilder(13 + (fixedLength * 3));

        keyByteBuffer.putInt(qosInterfaceBandwidthData.getInterfaceIndex());
        // site, interfaceName and interfaceLabel must be non-null, because fixedLengthStringBytes
        // calls getBytes on them.
        keyByteBuffer.put(fixedLengthStringBytes(site, fixedLength));
        keyByteBuffer.put(fixedLengthStringBytes(interfaceName, fixedLength));
        keyByteBuffer.put(fixedLengthStringBytes(interfaceLabel, fixedLength));
        // A null or non-positive capacity is written as -1L. calculatePercent below receives the
        // raw capacity, not this -1L, so a null capacity gives a percent of -1.
        keyByteBuffer.putLong((inputCapacity == null || inputCapacity <= 0) ? -1L : inputCapacity.longValue());
        keyByteBuffer.putLong((outputCapacity == null || outputCapacity <= 0) ? -1L : outputCapacity.longValue());
        // Rates are divided by capacity without the three-decimal scaling: an input rate of 250.0
        // on a capacity of 1000 gives 25.
        keyByteBuffer.putInt(calculatePercent(qosInterfaceBandwidthData.getDataIn(), inputCapacity)); // LIVEACTION_INTERFACE_AVG_CAPACITY_PERC_IN
        keyByteBuffer.putInt(calculatePercent(qosInterfaceBandwidthData.getPeakBandwidthIn(), inputCapacity)); // LIVEACTION_INTERFACE_PEAK_CAPACITY_PERC_IN
        keyByteBuffer.putInt(calculatePercent(qosInterfaceBandwidthData.getDataOut(), outputCapacity)); // LIVEACTION_INTERFACE_AVG_CAPACITY_PERC_OUT
        keyByteBuffer.putInt(calculatePercent(qosInterfaceBandwidthData.getPeakBandwidthOut(), outputCapacity)); // LIVEACTION_INTERFACE_PEAK_CAPACITY_PERC_OUT
        // A missing CPU or memory record writes -1 for both its usage and its peak field.
        keyByteBuffer.putInt((cpuData == null) ? -1 : Math.round(cpuData.getCpuUsage())); // LIVEACTION_QOS_CPU
        keyByteBuffer.putInt((cpuData == null) ? -1 : Math.round(cpuData.getCpuPeak())); // LIVEACTION_QOS_CPU_PEAK
        keyByteBuffer.putInt((memoryData == null) ? -1 : Math.round(memoryData.getMemoryUsage())); // LIVEACTION_QOS_MEMORY
        keyByteBuffer.putInt((memoryData == null) ? -1 : Math.round(memoryData.getMemUsedPercentPeak())); // LIVEACTION_QOS_MEMORY_PEAK

        try {
            // The device serial comes from the bandwidth data, so qosInterfaceBandwidthData must
            // be non-null, as it already must be for the index above.
            DataRecord dataRecord = DataRecord.interpret(keyTemplate, keyByteBuffer.freeze(), createBandPath(qosInterfaceBandwidthData.getDeviceSerial()), 0);
            return new QosQueryDataFlex(dataRecord);
        } catch (InvalidDataException e) {
            LOGGER.error("invalid records sizes for the key", e);
        }

        return null;
    }

    /**
     * Builds an IPFIX record of burstable-rate figures with a DataRecordBuilder whose values are
     * added without ids, in the template's field order. Missing strings become empty strings and a
     * missing site becomes UNSPECIFIED_SITE. A missing or non-positive capacity or bandwidth
     * becomes -1L; the four percentages are wrapped as given.
     */
    public static QosQueryDataFlex createBurstableRateFlexEntry(DeviceSerial deviceSerial, String interfaceName, String interfaceDescription, String direction, Long capacity, String siteLabel, String serviceProvider,
                                                                Float bw95, int percent95, Float bw99, int percent99, Float averageBw, int averagePercent, Float peakBw, int peakPercent, String tags) {
        // Each local pins the value type the builder gets for its field: strings for names and
        // labels, UnsignedLong for capacity and rates, UnsignedInteger for percentages.
        InfoElement<String> interfaceNameInfoElement = INTERFACE_NAME;
        InfoElement<String> interfaceDescriptionInfoElement = INTERFACE_DESCRIPTION;
        InfoElement<String> directionInfoElement = LIVEACTION_VALUE_DESCRIPTION;
        InfoElement<UnsignedLong> capacityInfoElement = LIVEACTION_INTERFACE_CAPACITY;
        InfoElement<String> siteInfoElement = LIVEACTION_DEVICE_SITE;
        InfoElement<String> tagsInfoElement = LIVEACTION_TAGS;
        InfoElement<String> serviceProviderInfoElement = LIVEACTION_SERVICE_PROVIDER;
        InfoElement<UnsignedLong> rate95InfoElement = LIVEACTION_INTERFACE_BURSTABLE_RATE_95;
        InfoElement<UnsignedInteger> rate95PercInfoElement = LIVEACTION_INTERFACE_BURSTABLE_RATE_95_PERC;
        InfoElement<UnsignedLong> rate99InfoElement = LIVEACTION_INTERFACE_BURSTABLE_RATE_99;
        InfoElement<UnsignedInteger> rate99PercInfoElement = LIVEACTION_INTERFACE_BURSTABLE_RATE_99_PERC;
        InfoElement<UnsignedLong> rateAvgInfoElement = LIVEACTION_INTERFACE_BURSTABLE_RATE_AVG;
        InfoElement<UnsignedInteger> rateAvgPercInfoElement = LIVEACTION_INTERFACE_BURSTABLE_RATE_AVG_PERC;
        InfoElement<UnsignedLong> ratePeakInfoElement = LIVEACTION_INTERFACE_BURSTABLE_RATE_PEAK;
        InfoElement<UnsignedInteger> ratePeakPercInfoElement = LIVEACTION_INTERFACE_BURSTABLE_RATE_PEAK_PERC;

        // Tags come before the service provider here, so the additions below follow this order
        // rather than the parameter order.
        Template keyTemplate = new Template.Builder(IPFIX, 1)
                .addFieldWithMaxLength(interfaceNameInfoElement)
                .addFieldWithMaxLength(interfaceDescriptionInfoElement)
                .addFieldWithMaxLength(directionInfoElement)
                .addFieldWithMaxLength(capacityInfoElement)
                .addFieldWithMaxLength(siteInfoElement)
                .addFieldWithMaxLength(tagsInfoElement)
                .addFieldWithMaxLength(serviceProviderInfoElement)
                .addFieldWithMaxLength(rate95InfoElement)
                .addFieldWithMaxLength(rate95PercInfoElement)
                .addFieldWithMaxLength(rate99InfoElement)
                .addFieldWithMaxLength(rate99PercInfoElement)
                .addFieldWithMaxLength(rateAvgInfoElement)
                .addFieldWithMaxLength(rateAvgPercInfoElement)
                .addFieldWithMaxLength(ratePeakInfoElement)
                .addFieldWithMaxLength(ratePeakPercInfoElement)
                .build();
        try {
            // The element map is taken from SnmpInfoElements for this exact template, so it covers
            // the same fields.
            DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(keyTemplate, SnmpInfoElements.getInfoElementMap(keyTemplate), true);
            dataRecordBuilder.addFieldValue(interfaceName);
            dataRecordBuilder.addFieldValue((interfaceDescription == null) ? "" : interfaceDescription);
            // direction is added as given, with no null default, unlike the description, tags and
            // service provider.
            dataRecordBuilder.addFieldValue(direction);
            dataRecordBuilder.addFieldValue(new UnsignedLong((capacity == null || capacity <= 0) ? -1L : capacity.longValue()));
            dataRecordBuilder.addFieldValue((siteLabel == null) ? UNSPECIFIED_SITE : siteLabel);
            dataRecordBuilder.addFieldValue((tags == null) ? "" : tags);
            dataRecordBuilder.addFieldValue((serviceProvider == null) ? "" : serviceProvider);
            // Bandwidths are scaled with factorFloat, which rounds up: 1.2345 becomes 1235, while
            // a null or non-positive value becomes -1L.
            dataRecordBuilder.addFieldValue(new UnsignedLong((bw95 == null || bw95 <= 0) ? -1L : factorFloat(bw95)));
            dataRecordBuilder.addFieldValue(new UnsignedInteger(percent95));
            dataRecordBuilder.addFieldValue(new UnsignedLong((bw99 == null || bw99 <= 0) ? -1L : factorFloat(bw99)));
            dataRecordBuilder.addFieldValue(new UnsignedInteger(percent99));
            dataRecordBuilder.addFieldValue(new UnsignedLong((averageBw == null || averageBw <= 0) ? -1L : factorFloat(averageBw)));
            dataRecordBuilder.addFieldValue(new UnsignedInteger(averagePercent));
            dataRecordBuilder.addFieldValue(new UnsignedLong((peakBw == null || peakBw <= 0) ? -1L : factorFloat(peakBw)));
            dataRecordBuilder.addFieldValue(new UnsignedInteger(peakPercent));


            DataRecord dataRecord = dataRecordBuilder.build(createBandPath(deviceSerial), 0);
            return new QosQueryDataFlex(dataRecord);
        } catch (InvalidDataException e) {
            LOGGER.error("invalid records sizes for the key", e);
        }

        return null;
    }

    /**
     * Returns bw as a whole-number percentage of capacity, with Math.round taking halves upward:
     * 250 on 1000 gives 25, and 1 on 3 gives 33. A null capacity gives -1. A zero capacity makes
     * the float division give Infinity, or NaN when bw is also 0, and Math.round turns those into
     * Integer.MAX_VALUE or 0.
     */
    static int calculatePercent(float bw, Long capacity) {
        if (capacity != null) {
            return Math.round((bw / capacity) * 100);
        } else {
            return -1;
        }
    }

    /**
     * Scales by FLOAT_MULTIPLIER and rounds toward positive infinity, so 0.0004 becomes 1 and 2.5
     * becomes 2500.
     */
    private static long factorFloat(float floatValue) {
        return (long)Math.ceil(floatValue * FLOAT_MULTIPLIER);
    }

    // Pads with spaces or truncates so the result is exactly length bytes.
    private static byte[] fixedLengthStringBytes(String s, int length) {
        // getBytes uses the platform default charset, so the length counts bytes rather than
        // characters; "abc" at length 5 gives the bytes of a, b and c followed by two spaces.
        byte[] originalBytes = s.getBytes();
        byte[] outputBytes = new byte[length];
        for (int i = 0; i < length; i++) {
            if (i <  originalBytes.length) {
                outputBytes[i] = originalBytes[i];
            } else {
                outputBytes[i] = " ".getBytes()[0];
            }
        }
        return outputBytes;
    }

    /**
     * The serial goes through ValidationUtils.checkNull before the exporter id is derived from it;
     * the band path pairs the root path with that exporter id.
     */
    private static BandPath<String, ExporterId> createBandPath(DeviceSerial serial) {
        ValidationUtils.checkNull(serial);
        return new BandPath<>(Path.root(), ExporterId.fromDeviceSerial(serial));
    }
}
