/*
 * Turns SNMP poll results into DataRecordStruct records: device and interface info, CPU, memory,
 * config times, poll status and errors, interface counters, NBAR application bytes, QoS classes
 * and matches, routing neighbours, IP SLA results, STP state and miscellaneous OIDs. Each method
 * that takes a Template follows the same steps: it creates a DataRecordBuilder from the template
 * and SnmpInfoElements.getInfoElementMap(), adds each value under an SnmpInfoElements id, and
 * returns buildStruct(). Before a value is added it is converted to its field form: counters and
 * indexes become UnsignedInteger or UnsignedLong, millisecond times become DateTime, flags become
 * booleans or 1/0, and identifiers become byte buffers. The class holds no state, so the methods
 * can be called in any order.
 */
package com.melritix.lanet.server.core.tech.snmp.store;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.FixedByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.device.HistoricalInterfaceInfo;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordStruct;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.snmp.store.PollingStatus;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.device.InterfaceType;
import com.melritix.lanet.commons.domain.lan.BridgeId;
import com.melritix.lanet.commons.domain.lan.MacAddress;
import com.melritix.lanet.commons.poller.domain.SnmpPollErrorCode;

/**
 * Only static factory methods. Each one builds and returns its own struct, and the class keeps no
 * fields between calls.
 */
public class SnmpStoreRecordUtil {

    /**
     * Private so that nobody creates an instance; callers use the static methods directly.
     */
    private SnmpStoreRecordUtil() {
    }

    /**
     * SNMP Historical Record - Device Fields
     */
    public static DataRecordStruct createHistoricalDeviceIpv4InfoOptionsRecord(Template template, long timestamp, DeviceSerial deviceSerial,
                                                                               String deviceSystemName, Ipv4Address deviceAddress) throws InvalidDataException {
        // Template, serial and address are required because the serial and the address are
        // dereferenced below. deviceSystemName is not checked here and reaches the builder as
        // given, null included.
        ValidationUtils.checkNull(template);
        ValidationUtils.checkNull(deviceSerial);
        ValidationUtils.checkNull(deviceAddress);

        // A new builder is made for each call. The template and the shared element map from
        // SnmpInfoElements go in together, and each id added below is one of that class's
        // constants.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        // The serial is stored as its string form and the address through getIpv4Address, not as
        // the domain objects themselves, so a reader of the record sees only those converted
        // values.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.DEVICE_SERIAL.getId(), deviceSerial.getSerialString());
        // timestamp is read as milliseconds: a value of 1500 becomes a DateTime of 1.5 seconds in
        // MILLIS units. The other device fields come from the arguments unchanged.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.DATE_TIME_MILLIS.getId(), new DateTime(timestamp, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.DEVICE_SYSTEM_NAME.getId(), deviceSystemName);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.DEVICE_ADDRESS_IPV4.getId(), deviceAddress.getIpv4Address());

        // buildStruct turns the collected fields into the returned struct. No method in this class
        // catches InvalidDataException, so any that the builder raises goes straight to the
        // caller.
        return dataRecordBuilder.buildStruct();
    }

    /**
     * Writes one interface's descriptive record: index, time, name, selection flag, speed, type
     * and LAN port type. Only bandwidth may be null; the speed line below gives it a value. The
     * (int) cast there keeps the low 32 bits, so the clamp value 4294967295 becomes int -1 with
     * all 32 bits set.
     */
    public static DataRecordStruct createHistoricalInterfaceInfoOptionsRecord(Template template, long timestamp, long ifIndex,
                                                                              String interfaceName, boolean selectedInterface, Long bandwidth,
                                                                              InterfaceType type,HistoricalInterfaceInfo.LanPortType lanPortType) throws InvalidDataException {
        // interfaceName is only required. type and lanPortType are also dereferenced below through
        // getIndex and ordinal, so leaving any of them null stops the record here.
        ValidationUtils.checkNull(template);
        ValidationUtils.checkNull(interfaceName);
        ValidationUtils.checkNull(type);
        ValidationUtils.checkNull(lanPortType);

        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        // The long ifIndex is narrowed with (int), which keeps its low 32 bits. An index of 7
        // stays 7, and 4294967295 becomes the int -1, whose bits are the same as the original
        // value's.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger((int) ifIndex));
        // The record time uses the same millisecond DateTime form as the device info record, so
        // both kinds of option record carry comparable times.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.DATE_TIME_MILLIS.getId(), new DateTime(timestamp, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_DESCRIPTION.getId(), interfaceName);
        // selectedInterface is added as a boolean. The poll start/stop flags elsewhere in this
        // class are sent as the ints 1 or 0 instead.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_SELECTED.getId(), selectedInterface);
        // A null bandwidth is written as 0, so the speed field is always present. Bandwidths above
        // 4294967295 are written as 4294967295, the largest value the 32-bit field can hold, as
        // ifSpeed does for faster interfaces.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_SPEED.getId(), bandwidth != null ? new UnsignedInteger((int) Math.min(bandwidth.longValue(), 0xFFFFFFFFL)) : new UnsignedInteger(0));
        // InterfaceType is stored as its getIndex value, not as its name or its position in any
        // list.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_TYPE.getId(), type.getIndex());
        // ordinal() is the constant's position in the LanPortType declaration. Reordering or
        // inserting constants changes the numbers written from then on, while stored records keep
        // the old numbers. createInterfaceStatRecord and createInterface64StatRecord write their
        // int type argument into this same element, so those callers must use the same numbering.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_LAN_PORT_TYPE.getId(), lanPortType.ordinal());

        return dataRecordBuilder.buildStruct();
    }

    /**
     * SNMP Device Related Fields
     */
    public static DataRecordStruct createDeviceCpuRecord(Template template, int cpuPercent) throws InvalidDataException {
        // Template overload: it makes the builder here and hands it to the builder overload, so
        // both paths write the same single CPU field.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        return createDeviceCpuRecord(dataRecordBuilder, cpuPercent);
    }

    /**
     * Builder overload: it adds the CPU value to a builder the caller provides and returns
     * buildStruct's result. Unlike createInterface64StatRecord's builder overload, it does not
     * null-check the builder.
     */
    public static DataRecordStruct createDeviceCpuRecord(DataRecordBuilder dataRecordBuilder, int cpuPercent) throws InvalidDataException {
        // cpuPercent is wrapped as UnsignedInteger and is not range-checked. A value of 42 is
        // written as 42, and this code caps nothing at 100.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CPM_CPU_TOTAL_1MIN_REV.getId(), new UnsignedInteger(cpuPercent));

        return dataRecordBuilder.buildStruct();
    }

    public static DataRecordStruct createDeviceMemRecord(Template template, long memFree, long memUsed, int memPercent) throws InvalidDataException {
        // Template overload for memory: it creates a builder and delegates, so all memory fields
        // are written in one place.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        return createDeviceMemRecord(dataRecordBuilder, memFree, memUsed, memPercent);
    }

    /**
     * memFree and memUsed go to 64-bit UnsignedLong fields, and memPercent goes in as a plain int.
     * Nothing here checks that memPercent matches used / (free + used). For example, free 750 and
     * used 250 agree only with a percent of 25, and the caller has to supply that value.
     */
    public static DataRecordStruct createDeviceMemRecord(DataRecordBuilder dataRecordBuilder, long memFree, long memUsed, int memPercent) throws InvalidDataException {
        dataRecordBuilder.addFieldValue(SnmpInfoElements.DEVICE_MEMORY_POOL_FREE_64.getId(), new UnsignedLong(memFree));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.DEVICE_MEMORY_POOL_USED_64.getId(), new UnsignedLong(memUsed));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.DEVICE_MEMORY_POOL_USED_PCT.getId(), memPercent);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Writes three raw int config values as unsigned 32-bit fields and three derived millisecond
     * DateTimes. Each raw value and its derived date is a separate parameter, so nothing here
     * recomputes one from the other, and the caller must pass matching pairs.
     */
    public static DataRecordStruct createDeviceConfigRecord(Template template, int runningConfigLastChanged, int runningConfigLastSaved, int startupConfigLastChanged, long derivedRunningConfigLastChangedDate, long derivedRunningConfigLastSavedDate, long derivedStartupConfigLastChangedDate) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CCM_HISTORY_RUNNING_LAST_CHANGED.getId(), new UnsignedInteger(runningConfigLastChanged));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CCM_HISTORY_RUNNING_LAST_SAVED.getId(), new UnsignedInteger(runningConfigLastSaved));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CCM_HISTORY_STARTUP_LAST_CHANGED.getId(), new UnsignedInteger(startupConfigLastChanged));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.DERIVED_RUNNING_LAST_CHANGED_DATE.getId(), new DateTime(derivedRunningConfigLastChangedDate, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.DERIVED_RUNNING_LAST_SAVED_DATE.getId(), new DateTime(derivedRunningConfigLastSavedDate, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.DERIVED_STARTUP_LAST_CHANGED_DATE.getId(), new DateTime(derivedStartupConfigLastChangedDate, DateTime.TimeUnit.MILLIS));

        return dataRecordBuilder.buildStruct();
    }

    public static DataRecordStruct createDevicePollStartStopRecord(Template template, boolean isPolling) throws InvalidDataException {
        // Creates the builder for a record that holds only the device polling flag.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        // The flag is written as an int, not a boolean: true becomes 1 and false becomes 0. The
        // interface, NBAR, QoS and IP SLA start/stop records use the same encoding.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.POLL_DEVICE_STAT_START.getId(), isPolling ? 1 : 0);

        return dataRecordBuilder.buildStruct();
    }

    public static DataRecordStruct createDevicePollStatusRecord(Template template, PollingStatus pollingStatus) throws InvalidDataException {
        // Both arguments are required because pollingStatus is dereferenced for its stored value.
        ValidationUtils.checkNull(template);
        ValidationUtils.checkNull(pollingStatus);

        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        // The record carries pollingStatus.getStoredValue() in a one-byte unsigned field, so that
        // value, not any other property of the status, is what readers see.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.LIVEACTION_DEVICE_POLL_STATUS_ENUM.getId(), new UnsignedByte(pollingStatus.getStoredValue()));

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Unlike the other poll-error factories, which take a raw int, this one takes a
     * SnmpPollErrorCode and writes its getValue(). errorId is dereferenced without a null check,
     * so it must not be null. errorMsg is passed as given.
     */
    public static DataRecordStruct createDevicePollErrorRecord(Template template, SnmpPollErrorCode errorId, String errorMsg) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.DEVICE_POLL_ERROR.getId(), errorId.getValue());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.DEVICE_POLL_ERROR_MSG.getId(), errorMsg);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * SNMP IF Related Fields
     */
    public static DataRecordStruct createInterfaceStatRecord(Template template,
                                                             int ifIndex, int type, boolean selected,
                                                             int ifOperStatus, int ifAdminStatus,
                                                             int ifInOctets, int ifOutOctets,
                                                             int ifInDiscards, int ifOutDiscards,
                                                             int ifInUcastPkts, int ifOutUcastPkts,
                                                             int ifInNUcastPkts, int ifOutNUcastPkts,
                                                             int ifInErrorPkts, int ifOutErrorPkts,

                                                             long ifInOctetsPollTime, long ifOutOctetsPollTime,
                                                             long ifInDiscardsPollTime, long ifOutDiscardsPollTime,
                                                             long ifInUcastPktsPollTime, long ifOutUcastPktsPollTime,
                                                             long ifInNUcastPktsPollTime, long ifOutNUcastPktsPollTime,
                                                             long ifInErrorPktsPollTime, long ifOutErrorPktsPollTime) throws InvalidDataException {
        // Only the template is checked because every other argument is a primitive. The record
        // holds ten 32-bit interface counters, and each has its own poll-time field rather than
        // one shared time.
        ValidationUtils.checkNull(template);

        // The builder is created after the check, so a missing template fails before any field is
        // added.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        // ifIndex is wrapped as unsigned. type goes into INTERFACE_LAN_PORT_TYPE as given, so it
        // must use the numbering that createHistoricalInterfaceInfoOptionsRecord produces with
        // lanPortType.ordinal().
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger(ifIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_LAN_PORT_TYPE.getId(), type);
        // The selection flag is a boolean here, the same as in the historical interface info
        // record.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_SELECTED.getId(), selected);
        // Oper and admin status go in as plain ints, with no unsigned wrapper, unlike the counters
        // below.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_OPER_STATUS.getId(), ifOperStatus);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_ADMIN_STATUS.getId(), ifAdminStatus);
        // The ten counters are wrapped as UnsignedInteger. A negative int argument keeps its bit
        // pattern: -1 has the same 32 bits as 4294967295, so a counter above Integer.MAX_VALUE can
        // still be passed as an int.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_IN_OCTETS.getId(), new UnsignedInteger(ifInOctets));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_OUT_OCTETS.getId(), new UnsignedInteger(ifOutOctets));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_IN_DISCARDS.getId(), new UnsignedInteger(ifInDiscards));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_OUT_DISCARDS.getId(), new UnsignedInteger(ifOutDiscards));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_IN_UCAST_PKTS.getId(), new UnsignedInteger(ifInUcastPkts));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_OUT_UCAST_PKTS.getId(), new UnsignedInteger(ifOutUcastPkts));
        // Non-unicast packet counts use the NUCAST elements. The 64-bit variant writes multicast
        // elements in this position instead.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_IN_NUCAST_PKTS.getId(), new UnsignedInteger(ifInNUcastPkts));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_OUT_NUCAST_PKTS.getId(), new UnsignedInteger(ifOutNUcastPkts));
        // Error counts are also 32-bit; the 64-bit variant keeps these same elements.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_IN_ERRORS.getId(), new UnsignedInteger(ifInErrorPkts));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_OUT_ERRORS.getId(), new UnsignedInteger(ifOutErrorPkts));

        // Poll times are millisecond DateTimes, one per counter, and follow the in/out order of
        // the counters above. The poll time for a counter has to be passed in the argument slot
        // that matches that counter.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_IN_OCTETS_POLL_TIME.getId(), new DateTime(ifInOctetsPollTime, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME.getId(), new DateTime(ifOutOctetsPollTime, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_IN_DISCARDS_POLL_TIME.getId(), new DateTime(ifInDiscardsPollTime, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_OUT_DISCARDS_POLL_TIME.getId(), new DateTime(ifOutDiscardsPollTime, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_IN_UCAST_PKTS_POLL_TIME.getId(), new DateTime(ifInUcastPktsPollTime, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_OUT_UCAST_PKTS_POLL_TIME.getId(), new DateTime(ifOutUcastPktsPollTime, DateTime.TimeUnit.MILLIS));
        // These NUCAST poll times pair with the NUCAST counters. The 64-bit variant writes
        // MULTICAST poll-time elements instead.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_IN_NUCAST_PKTS_POLL_TIME.getId(), new DateTime(ifInNUcastPktsPollTime, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_OUT_NUCAST_PKTS_POLL_TIME.getId(), new DateTime(ifOutNUcastPktsPollTime, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_IN_ERRORS_POLL_TIME.getId(), new DateTime(ifInErrorPktsPollTime, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_OUT_ERRORS_POLL_TIME.getId(), new DateTime(ifOutErrorPktsPollTime, DateTime.TimeUnit.MILLIS));

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Template overload for high-capacity counters: it checks the template, creates a builder and
     * forwards every other argument unchanged, in the same order, to the builder overload.
     */
    public static DataRecordStruct createInterface64StatRecord(Template template,
                                                               int ifIndex, int type, boolean selected,
                                                               int ifOperStatus, int ifAdminStatus,
                                                               long ifInOctets, long ifOutOctets,
                                                               int ifInDiscards, int ifOutDiscards,
                                                               long ifInUcastPkts, long ifOutUcastPkts,
                                                               long ifInMulticastPkts, long ifOutMulticastPkts,
                                                               int ifInErrorPkts, int ifOutErrorPkts,

                                                               long ifInOctetsPollTime, long ifOutOctetsPollTime,
                                                               long ifInDiscardsPollTime, long ifOutDiscardsPollTime,
                                                               long ifInUcastPktsPollTime, long ifOutUcastPktsPollTime,
                                                               long ifInMulticastPktsPollTime, long ifOutMulticastPktsPollTime,
                                                               long ifInErrorPktsPollTime, long ifOutErrorPktsPollTime) throws InvalidDataException {
        ValidationUtils.checkNull(template);
        // This builder is created exactly as in the other factories, so both overloads produce the
        // same struct for the same arguments.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());

        // The argument order must match the builder overload's parameter list exactly. Many
        // neighbouring parameters share a type, so a swapped pair would still compile and the
        // values would land in the wrong fields.
        return createInterface64StatRecord(dataRecordBuilder,
                ifIndex, type, selected,
                ifOperStatus, ifAdminStatus,
                ifInOctets, ifOutOctets,
                ifInDiscards, ifOutDiscards,
                ifInUcastPkts, ifOutUcastPkts,
                ifInMulticastPkts, ifOutMulticastPkts,
                ifInErrorPkts, ifOutErrorPkts,
                ifInOctetsPollTime, ifOutOctetsPollTime,
                ifInDiscardsPollTime, ifOutDiscardsPollTime,
                ifInUcastPktsPollTime, ifOutUcastPktsPollTime,
                ifInMulticastPktsPollTime, ifOutMulticastPktsPollTime,
                ifInErrorPktsPollTime, ifOutErrorPktsPollTime);
    }

    /**
     * Builder overload: it fills a caller-supplied builder and builds it. Octet, unicast and
     * multicast counters are 64-bit, while discards and errors stay 32-bit.
     */
    public static DataRecordStruct createInterface64StatRecord(DataRecordBuilder dataRecordBuilder,
                                                               int ifIndex, int type, boolean selected,
                                                               int ifOperStatus, int ifAdminStatus,
                                                               long ifInOctets, long ifOutOctets,
                                                               int ifInDiscards, int ifOutDiscards,
                                                               long ifInUcastPkts, long ifOutUcastPkts,
                                                               long ifInMulticastPkts, long ifOutMulticastPkts,
                                                               int ifInErrorPkts, int ifOutErrorPkts,

                                                               long ifInOctetsPollTime, long ifOutOctetsPollTime,
                                                               long ifInDiscardsPollTime, long ifOutDiscardsPollTime,
                                                               long ifInUcastPktsPollTime, long ifOutUcastPktsPollTime,
                                                               long ifInMulticastPktsPollTime, long ifOutMulticastPktsPollTime,
                                                               long ifInErrorPktsPollTime, long ifOutErrorPktsPollTime) throws InvalidDataException {
        // Here the builder, not a template, is the argument that has to be present, because the
        // template overload has already used its template.
        ValidationUtils.checkNull(dataRecordBuilder);

        // The index, LAN port type, selection flag and status fields are written exactly as in
        // createInterfaceStatRecord, so records of both widths share those fields.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger(ifIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_LAN_PORT_TYPE.getId(), type);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_SELECTED.getId(), selected);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_OPER_STATUS.getId(), ifOperStatus);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_ADMIN_STATUS.getId(), ifAdminStatus);
        // Octets use the HC elements as UnsignedLong. A negative long keeps its 64-bit pattern: -1
        // has the bits of 18446744073709551615.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_HC_IN_OCTETS.getId(), new UnsignedLong(ifInOctets));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_HC_OUT_OCTETS.getId(), new UnsignedLong(ifOutOctets));
        // Discards keep the same 32-bit elements as createInterfaceStatRecord, so the two variants
        // write these fields the same way.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_IN_DISCARDS.getId(), new UnsignedInteger(ifInDiscards));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_OUT_DISCARDS.getId(), new UnsignedInteger(ifOutDiscards));
        // Unicast packets use 64-bit HC elements, unlike the 32-bit record.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_HC_IN_UCAST_PKTS.getId(), new UnsignedLong(ifInUcastPkts));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_HC_OUT_UCAST_PKTS.getId(), new UnsignedLong(ifOutUcastPkts));
        // The multicast counters take the place of the NUCAST counters of the 32-bit record. They
        // are 64-bit and are read from long arguments.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_HC_IN_MULTICAST_PKTS.getId(), new UnsignedLong(ifInMulticastPkts));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_HC_OUT_MULTICAST_PKTS.getId(), new UnsignedLong(ifOutMulticastPkts));
        // Errors stay 32-bit, so int arguments are enough here.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_IN_ERRORS.getId(), new UnsignedInteger(ifInErrorPkts));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_OUT_ERRORS.getId(), new UnsignedInteger(ifOutErrorPkts));

        // Octets, discards, unicast and errors use the same poll-time element ids as the 32-bit
        // record; only the multicast pair uses its own elements.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_IN_OCTETS_POLL_TIME.getId(), new DateTime(ifInOctetsPollTime, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME.getId(), new DateTime(ifOutOctetsPollTime, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_IN_DISCARDS_POLL_TIME.getId(), new DateTime(ifInDiscardsPollTime, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_OUT_DISCARDS_POLL_TIME.getId(), new DateTime(ifOutDiscardsPollTime, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_IN_UCAST_PKTS_POLL_TIME.getId(), new DateTime(ifInUcastPktsPollTime, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_OUT_UCAST_PKTS_POLL_TIME.getId(), new DateTime(ifOutUcastPktsPollTime, DateTime.TimeUnit.MILLIS));
        // These multicast poll times pair with the multicast counters added above.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_IN_MULTICAST_PKTS_POLL_TIME.getId(), new DateTime(ifInMulticastPktsPollTime, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_OUT_MULTICAST_PKTS_POLL_TIME.getId(), new DateTime(ifOutMulticastPktsPollTime, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_IN_ERRORS_POLL_TIME.getId(), new DateTime(ifInErrorPktsPollTime, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IF_OUT_ERRORS_POLL_TIME.getId(), new DateTime(ifOutErrorPktsPollTime, DateTime.TimeUnit.MILLIS));

        return dataRecordBuilder.buildStruct();
    }

    public static DataRecordStruct createInterfacePollStartStopRecord(Template template, boolean isPolling) throws InvalidDataException {
        // Creates the builder for a record that holds only the interface polling flag.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        // true is written as 1 and false as 0, the same encoding as the device start/stop record.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_POLL_START_STOP.getId(), isPolling ? 1 : 0);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Records an interface polling failure. errorId goes in as a plain int and errorMessage as
     * given; neither is checked.
     */
    public static DataRecordStruct createInterfacePollErrorRecord(Template template, int errorId, String errorMessage) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_POLL_ERROR.getId(), errorId);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_POLL_ERROR_MSG.getId(), errorMessage);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * SNMP CNPD Related Fields
     */
    public static DataRecordStruct createNbarPollStartStopRecord(Template template, boolean isPolling) throws InvalidDataException {
        // The NBAR polling flag is written as 1 or 0, the same encoding as the other start/stop
        // records.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.NBAR_POLL_START_STOP.getId(), isPolling ? 1 : 0);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Writes 32-bit in and out byte counts for one application on one interface, each followed by
     * its own poll time.
     */
    public static DataRecordStruct createNbar32StatRecord(Template template, int ifIndex, int applicationId, int inAllStatsBytes, long inAllStatsBytesPollTime, int outAllStatsBytes, long outAllStatsBytesPollTime) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());

        // The application id is written into a 4-byte buffer with putInt and then frozen, and that
        // buffer, not the int, becomes the APPLICATION_ID value. createNbar64StatRecord and
        // createNbarOptionsRecord build it the same way, so a given id gives the same bytes in all
        // three records.
        ImmutableByteBufferBuilder appIdBufferBuilder = new ImmutableByteBufferBuilder(4);
        appIdBufferBuilder.putInt(applicationId);
        ByteBuffer appIdBuffer = appIdBufferBuilder.freeze();

        // The interface index is unsigned, as in the interface records, which write the same
        // INTERFACE_INDEX element.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger(ifIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_ID.getId(), appIdBuffer);

        dataRecordBuilder.addFieldValue(SnmpInfoElements.CNPD_IN_ALL_STATS_BYTES.getId(), new UnsignedInteger(inAllStatsBytes));
        // The inbound poll time goes to NBAR_ALL_STATS_BYTES_POLL_TIME, whose name contains no IN.
        // The outbound time below uses NBAR_OUT_ALL_STATS_BYTES_POLL_TIME.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.NBAR_ALL_STATS_BYTES_POLL_TIME.getId(), new DateTime(inAllStatsBytesPollTime, DateTime.TimeUnit.MILLIS));

        // The outbound count is wrapped as unsigned 32-bit, like the inbound count.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CNPD_OUT_ALL_STATS_BYTES.getId(), new UnsignedInteger(outAllStatsBytes));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.NBAR_OUT_ALL_STATS_BYTES_POLL_TIME.getId(), new DateTime(outAllStatsBytesPollTime, DateTime.TimeUnit.MILLIS));

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Same layout as createNbar32StatRecord, but the byte counters use the 64-bit HC elements as
     * UnsignedLong. The two poll-time elements are shared with the 32-bit record.
     */
    public static DataRecordStruct createNbar64StatRecord(Template template, int ifIndex, int applicationId, long inAllStatsBytes, long inAllStatsBytesPollTime, long outAllStatsBytes, long outAllStatsBytesPollTime) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());

        // The id buffer is built exactly as in the 32-bit record, so APPLICATION_ID bytes match
        // across record kinds.
        ImmutableByteBufferBuilder appIdBufferBuilder = new ImmutableByteBufferBuilder(4);
        appIdBufferBuilder.putInt(applicationId);
        ByteBuffer appIdBuffer = appIdBufferBuilder.freeze();

        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger(ifIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_ID.getId(), appIdBuffer);

        // The long counters keep their 64-bit pattern in UnsignedLong, so counts beyond the 32-bit
        // range fit.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CNPD_HC_IN_ALL_STATS_BYTES.getId(), new UnsignedLong(inAllStatsBytes));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.NBAR_ALL_STATS_BYTES_POLL_TIME.getId(), new DateTime(inAllStatsBytesPollTime, DateTime.TimeUnit.MILLIS));

        dataRecordBuilder.addFieldValue(SnmpInfoElements.CNPD_HC_OUT_ALL_STATS_BYTES.getId(), new UnsignedLong(outAllStatsBytes));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.NBAR_OUT_ALL_STATS_BYTES_POLL_TIME.getId(), new DateTime(outAllStatsBytesPollTime, DateTime.TimeUnit.MILLIS));

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Pairs an application id with its name. The id is turned into a buffer first, the same way as
     * in the stat records, so option and stat records can be matched on those bytes.
     */
    public static DataRecordStruct createNbarOptionsRecord(Template template, int applicationId, String applicationName) throws InvalidDataException {
        ImmutableByteBufferBuilder appIdBufferBuilder = new ImmutableByteBufferBuilder(4);
        appIdBufferBuilder.putInt(applicationId);
        ByteBuffer appIdBuffer = appIdBufferBuilder.freeze();

        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_ID.getId(), appIdBuffer);
        // applicationName is not checked and is passed to the builder as given.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.APPLICATION_NAME.getId(), applicationName);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Requires both template and ifName. ifName is stored in INTERFACE_DESCRIPTION, the same
     * element that createHistoricalInterfaceInfoOptionsRecord uses for interfaceName, and ifIndex
     * is unsigned as there.
     */
    public static DataRecordStruct createInterfaceOptionsRecord(Template template, int ifIndex, String ifName) throws InvalidDataException {
        ValidationUtils.checkNull(template);
        ValidationUtils.checkNull(ifName);

        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger(ifIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_DESCRIPTION.getId(), ifName);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Records an NBAR polling failure. The int id and the message are passed as given, with no
     * check.
     */
    public static DataRecordStruct createNbarPollErrorRecord(Template template, int errorId, String errorMessage) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.NBAR_POLL_ERROR.getId(), errorId);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.NBAR_POLL_ERROR_MSG.getId(), errorMessage);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * SNMP QoS Related Fields
     */
    public static DataRecordStruct createQosPollStartStopRecord(Template template, boolean isPolling) throws InvalidDataException {
        // The QoS polling flag is written as 1 or 0 in its own element.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_POLL_STAT_START.getId(), isPolling ? 1 : 0);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Records a QoS polling failure with a raw int id and an unchecked message.
     */
    public static DataRecordStruct createQosPollErrorRecord(Template template, int errorId, String errorMsg) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_POLL_ERROR.getId(), errorId);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_POLL_ERROR_MSG.getId(), errorMsg);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Identifies a QoS class by interface and direction, then by the object/config index pairs of
     * the class itself, its parent and its grandparent. It then adds 64-bit byte and packet
     * counters, a drop bit rate and a poll time for each counter.
     */
    public static DataRecordStruct createQosClass64DataRecord(Template template, int interfaceIndex, byte policyDirection,
                                                       int rootPolicyIndex, int rootPolicyConfigIndex,
                                                       int objectIndex, int configIndex,
                                                       int parentObjectIndex, int parentConfigIndex,
                                                       int parentParentObjIndex, int parentParentConfigIndex,
                                                       long prePolicyByte, long prePolicyBytePollTime,
                                                       long prePolicyPackets, long prePolicyPacketsPollTime,
                                                       long postPolicyBytes, long postPolicyBytePollTime,
                                                       long dropBytes, long dropPackets, float dropBitRate,
                                                       long dropBytesPollTime, long dropPacketsPollTime) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger(interfaceIndex));
        // policyDirection is a byte stored as given, with no unsigned wrapper, unlike the indexes
        // around it.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.POLICY_DIRECTION.getId(), policyDirection);
        // Each of the eight policy, object and config indexes is wrapped as UnsignedInteger. The
        // same ten identifying lines appear in the match-statement records, so those records can
        // be related to this one by these values.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_INDEX.getId(), new UnsignedInteger(rootPolicyIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_CONFIG_INDEX.getId(), new UnsignedInteger(rootPolicyConfigIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_OBJECTS_INDEX.getId(), new UnsignedInteger(objectIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_CONFIG_INDEX.getId(), new UnsignedInteger(configIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX.getId(), new UnsignedInteger(parentObjectIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX.getId(), new UnsignedInteger(parentConfigIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_PARENT_OBJECTS_INDEX.getId(), new UnsignedInteger(parentParentObjIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_PARENT_CONFIG_INDEX.getId(), new UnsignedInteger(parentParentConfigIndex));

        // The five counters (pre-policy bytes and packets, post-policy bytes, drop bytes and drop
        // packets) use 64-bit elements and keep their long bit patterns.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE64.getId(), new UnsignedLong(prePolicyByte));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_PACKETS64.getId(), new UnsignedLong(prePolicyPackets));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE64.getId(), new UnsignedLong(postPolicyBytes));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_DROP_BYTE64.getId(), new UnsignedLong(dropBytes));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_DROP_PACKETS64.getId(), new UnsignedLong(dropPackets));
        // dropBitRate is a float passed through without conversion, and it has no poll time of its
        // own.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_DROP_BIT_RATE.getId(), dropBitRate);

        // Five poll times cover the five counters, each in the same position as its counter's
        // argument.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE_POLL_TIME.getId(), new DateTime(prePolicyBytePollTime, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_PACKETS_POLL_TIME.getId(), new DateTime(prePolicyPacketsPollTime, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE_POLL_TIME.getId(), new DateTime(postPolicyBytePollTime, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_DROP_BYTE_POLL_TIME.getId(), new DateTime(dropBytesPollTime, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_DROP_PACKETS_POLL_TIME.getId(), new DateTime(dropPacketsPollTime, DateTime.TimeUnit.MILLIS));

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Deprecated 32-bit form: it has no packet counters, its three byte counters use 32-bit
     * elements, and its poll-time elements are shared with createQosClass64DataRecord. The
     * identifying index fields are the same as in the 64-bit form.
     */
    @Deprecated
    public static DataRecordStruct createQosClass32DataRecord(Template template, int interfaceIndex, byte policyDirection,
                                                       int rootPolicyIndex, int rootPolicyConfigIndex,
                                                       int objectIndex, int configIndex,
                                                       int parentObjectIndex, int parentConfigIndex,
                                                       int parentParentObjIndex, int parentParentConfigIndex,
                                                       int prePolicyByte, long prePolicyBytePollTime,
                                                       int postPolicyBytes, long postPolicyBytePollTime,
                                                       int dropBytes, float dropBitRate, long dropBytesPollTime) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger(interfaceIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.POLICY_DIRECTION.getId(), policyDirection);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_INDEX.getId(), new UnsignedInteger(rootPolicyIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_CONFIG_INDEX.getId(), new UnsignedInteger(rootPolicyConfigIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_OBJECTS_INDEX.getId(), new UnsignedInteger(objectIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_CONFIG_INDEX.getId(), new UnsignedInteger(configIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX.getId(), new UnsignedInteger(parentObjectIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX.getId(), new UnsignedInteger(parentConfigIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_PARENT_OBJECTS_INDEX.getId(), new UnsignedInteger(parentParentObjIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_PARENT_CONFIG_INDEX.getId(), new UnsignedInteger(parentParentConfigIndex));

        // The 32-bit byte counters are wrapped as UnsignedInteger, so a negative int keeps its
        // unsigned bit pattern.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE.getId(), new UnsignedInteger(prePolicyByte));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE.getId(), new UnsignedInteger(postPolicyBytes));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_DROP_BYTE.getId(), new UnsignedInteger(dropBytes));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_DROP_BIT_RATE.getId(), dropBitRate);

        // Only the three byte counters have poll times here.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_PRE_POLICY_BYTE_POLL_TIME.getId(), new DateTime(prePolicyBytePollTime, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_POST_POLICY_BYTE_POLL_TIME.getId(), new DateTime(postPolicyBytePollTime, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_CM_DROP_BYTE_POLL_TIME.getId(), new DateTime(dropBytesPollTime, DateTime.TimeUnit.MILLIS));

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Marks a policy/config pair as removed (1) or not (0). Only the root policy index and the
     * config index identify it; there is no interface or direction.
     */
    public static DataRecordStruct createQosPolicyRemovedRecord(Template template, int policyIndex, int configIndex, boolean isRemoved) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_INDEX.getId(), new UnsignedInteger(policyIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_CONFIG_INDEX.getId(), new UnsignedInteger(configIndex));
        // isRemoved uses the same int 1/0 encoding as the start/stop flags, not a boolean.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.POLICY_REMOVED.getId(), isRemoved ? 1 : 0);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Associates a policy/config index pair with its name, object type and tunnel destination
     * string. The strings are not checked, and the fields are added in a different order from the
     * parameters.
     */
    public static DataRecordStruct createQosConfigOptionsRecord(Template template, int policyIndex, int configIndex, String name, int type, String tunnelDstAddr) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_INDEX.getId(), new UnsignedInteger(policyIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_CONFIG_INDEX.getId(), new UnsignedInteger(configIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_NAME.getId(), name);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_TUNNEL_DST_ADDR.getId(), tunnelDstAddr);
        // type is stored as a plain int in QOS_OBJECTS_TYPE.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_OBJECTS_TYPE.getId(), type);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Match-statement record with 32-bit counters. It uses the same ten identifying fields as the
     * class records, plus one 32-bit pre-policy byte count and its poll time.
     */
    public static DataRecordStruct createQosMatchStatementDataRecord(Template template, int interfaceIndex, byte policyDirection,
                                                              int rootPolicyIndex, int rootPolicyConfigIndex,
                                                              int objectIndex, int configIndex,
                                                              int parentObjectIndex, int parentConfigIndex,
                                                              int parentParentObjIndex, int parentParentConfigIndex,
                                                              int matchPrePolicyByte, long pollTime) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger(interfaceIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.POLICY_DIRECTION.getId(), policyDirection);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_INDEX.getId(), new UnsignedInteger(rootPolicyIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_CONFIG_INDEX.getId(), new UnsignedInteger(rootPolicyConfigIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_OBJECTS_INDEX.getId(), new UnsignedInteger(objectIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_CONFIG_INDEX.getId(), new UnsignedInteger(configIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX.getId(), new UnsignedInteger(parentObjectIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX.getId(), new UnsignedInteger(parentConfigIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_PARENT_OBJECTS_INDEX.getId(), new UnsignedInteger(parentParentObjIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_PARENT_CONFIG_INDEX.getId(), new UnsignedInteger(parentParentConfigIndex));

        // The single match counter is unsigned 32-bit. The 64-bit variant writes a separate BYTE64
        // element.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_MATCH_PRE_POLICY_BYTE.getId(), new UnsignedInteger(matchPrePolicyByte));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_MATCH_PRE_POLICY_BYTE_POLL_TIME.getId(), new DateTime(pollTime, DateTime.TimeUnit.MILLIS));

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Same as createQosMatchStatementDataRecord except that the match byte count is a long written
     * to the 64-bit element.
     */
    public static DataRecordStruct createQosMatchStatement64DataRecord(Template template, int interfaceIndex, byte policyDirection,
                                                                int rootPolicyIndex, int rootPolicyConfigIndex,
                                                                int objectIndex, int configIndex,
                                                                int parentObjectIndex, int parentConfigIndex,
                                                                int parentParentObjIndex, int parentParentConfigIndex,
                                                                long matchPrePolicyByte, long pollTime) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger(interfaceIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.POLICY_DIRECTION.getId(), policyDirection);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_INDEX.getId(), new UnsignedInteger(rootPolicyIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_ROOT_POLICY_CONFIG_INDEX.getId(), new UnsignedInteger(rootPolicyConfigIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_OBJECTS_INDEX.getId(), new UnsignedInteger(objectIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_CONFIG_INDEX.getId(), new UnsignedInteger(configIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_OBJECTS_INDEX.getId(), new UnsignedInteger(parentObjectIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_POLICY_CONFIG_INDEX.getId(), new UnsignedInteger(parentConfigIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_PARENT_OBJECTS_INDEX.getId(), new UnsignedInteger(parentParentObjIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.QOS_PARENT_PARENT_CONFIG_INDEX.getId(), new UnsignedInteger(parentParentConfigIndex));

        // Both variants share one poll-time element, so only the counter element shows which width
        // a record carries.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_MATCH_PRE_POLICY_BYTE64.getId(), new UnsignedLong(matchPrePolicyByte));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.CB_QOS_MATCH_PRE_POLICY_BYTE_POLL_TIME.getId(), new DateTime(pollTime, DateTime.TimeUnit.MILLIS));

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Stores an OID string and a double value with no poll time. createMiscOidRecord writes the
     * same two elements from a long value and adds a poll time.
     */
    public static DataRecordStruct createMiscStatRecord(Template template, String miscOid, double miscValue) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        // Neither the OID nor the template is checked here, unlike in createMiscOidRecord.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.MISC_OID.getId(), miscOid);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.MISC_VALUE.getId(), miscValue);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Records an OSPF polling failure with a raw int id and an unchecked message.
     */
    public static DataRecordStruct createOspfPollErrorRecord(Template template, int errorId, String errorMessage) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.OSPF_POLL_ERROR.getId(), errorId);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.OSPF_POLL_ERROR_MSG.getId(), errorMessage);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Writes one OSPF neighbour. The neighbour address and router id are strings stored as given,
     * not parsed into addresses, and neighborState is a plain int.
     */
    public static DataRecordStruct createOspfRoutingDataRecord(Template template,
                                                               String neighborIpAddress, String neighborRouterId, int neighborState) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.OSPF_NEIGHBOR_IP_ADDRESS.getId(), neighborIpAddress);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.OSPF_NEIGHBOR_ROUTER_ID.getId(), neighborRouterId);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.OSPF_NEIGHBOR_STATE.getId(), neighborState);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Records an EIGRP polling failure with a raw int id and an unchecked message.
     */
    public static DataRecordStruct createEigrpPollErrorRecord(Template template, int errorId, String errorMessage) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.EIGRP_POLL_ERROR.getId(), errorId);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.EIGRP_POLL_ERROR_MSG.getId(), errorMessage);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Writes one EIGRP peer. Its timing and queue values are unsigned, while its address type and
     * interface index are plain ints.
     */
    public static DataRecordStruct createEigrpRoutingDataRecord(Template template,
                                                                int addressType,
                                                                String peerAddress,
                                                                int peerIfIndex,
                                                                int holdTime,
                                                                String upTime,
                                                                int smoothRtt,
                                                                int retransmissionTimeOut,
                                                                int packetsEnqueued) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        // addressType and peerIfIndex are plain ints. Hold time, smoothed round-trip time,
        // retransmission timeout and queued packet count are wrapped as unsigned. upTime is a
        // string, so no time conversion happens here.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.EIGRP_PEER_ADDRESS_TYPE.getId(), addressType);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.EIGRP_PEER_ADDRESS.getId(), peerAddress);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.EIGRP_PEER_INTERFACE_INDEX.getId(), peerIfIndex);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.EIGRP_HOLD_TIME.getId(), new UnsignedInteger(holdTime));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.EIGRP_UP_TIME.getId(), upTime);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.EIGRP_SMOOTH_ROUND_TRIP_TIME.getId(), new UnsignedInteger(smoothRtt));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.EIGRP_RETRANSMISSION_TIME_OUT.getId(), new UnsignedInteger(retransmissionTimeOut));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.EIGRP_PACKETS_ENQUEUED.getId(), new UnsignedInteger(packetsEnqueued));

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Records an IS-IS polling failure with a raw int id and an unchecked message.
     */
    public static DataRecordStruct createIsisPollErrorRecord(Template template, int errorId, String errorMessage) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.ISIS_POLL_ERROR.getId(), errorId);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.ISIS_POLL_ERROR_MSG.getId(), errorMessage);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Writes one IS-IS adjacency. The hold timer and last up time are unsigned, the other ints are
     * plain, and the system id, SNPA address and IP address are strings stored as given.
     */
    public static DataRecordStruct createIsisRoutingDataRecord(Template template, int isisAdjNbrSysType,
                                                               int isisAdjState, int isisAdjHoldTimer,
                                                               int isisISAdjLastUpTime, String isisISNeighSysId,
                                                               int isisISAdjUsage, String isisISAdjNeighSNPAAddress,
                                                               String isisIPAddress, int isisIPAddressType) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());

        dataRecordBuilder.addFieldValue(SnmpInfoElements.ISIS_ADJ_NEIGHBOR_SYSTEM_TYPE.getId(), isisAdjNbrSysType);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.ISIS_ADJ_STATE.getId(), isisAdjState);
        // Only these two timing values get the UnsignedInteger wrapper; the state, type and usage
        // codes stay plain ints.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.ISIS_ADJ_HOLD_TIMER.getId(), new UnsignedInteger(isisAdjHoldTimer));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.ISIS_IS_ADJ_LAST_UP_TIME.getId(), new UnsignedInteger(isisISAdjLastUpTime));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.ISIS_IS_NEIGHBOR_SYSTEM_ID.getId(), isisISNeighSysId);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.ISIS_IS_ADJ_USAGE.getId(), isisISAdjUsage);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.ISIS_IS_ADJ_NEIGHBOR_SNPA_ADDRESS.getId(), isisISAdjNeighSNPAAddress);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.ISIS_NEIGHBOR_IP_ADDRESS.getId(), isisIPAddress);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.ISIS_IP_ADDRESS_TYPE.getId(), isisIPAddressType);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * The IP SLA polling flag is written as 1 or 0, the same as the other start/stop records.
     */
    public static DataRecordStruct createIpslaPollStartStopRecord(Template template, boolean isPolling) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.POLL_IPSLA_STAT_START.getId(), isPolling ? 1 : 0);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Records an IP SLA polling failure with a raw int id and an unchecked message.
     */
    public static DataRecordStruct createIpslaPollErrorRecord(Template template, int errorId, String errorMsg) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IPSLA_POLL_ERROR.getId(), errorId);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IPSLA_POLL_ERROR_MSG.getId(), errorMsg);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Describes one IP SLA entry by index, type and tag. Every IP SLA result method in this class
     * also writes index and type as plain ints to the same two elements, so results can be matched
     * to their tag.
     */
    public static DataRecordStruct createIpSlaTagOptionsRecord(Template template,
                                                               int index, int type, String tag) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());

        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), index);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), type);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TAG.getId(), tag);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Writes aggregated capture statistics for one IP SLA entry: completion count and times,
     * followed by the common collect counters.
     */
    public static DataRecordStruct createIpSlaAvgStatsCaptureRecord(Template template,
                                                                    int index,
                                                                    int type,
                                                                    int completions,
                                                                    int sumCompletionTime,
                                                                    int completionTimeMin,
                                                                    int completionTimeMax,
                                                                    int numDisconnects,
                                                                    int timeouts,
                                                                    int busies,
                                                                    int noConnections,
                                                                    int drops,
                                                                    int seqErrors,
                                                                    int verifyErrors) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());

        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), index);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), type);

        // completions, min and max are plain ints, while the summed completion time is unsigned.
        // The common counters below are also plain ints.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS.getId(), completions);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_CAPTURE_SUM_COMPLETION_TIME.getId(), new UnsignedInteger(sumCompletionTime));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS_TIME_MIN.getId(), completionTimeMin);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS_TIME_MAX.getId(), completionTimeMax);

        // RTT common
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_NUM_DISCONNECTS.getId(), numDisconnects);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_TIMEOUTS.getId(), timeouts);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_BUSIES.getId(), busies);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_NO_CONNECTIONS.getId(), noConnections);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_DROPS.getId(), drops);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_SEQUENCE_ERRORS.getId(), seqErrors);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_VERIFY_ERRORS.getId(), verifyErrors);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Writes the latest jitter result for one IP SLA entry: target address, one-way and round-trip
     * sums, MOS, jitter averages, loss in each direction, NTP state and the common operational
     * fields.
     */
    public static DataRecordStruct createIpSlaLatestJitterRecord(Template template,
                                                                 int index,
                                                                 String destAddress,
                                                                 int type,
                                                                 int numRtt,
                                                                 int rttSum,
                                                                 int owSumSD,
                                                                 int owSumDS,
                                                                 int mos,
                                                                 int avgJitter,
                                                                 int avgJitterSD,
                                                                 int avgJitterDS,
                                                                 int packetLossSD,
                                                                 int packetLossDS,
                                                                 int ntpState,
                                                                 int operState,
                                                                 int operSense,
                                                                 int attempts) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), index);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS.getId(), destAddress);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), type);

        // numRtt is stored in the NUM_OW element. The sums, jitter averages and losses that follow
        // are all wrapped as unsigned.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_NUM_OW.getId(), new UnsignedInteger(numRtt));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_RTT_SUM.getId(), new UnsignedInteger(rttSum));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_OW_SUM_SD.getId(), new UnsignedInteger(owSumSD));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_OW_SUM_DS.getId(), new UnsignedInteger(owSumDS));
        // mos is a plain int, not wrapped.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_MOS.getId(), mos);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_AVG_JITTER.getId(), new UnsignedInteger(avgJitter));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_AVG_JITTER_SD.getId(), new UnsignedInteger(avgJitterSD));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_AVG_JITTER_DS.getId(), new UnsignedInteger(avgJitterDS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_PACKET_LOSS_SD.getId(), new UnsignedInteger(packetLossSD));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_JITTER_PACKET_LOSS_DS.getId(), new UnsignedInteger(packetLossDS));
        // ntpState is a plain int, like the other state codes.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_NTP_STATE.getId(), ntpState);

        // RTT common
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_OPER_STATE.getId(), operState);
        // operSense is a plain int; together with the operational state it forms the common fields
        // shared with the HTTP, video and RTT records.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_SENSE.getId(), operSense);
        // attempts goes into RTT_MON_CTRL_OPER_NUM_RTTS.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_OPER_NUM_RTTS.getId(), attempts);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Writes aggregated jitter statistics: sums, one-way minimum and maximum, loss, jitter
     * averages, MOS range, then the common capture and collect counters.
     */
    public static DataRecordStruct createIpSlaAvgJitterRecord(Template template, int index, int type, int numRtt, int rttSum, int owSumSD,
                                                              int owSumDS, int owMinSDNew, int owMinDSNew, int owMaxSDNew, int owMaxDSNew, int packetLossSD, int packetLossDS,
                                                              int avgJitter, int avgJitterSD, int avgJitterDS, int minMos, int maxMos,
                                                              int completions, int sumCompletionTime, int completionTimeMin, int completionTimeMax, int numDisconnects,
                                                              int timeouts, int busies, int noConnections, int drops, int seqErrors, int verifyErrors) throws InvalidDataException {

        // Index and type come first, matching the other IP SLA records.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), index);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), type);

        // numRtt goes to the stats NUM_OW element, and the sums are unsigned.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_NUM_OW.getId(), new UnsignedInteger(numRtt));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_RTT_SUM.getId(), new UnsignedInteger(rttSum));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_OW_SUM_SD.getId(), new UnsignedInteger(owSumSD));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_OW_SUM_DS.getId(), new UnsignedInteger(owSumDS));

        // The four arguments with the New suffix go to the matching NEW elements, each wrapped as
        // unsigned.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_OW_MIN_SD_NEW.getId(), new UnsignedInteger(owMinSDNew));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_OW_MIN_DS_NEW.getId(), new UnsignedInteger(owMinDSNew));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_OW_MAX_SD_NEW.getId(), new UnsignedInteger(owMaxSDNew));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_OW_MAX_DS_NEW.getId(), new UnsignedInteger(owMaxDSNew));

        // Loss is split into SD and DS fields, as in the latest jitter record.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_PACKET_LOSS_SD.getId(), new UnsignedInteger(packetLossSD));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_PACKET_LOSS_DS.getId(), new UnsignedInteger(packetLossDS));

        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_AVG_JITTER.getId(), new UnsignedInteger(avgJitter));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_AVG_JITTER_SD.getId(), new UnsignedInteger(avgJitterSD));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_AVG_JITTER_DS.getId(), new UnsignedInteger(avgJitterDS));

        // minMos and maxMos are plain ints, like mos in the latest jitter record.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_MIN_OF_MOS.getId(), minMos);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_JITTER_STATS_MAX_OF_MOS.getId(), maxMos);

        // RTT common
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS.getId(), completions);
        // Only the summed completion time is unsigned; the completion count, min and max stay
        // plain ints.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_CAPTURE_SUM_COMPLETION_TIME.getId(), new UnsignedInteger(sumCompletionTime));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS_TIME_MIN.getId(), completionTimeMin);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS_TIME_MAX.getId(), completionTimeMax);

        // These seven collect counters are plain ints, written exactly as in
        // createIpSlaAvgStatsCaptureRecord.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_NUM_DISCONNECTS.getId(), numDisconnects);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_TIMEOUTS.getId(), timeouts);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_BUSIES.getId(), busies);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_NO_CONNECTIONS.getId(), noConnections);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_DROPS.getId(), drops);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_SEQUENCE_ERRORS.getId(), seqErrors);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_VERIFY_ERRORS.getId(), verifyErrors);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Writes the latest ICMP jitter result. It has a single packet loss value rather than the
     * SD/DS split of createIpSlaLatestJitterRecord, and it includes the latest completion time.
     */
    public static DataRecordStruct createIpSlaLatestIcmpJitterRecord(Template template,
                                                                     int index, String destAddress, int type, int completionTime, int numRtt,
                                                                     int rttSum, int owSumSD, int owSumDS, int avgJitter,
                                                                     int avgJitterSD, int avgJitterDS, int packetLoss, int operState,
                                                                     int operSense, int attempts) throws InvalidDataException {

        // This builder is created with an extra true argument, as in
        // createIpSlaAvgIcmpJitterRecord; the other factories use the two-argument constructor.
        // What the flag changes is decided inside DataRecordBuilder.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap(), true);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), index);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), type);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_OPER_STATE.getId(), operState);
        // attempts goes to RTT_MON_CTRL_OPER_NUM_RTTS, and completionTime is wrapped as unsigned.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_OPER_NUM_RTTS.getId(), attempts);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME.getId(), new UnsignedInteger(completionTime));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_SENSE.getId(), operSense);

        // The target address string is passed as given.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS.getId(), destAddress);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_RTT_SUM.getId(), new UnsignedInteger(rttSum));
        // The single packetLoss value has its own ICMP element.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_PKT_LOSS.getId(), new UnsignedInteger(packetLoss));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_OW_SUM_SD.getId(), new UnsignedInteger(owSumSD));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_OW_SUM_DS.getId(), new UnsignedInteger(owSumDS));
        // numRtt is stored in the ICMP NUM_OW element, following the same naming pattern as the
        // UDP-style jitter records.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_NUM_OW.getId(), new UnsignedInteger(numRtt));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_AVG_JITTER.getId(), new UnsignedInteger(avgJitter));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_AVG_SDJ.getId(), new UnsignedInteger(avgJitterSD));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_ICMP_JITTER_AVG_DSJ.getId(), new UnsignedInteger(avgJitterDS));

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Writes aggregated ICMP jitter statistics. The common counters come first here, and the ICMP
     * sums, extremes and averages follow.
     */
    public static DataRecordStruct createIpSlaAvgIcmpJitterRecord(Template template,
                                                                  int index, int type, int numRtt, int rttSum, int owSumSD,
                                                                  int owSumDS, int owMinSDNew, int owMinDSNew, int owMaxSDNew, int owMaxDSNew, int packetLoss,
                                                                  int avgJitter, int avgJitterSD, int avgJitterDS,
                                                                  int completions, int sumCompletionTime, int completionTimeMin, int completionTimeMax, int numDisconnects,
                                                                  int timeouts, int busies, int noConnections, int drops, int seqErrors, int verifyErrors) throws InvalidDataException {
        // Built with the same extra true flag as createIpSlaLatestIcmpJitterRecord.
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap(), true);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), index);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), type);

        // RTT common
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_NUM_DISCONNECTS.getId(), numDisconnects);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_TIMEOUTS.getId(), timeouts);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_BUSIES.getId(), busies);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_NO_CONNECTIONS.getId(), noConnections);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_DROPS.getId(), drops);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_SEQUENCE_ERRORS.getId(), seqErrors);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_VERIFY_ERRORS.getId(), verifyErrors);
        // The completion count, min and max are plain ints, and the summed time is unsigned, as in
        // the other average records.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS.getId(), completions);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_CAPTURE_SUM_COMPLETION_TIME.getId(), new UnsignedInteger(sumCompletionTime));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS_TIME_MIN.getId(), completionTimeMin);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS_TIME_MAX.getId(), completionTimeMax);

        // The sums use the ICMP stats elements: owSumSD goes to OW_SUM_SDS and, further down,
        // owSumDS goes to OW_SUM_DSS.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_RTT_SUMS.getId(), new UnsignedInteger(rttSum));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_PKT_LOSSES.getId(), new UnsignedInteger(packetLoss));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_OW_SUM_SDS.getId(), new UnsignedInteger(owSumSD));

        // owMinSDNew and owMaxSDNew go to the ICMP OW_MIN_SD and OW_MAX_SD elements, which have no
        // NEW suffix.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_OW_MIN_SD.getId(), new UnsignedInteger(owMinSDNew));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_OW_MAX_SD.getId(), new UnsignedInteger(owMaxSDNew));

        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_OW_SUM_DSS.getId(), new UnsignedInteger(owSumDS));

        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_OW_MIN_DS.getId(), new UnsignedInteger(owMinDSNew));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_OW_MAX_DS.getId(), new UnsignedInteger(owMaxDSNew));

        // numRtt goes to NUM_OWS, and the three jitter averages follow as unsigned values.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_NUM_OWS.getId(), new UnsignedInteger(numRtt));

        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_AVG_J.getId(), new UnsignedInteger(avgJitter));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_AVG_JSD.getId(), new UnsignedInteger(avgJitterSD));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ICMP_JITTER_STATS_AVG_JDS.getId(), new UnsignedInteger(avgJitterDS));

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Writes the latest HTTP result: completion time and the overall, DNS, TCP connect and
     * transaction round trips, all unsigned, plus the common operational fields.
     */
    public static DataRecordStruct createIpSlaLatestHttpRecord(Template template,
                                                               int index, String destAddress, int type, int completionTime,
                                                               int rtt, int dnsRtt, int tcpConnectRtt, int transactionRtt,
                                                               int operState, int operSense, int attempts) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), index);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS.getId(), destAddress);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), type);

        // All five timing values are wrapped as unsigned 32-bit.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME.getId(), new UnsignedInteger(completionTime));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_HTTP_RTT.getId(), new UnsignedInteger(rtt));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_HTTP_DNS_RTT.getId(), new UnsignedInteger(dnsRtt));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_HTTP_TCP_CONNECT_RTT.getId(), new UnsignedInteger(tcpConnectRtt));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_HTTP_TRANSACTION_RTT.getId(), new UnsignedInteger(transactionRtt));

        // RTT common
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_OPER_STATE.getId(), operState);
        // The common state and sense are plain ints, as in the other latest records.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_SENSE.getId(), operSense);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_OPER_NUM_RTTS.getId(), attempts);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Writes aggregated HTTP statistics: completion count, round-trip sum, minimum and maximum,
     * per-phase sums, timeout and error counts, then the common capture and collect counters.
     */
    public static DataRecordStruct createIpSlaAvgHttpRecord(Template template,
                                                            int index,
                                                            int type,
                                                            int httpCompletions,
                                                            int rttSum,
                                                            int rttMin,
                                                            int rttMax,
                                                            int dnsRttSum,
                                                            int tcpConnectRttSum,
                                                            int transactionRttSum,
                                                            int dnsServerTimeout,
                                                            int tcpConnectTimeout,
                                                            int transactionTimeout,
                                                            int dnsQueryError,
                                                            int httpError,
                                                            int completions,
                                                            int sumCompletionTime,
                                                            int completionTimeMin,
                                                            int completionTimeMax,
                                                            int numDisconnects,
                                                            int timeouts,
                                                            int busies,
                                                            int noConnections,
                                                            int drops,
                                                            int seqErrors,
                                                            int verifyErrors) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());

        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), index);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), type);

        // Every HTTP-specific value is wrapped as unsigned, including httpCompletions, while the
        // common completions below stay a plain int.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_COMPLETIONS.getId(), new UnsignedInteger(httpCompletions));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_RTT_SUM.getId(), new UnsignedInteger(rttSum));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_RTT_MIN.getId(), new UnsignedInteger(rttMin));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_RTT_MAX.getId(), new UnsignedInteger(rttMax));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_DNS_RTT_SUM.getId(), new UnsignedInteger(dnsRttSum));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_TCP_CONNECT_RTT_SUM.getId(), new UnsignedInteger(tcpConnectRttSum));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_TRANSACTION_RTT_SUM.getId(), new UnsignedInteger(transactionRttSum));

        // The timeout and error counts are stored as unsigned 32-bit values.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_DNS_SERVER_TIMEOUT.getId(), new UnsignedInteger(dnsServerTimeout));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_TCP_CONNECT_TIMEOUT.getId(), new UnsignedInteger(tcpConnectTimeout));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_TRANSACTION_TIMEOUT.getId(), new UnsignedInteger(transactionTimeout));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_DNS_QUERY_ERROR.getId(), new UnsignedInteger(dnsQueryError));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_HTTP_STATS_HTTP_ERROR.getId(), new UnsignedInteger(httpError));

        // RTT common
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS.getId(), completions);
        // The summed completion time is the only unsigned value among the common capture fields.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_CAPTURE_SUM_COMPLETION_TIME.getId(), new UnsignedInteger(sumCompletionTime));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS_TIME_MIN.getId(), completionTimeMin);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_CAPTURE_COMPLETIONS_TIME_MAX.getId(), completionTimeMax);

        // The collect counters repeat the plain-int pattern of the other average records.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_NUM_DISCONNECTS.getId(), numDisconnects);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_TIMEOUTS.getId(), timeouts);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_BUSIES.getId(), busies);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_NO_CONNECTIONS.getId(), noConnections);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_DROPS.getId(), drops);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_SEQUENCE_ERRORS.getId(), seqErrors);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_STATS_COLLECT_VERIFY_ERRORS.getId(), verifyErrors);

        return dataRecordBuilder.buildStruct();
    }


    /**
     * Writes the latest video result: loss, out-of-sequence and late packets, one-way count and
     * average, jitter values, NTP state and the common operational fields.
     */
    public static DataRecordStruct createIpSlaLatestVideoRecord(Template template,
                                                                int index, String destAddress, int type, int packetLossSD,
                                                                int packetOutSeq, int numOWSD, int iaJitterOut,
                                                                int ntpState, int ipdvAvgJitterSDJ, int owAvgSD,
                                                                int packetLateArrival, int operState, int operSense, int attempts) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), index);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS.getId(), destAddress);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), type);

        // The video counts and times are wrapped as unsigned and use IPSLA_LATEST_VIDEO elements
        // rather than RTT_MON ones.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_PACKET_LOSS_SD.getId(), new UnsignedInteger(packetLossSD));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_PACKET_OUT_SEQ.getId(), new UnsignedInteger(packetOutSeq));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_NUM_OW_SD.getId(), new UnsignedInteger(numOWSD));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_IA_JITTER_OUT.getId(), new UnsignedInteger(iaJitterOut));
        // ntpState is a plain int, as in the latest jitter record.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_NTP_STATE.getId(), ntpState);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_IPDV_AVG_JITTER_SDJ.getId(), new UnsignedInteger(ipdvAvgJitterSDJ));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_OW_AVG_SD.getId(), new UnsignedInteger(owAvgSD));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.IPSLA_LATEST_VIDEO_PACKET_LATE_ARRIVAL.getId(), new UnsignedInteger(packetLateArrival));

        // RTT common
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_OPER_STATE.getId(), operState);
        // The common fields are written the same way as in the jitter and HTTP latest records.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_SENSE.getId(), operSense);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_OPER_NUM_RTTS.getId(), attempts);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * The smallest IP SLA result: index, target, type, latest completion time and the three common
     * operational fields.
     */
    public static DataRecordStruct createIpSlaLatestRttRecord(Template template,
                                                              int index, String destAddress, int type, int completionTime,
                                                              int operState, int operSense, int attempts) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_INDEX.getId(), index);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_ECHO_ADMIN_TARGET_ADDRESS.getId(), destAddress);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_ADMIN_TYPE.getId(), type);
        // completionTime is unsigned, the same element as in the ICMP jitter and HTTP latest
        // records.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_COMPLETION_TIME.getId(), new UnsignedInteger(completionTime));

        // RTT commons
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_OPER_STATE.getId(), operState);
        // The state and sense are plain ints, and attempts goes to OPER_NUM_RTTS.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_LATEST_RTT_OPER_SENSE.getId(), operSense);
        dataRecordBuilder.addFieldValue(SnmpInfoElements.RTT_MON_CTRL_OPER_NUM_RTTS.getId(), attempts);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Records whether STP polling is enabled, stamped with a millisecond time. The flag is a
     * boolean here, not the 1/0 int of the other polling flags.
     */
    public static DataRecordStruct createStpPollingStateOptionsRecord(Template template, long timestamp, boolean isPollingEnabled) throws InvalidDataException {
        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.STP_TIME_STAMP.getId(), new DateTime(timestamp, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.STP_POLLING_STATE.getId(), isPollingEnabled);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Writes one VLAN's spanning-tree summary: time, VLAN index, this bridge's address and
     * priority, the root bridge id, the root port and the current ports string.
     */
    public static DataRecordStruct createStpGeneralVlanRecord(Template template, long timestamp, int vlanIndex, MacAddress bridgeAddress, int stpPriority, BridgeId rootBridgeId, int rootPort, String validPorts) throws InvalidDataException {
        // bridgeAddress and rootBridgeId are dereferenced for their bytes, and validPorts is
        // required as well.
        ValidationUtils.checkNull(template);
        ValidationUtils.checkNull(bridgeAddress);
        ValidationUtils.checkNull(rootBridgeId);
        ValidationUtils.checkNull(validPorts);

        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());

        // All STP records stamp STP_TIME_STAMP the same way, from milliseconds.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.STP_TIME_STAMP.getId(), new DateTime(timestamp, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.STP_VLAN_INDEX.getId(), new UnsignedInteger(vlanIndex));
        // Bridge address and root bridge id go in as FixedByteBuffer over their byte arrays, not
        // as strings, so the field carries the raw bytes.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.STP_BRIDGE_ADDRESS.getId(), new FixedByteBuffer(bridgeAddress.getByteArray()));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.STP_PRIORITY.getId(), new UnsignedInteger(stpPriority));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.STP_ROOT_BRIDGE_ADDRESS.getId(), new FixedByteBuffer(rootBridgeId.getByteArray()));
        // The root port and priority are unsigned, and validPorts is stored as a string.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.STP_ROOT_PORT.getId(), new UnsignedInteger(rootPort));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.STP_CURRENT_PORTS.getId(), validPorts);

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Maps an STP base port to an interface index within one VLAN, at a given time.
     */
    public static DataRecordStruct createStpPortMappingRecord(Template template, long timestamp, int vlanIndex, int stpBasePort, int ifIndex) throws InvalidDataException {
        ValidationUtils.checkNull(template);

        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());

        dataRecordBuilder.addFieldValue(SnmpInfoElements.STP_TIME_STAMP.getId(), new DateTime(timestamp, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.STP_VLAN_INDEX.getId(), new UnsignedInteger(vlanIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.STP_PORT.getId(), new UnsignedInteger(stpBasePort));
        // ifIndex uses the same INTERFACE_INDEX element that the interface records write, and it
        // is unsigned here too.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.INTERFACE_INDEX.getId(), new UnsignedInteger(ifIndex));

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Writes one STP port's state within a VLAN: port number and priority, state, designated
     * bridge id and designated port.
     */
    public static DataRecordStruct createStpPortRecord(Template template, long timestamp, int vlanIndex, int stpPortNumber, int portPriority, byte portState, BridgeId designatedBridgeId, int designatedPort) throws InvalidDataException {
        ValidationUtils.checkNull(template);
        // designatedBridgeId is dereferenced for its bytes below.
        ValidationUtils.checkNull(designatedBridgeId);

        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());

        dataRecordBuilder.addFieldValue(SnmpInfoElements.STP_TIME_STAMP.getId(), new DateTime(timestamp, DateTime.TimeUnit.MILLIS));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.STP_VLAN_INDEX.getId(), new UnsignedInteger(vlanIndex));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.STP_PORT.getId(), new UnsignedInteger(stpPortNumber));
        dataRecordBuilder.addFieldValue(SnmpInfoElements.STP_PORT_PRIORITY.getId(), new UnsignedInteger(portPriority));
        // portState is a byte widened to short with sign extension, so states 0 to 127 pass
        // through unchanged. The short is then wrapped as UnsignedShort.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.STP_PORT_STATE.getId(), new UnsignedShort(Short.valueOf((short) portState)));
        // The designated bridge id is stored as raw bytes, like the root bridge id in the general
        // VLAN record.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.STP_DESIGNATED_BRIDGE_ADDRESS.getId(), new FixedByteBuffer(designatedBridgeId.getByteArray()));

        // The designated port is written with putShort into a 2-byte buffer, so the field holds
        // bytes rather than a number.
        ImmutableByteBufferBuilder designatedPortBuffer = new ImmutableByteBufferBuilder(2);
        designatedPortBuffer.putShort(designatedPort);
        // The frozen buffer is passed straight to the builder.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.STP_DESIGNATED_PORT.getId(), designatedPortBuffer.freeze());

        return dataRecordBuilder.buildStruct();
    }

    /**
     * Stores an OID with a long value and a poll time. Unlike createMiscStatRecord, it checks its
     * template and OID, and it adds MISC_POLL_TIME.
     */
    public static DataRecordStruct createMiscOidRecord(Template template, String oid, long value, long uptime) throws InvalidDataException {
        ValidationUtils.checkNull(template);
        ValidationUtils.checkNull(oid);

        DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(template, SnmpInfoElements.getInfoElementMap());
        dataRecordBuilder.addFieldValue(SnmpInfoElements.MISC_OID.getId(), oid);
        // The long value goes into the same MISC_VALUE element that createMiscStatRecord fills
        // with a double.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.MISC_VALUE.getId(), value);
        // The parameter named uptime is read as milliseconds into MISC_POLL_TIME: 60000 becomes a
        // DateTime of 60 seconds.
        dataRecordBuilder.addFieldValue(SnmpInfoElements.MISC_POLL_TIME.getId(), new DateTime(uptime, DateTime.TimeUnit.MILLIS));

        return dataRecordBuilder.buildStruct();
    }
}
