/*
 * Produces synthetic SNMP interface statistics as flow structs. Each call of getNextFlowStructs,
 * which the base generator drives, yields one struct per configured interface index. The
 * constructor turns the poll period into a fixed octet increment. Each call adds that increment
 * once to two running counters, stamps them with the next packet time and writes them into one
 * DataRecordBuilder shared by all interfaces and calls. The first interface ever handled fills
 * every template field through createInterface64StatRecord, and every later one only rewrites the
 * index, the two octet counters and their poll times.
 */
package com.melritix.lanet.server.core.tech.snmp.store.util;

import com.melritix.commons.collection.ImmutableListBuilder;
import com.melritix.commons.lang.UnsignedInteger;
import com.melritix.commons.lang.UnsignedLong;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.FlowStruct;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.DateTime;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.server.poller.data.AllInterfaceDataObject2;

import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds mutable counters and a builder per instance, so each instance produces its own counter
 * sequence independent of other instances.
 */
public class InterfaceDataRecordGenerator extends BasicDataRecordGenerator {
    private static final Logger  LOGGER                             = LogManager.getLogger();

    private static final Integer        ZERO_INT                          = 0;
    private static final UnsignedInteger ZERO_UINT                         = new UnsignedInteger(0);
    private static final UnsignedLong    ZERO_ULONG                        = new UnsignedLong(0L);
    /**
     * The zero instant in milliseconds, used as the poll time of every counter that never changes.
     */
    private static final DateTime        ZERO_TIME                         = new DateTime(0L, DateTime.TimeUnit.MILLIS);

    /**
     * Must stay above the position constants: static fields initialise in textual order, and
     * getFieldIndex reads this one, so moving it below them would run every lookup against a null
     * template.
     */
    private static final Template INTERFACE_STAT_TEMPLATE = AllInterfaceDataObject2.interfaceStatTemplate;

    /**
     * Each position is resolved once at class load; if the template lacks one of these elements,
     * getFieldIndex throws NoSuchElementException from the static initialiser and the class fails
     * to load.
     */
    private static final int INTERFACE_INDEX_POSITION                = getFieldIndex(SnmpInfoElements.INTERFACE_INDEX.getId());
    private static final int INTERFACE_LAN_PORT_TYPE_POSITION        = getFieldIndex(SnmpInfoElements.INTERFACE_LAN_PORT_TYPE.getId());
    private static final int INTERFACE_SELECTED_POSITION             = getFieldIndex(SnmpInfoElements.INTERFACE_SELECTED.getId());
    private static final int IF_OPER_STATUS_POSITION                 = getFieldIndex(SnmpInfoElements.IF_OPER_STATUS.getId());
    private static final int IF_ADMIN_STATUS_POSITION                = getFieldIndex(SnmpInfoElements.IF_ADMIN_STATUS.getId());
    private static final int IF_HC_IN_OCTETS_POSITION               = getFieldIndex(SnmpInfoElements.IF_HC_IN_OCTETS.getId());
    private static final int IF_HC_OUT_OCTETS_POSITION              = getFieldIndex(SnmpInfoElements.IF_HC_OUT_OCTETS.getId());
    private static final int IF_IN_DISCARDS_POSITION                 = getFieldIndex(SnmpInfoElements.IF_IN_DISCARDS.getId());
    private static final int IF_OUT_DISCARDS_POSITION                = getFieldIndex(SnmpInfoElements.IF_OUT_DISCARDS.getId());
    private static final int IF_HC_IN_UCAST_PKTS_POSITION           = getFieldIndex(SnmpInfoElements.IF_HC_IN_UCAST_PKTS.getId());
    private static final int IF_HC_OUT_UCAST_PKTS_POSITION          = getFieldIndex(SnmpInfoElements.IF_HC_OUT_UCAST_PKTS.getId());
    private static final int IF_HC_IN_MULTICAST_PKTS_POSITION       = getFieldIndex(SnmpInfoElements.IF_HC_IN_MULTICAST_PKTS.getId());
    private static final int IF_HC_OUT_MULTICAST_PKTS_POSITION      = getFieldIndex(SnmpInfoElements.IF_HC_OUT_MULTICAST_PKTS.getId());
    private static final int IF_IN_ERRORS_POSITION                   = getFieldIndex(SnmpInfoElements.IF_IN_ERRORS.getId());
    private static final int IF_OUT_ERRORS_POSITION                  = getFieldIndex(SnmpInfoElements.IF_OUT_ERRORS.getId());
    /**
     * Of the poll-time positions, only the in and out octet ones receive a new value after the
     * first record.
     */
    private static final int IF_IN_OCTETS_POLL_TIME_POSITION            = getFieldIndex(SnmpInfoElements.IF_IN_OCTETS_POLL_TIME.getId());
    private static final int IF_OUT_OCTETS_POLL_TIME_POSITION           = getFieldIndex(SnmpInfoElements.IF_OUT_OCTETS_POLL_TIME.getId());
    private static final int IF_IN_DISCARDS_POLL_TIME_POSITION          = getFieldIndex(SnmpInfoElements.IF_IN_DISCARDS_POLL_TIME.getId());
    private static final int IF_OUT_DISCARDS_POLL_TIME_POSITION         = getFieldIndex(SnmpInfoElements.IF_OUT_DISCARDS_POLL_TIME.getId());
    private static final int IF_IN_UCAST_PKTS_POLL_TIME_POSITION        = getFieldIndex(SnmpInfoElements.IF_IN_UCAST_PKTS_POLL_TIME.getId());
    private static final int IF_OUT_UCAST_PKTS_POLL_TIME_POSITION       = getFieldIndex(SnmpInfoElements.IF_OUT_UCAST_PKTS_POLL_TIME.getId());
    private static final int IF_IN_MULTICAST_PKTS_POLL_TIME_POSITION    = getFieldIndex(SnmpInfoElements.IF_IN_MULTICAST_PKTS_POLL_TIME.getId());
    private static final int IF_OUT_MULTICAST_PKTS_POLL_TIME_POSITION   = getFieldIndex(SnmpInfoElements.IF_OUT_MULTICAST_PKTS_POLL_TIME.getId());
    private static final int IF_IN_ERRORS_POLL_TIME_POSITION            = getFieldIndex(SnmpInfoElements.IF_IN_ERRORS_POLL_TIME.getId());
    private static final int IF_OUT_ERRORS_POLL_TIME_POSITION           = getFieldIndex(SnmpInfoElements.IF_OUT_ERRORS_POLL_TIME.getId());

    /**
     * Null until the first interface is processed; once set it is never replaced, and its being
     * non-null is what sends every later interface to the update path.
     */
    private DataRecordBuilder dataRecordBuilder;
    /**
     * Divided by 8 in the constructor in integer arithmetic, which gives 625 for each second of
     * poll period.
     */
    private static final long BYTE_RATE = 5000;

    /**
     * Its order is the order of records added per call; a duplicate entry gives a duplicate
     * record, and an empty list gives none although the counters still advance.
     */
    private final List<Integer> interfaceIndices;
    /**
     * Starting counter values; both counters grow by the same delta, so out stays exactly 10,000
     * above in on every call.
     */
    private long lastInOctects = 10_000;
    private long lastOutOctects = 20_000;
    /**
     * Octets added to each counter per call, fixed at construction from the poll period.
     */
    private final long deltaOctets;

    /**
     * Fixed values passed only to the create path, so they reach the builder once; all are zero
     * except selected, which is true.
     */
    private final Integer type = InterfaceDataRecordGenerator.ZERO_INT;
    private final Boolean selected = true;
    private final Integer ifOperStatus = InterfaceDataRecordGenerator.ZERO_INT;
    private final Integer ifAdminStatus = InterfaceDataRecordGenerator.ZERO_INT;
    private final UnsignedInteger ifInDiscards = InterfaceDataRecordGenerator.ZERO_UINT;
    private final UnsignedInteger ifOutDiscards = InterfaceDataRecordGenerator.ZERO_UINT;
    private final UnsignedLong ifInUcastPkts = InterfaceDataRecordGenerator.ZERO_ULONG;
    private final UnsignedLong ifOutUcastPkts = InterfaceDataRecordGenerator.ZERO_ULONG;
    private final UnsignedLong ifInMulticastPkts = InterfaceDataRecordGenerator.ZERO_ULONG;
    private final UnsignedLong ifOutMulticastPkts = InterfaceDataRecordGenerator.ZERO_ULONG;
    private final UnsignedInteger ifInErrorPkts = InterfaceDataRecordGenerator.ZERO_UINT;
    private final UnsignedInteger ifOutErrorPkts = InterfaceDataRecordGenerator.ZERO_UINT;
    /**
     * Poll times of the constant counters are the zero instant rather than the packet time.
     */
    private final DateTime ifInDiscardsPollTime = InterfaceDataRecordGenerator.ZERO_TIME;
    private final DateTime ifOutDiscardsPollTime = InterfaceDataRecordGenerator.ZERO_TIME;
    private final DateTime ifInUcastPktsPollTime = InterfaceDataRecordGenerator.ZERO_TIME;
    private final DateTime ifOutUcastPktsPollTime = InterfaceDataRecordGenerator.ZERO_TIME;
    private final DateTime ifInMulticastPktsPollTime = InterfaceDataRecordGenerator.ZERO_TIME;
    private final DateTime ifOutMulticastPktsPollTime = InterfaceDataRecordGenerator.ZERO_TIME;
    private final DateTime ifInErrorPktsPollTime = InterfaceDataRecordGenerator.ZERO_TIME;
    private final DateTime ifOutErrorPktsPollTime = InterfaceDataRecordGenerator.ZERO_TIME;


    /**
     * The poll period both goes to the base generator and sets the per-call octet increment.
     */
    public InterfaceDataRecordGenerator(final ExporterId exporterId,
                                        final List<Integer> interfaceIndices,
                                        final long builderStartTimeMillis,
                                        final long pollPeriodMillis) {
        // Registers a single template, the interface stat template, under the name InterfaceInfo.
        super(exporterId, "InterfaceInfo",
                Arrays.asList(InterfaceDataRecordGenerator.INTERFACE_STAT_TEMPLATE),
                builderStartTimeMillis, pollPeriodMillis);
        // Stores the indices as a frozen list built from the argument; the loop in
        // getNextFlowStructs iterates this list.
        this.interfaceIndices = new ImmutableListBuilder<Integer>(interfaceIndices).freeze();
        // Integer arithmetic evaluated left to right: 5000 / 8 = 625, then times the poll period
        // in milliseconds, then divided by 1,000. A 60,000 ms period gives 625 * 60,000 / 1,000 =
        // 37,500; a 1,500 ms period gives 937,500 / 1,000 = 937, the remainder being dropped.
        this.deltaOctets = BYTE_RATE / 8 * pollPeriodMillis / 1_000;
    }

    /**
     * Writes every field of the template at the precomputed positions; if a setFieldValue call
     * raises InvalidDataException, the fields after it are left unwritten for this call.
     */
    private static void createInterface64StatRecord(final DataRecordBuilder dataRecordBuilder,
                                                    final UnsignedInteger ifIndex,
                                                    final Integer type,
                                                    final Boolean selected,
                                                    final Integer ifOperStatus,
                                                    final Integer ifAdminStatus,
                                                    final UnsignedLong ifInOctets,
                                                    final UnsignedLong ifOutOctets,
                                                    final UnsignedInteger ifInDiscards,
                                                    final UnsignedInteger ifOutDiscards,
                                                    final UnsignedLong ifInUcastPkts,
                                                    final UnsignedLong ifOutUcastPkts,
                                                    final UnsignedLong ifInMulticastPkts,
                                                    final UnsignedLong ifOutMulticastPkts,
                                                    final UnsignedInteger ifInErrorPkts,
                                                    final UnsignedInteger ifOutErrorPkts,
                                                    final DateTime ifInOctetsPollTime,
                                                    final DateTime ifOutOctetsPollTime,
                                                    final DateTime ifInDiscardsPollTime,
                                                    final DateTime ifOutDiscardsPollTime,
                                                    final DateTime ifInUcastPktsPollTime,
                                                    final DateTime ifOutUcastPktsPollTime,
                                                    final DateTime ifInMulticastPktsPollTime,
                                                    final DateTime ifOutMulticastPktsPollTime,
                                                    final DateTime ifInErrorPktsPollTime,
                                                    final DateTime ifOutErrorPktsPollTime
                                                    ) throws InvalidDataException {
        dataRecordBuilder.setFieldValue(INTERFACE_INDEX_POSITION, ifIndex);
        dataRecordBuilder.setFieldValue(INTERFACE_LAN_PORT_TYPE_POSITION, type);
        dataRecordBuilder.setFieldValue(INTERFACE_SELECTED_POSITION, selected);
        dataRecordBuilder.setFieldValue(IF_OPER_STATUS_POSITION, ifOperStatus);
        dataRecordBuilder.setFieldValue(IF_ADMIN_STATUS_POSITION, ifAdminStatus);
        dataRecordBuilder.setFieldValue(IF_HC_IN_OCTETS_POSITION, ifInOctets);
        dataRecordBuilder.setFieldValue(IF_HC_OUT_OCTETS_POSITION, ifOutOctets);
        dataRecordBuilder.setFieldValue(IF_IN_DISCARDS_POSITION, ifInDiscards);
        dataRecordBuilder.setFieldValue(IF_OUT_DISCARDS_POSITION, ifOutDiscards);
        dataRecordBuilder.setFieldValue(IF_HC_IN_UCAST_PKTS_POSITION, ifInUcastPkts);
        dataRecordBuilder.setFieldValue(IF_HC_OUT_UCAST_PKTS_POSITION, ifOutUcastPkts);
        dataRecordBuilder.setFieldValue(IF_HC_IN_MULTICAST_PKTS_POSITION, ifInMulticastPkts);
        dataRecordBuilder.setFieldValue(IF_HC_OUT_MULTICAST_PKTS_POSITION, ifOutMulticastPkts);
        dataRecordBuilder.setFieldValue(IF_IN_ERRORS_POSITION, ifInErrorPkts);
        dataRecordBuilder.setFieldValue(IF_OUT_ERRORS_POSITION, ifOutErrorPkts);
        dataRecordBuilder.setFieldValue(IF_IN_OCTETS_POLL_TIME_POSITION, ifInOctetsPollTime);
        dataRecordBuilder.setFieldValue(IF_OUT_OCTETS_POLL_TIME_POSITION, ifOutOctetsPollTime);
        dataRecordBuilder.setFieldValue(IF_IN_DISCARDS_POLL_TIME_POSITION, ifInDiscardsPollTime);
        dataRecordBuilder.setFieldValue(IF_OUT_DISCARDS_POLL_TIME_POSITION, ifOutDiscardsPollTime);
        dataRecordBuilder.setFieldValue(IF_IN_UCAST_PKTS_POLL_TIME_POSITION, ifInUcastPktsPollTime);
        dataRecordBuilder.setFieldValue(IF_OUT_UCAST_PKTS_POLL_TIME_POSITION, ifOutUcastPktsPollTime);
        dataRecordBuilder.setFieldValue(IF_IN_MULTICAST_PKTS_POLL_TIME_POSITION, ifInMulticastPktsPollTime);
        dataRecordBuilder.setFieldValue(IF_OUT_MULTICAST_PKTS_POLL_TIME_POSITION, ifOutMulticastPktsPollTime);
        dataRecordBuilder.setFieldValue(IF_IN_ERRORS_POLL_TIME_POSITION, ifInErrorPktsPollTime);
        dataRecordBuilder.setFieldValue(IF_OUT_ERRORS_POLL_TIME_POSITION, ifOutErrorPktsPollTime);
    }

    /**
     * Writes only the five fields that change between records; the other fields are written only
     * by createInterface64StatRecord, on the first interface handled.
     */
    private static void updateInterface64StatRecord(final DataRecordBuilder dataRecordBuilder,
                                                    final UnsignedInteger ifIndex,
                                                    final UnsignedLong ifInOctets,
                                                    final UnsignedLong ifOutOctets,
                                                    final DateTime ifInOctetsPollTime,
                                                    final DateTime ifOutOctetsPollTime) throws InvalidDataException {
        dataRecordBuilder.setFieldValue(INTERFACE_INDEX_POSITION, ifIndex);
        dataRecordBuilder.setFieldValue(IF_HC_IN_OCTETS_POSITION, ifInOctets);
        dataRecordBuilder.setFieldValue(IF_HC_OUT_OCTETS_POSITION, ifOutOctets);
        dataRecordBuilder.setFieldValue(IF_IN_OCTETS_POLL_TIME_POSITION, ifInOctetsPollTime);
        dataRecordBuilder.setFieldValue(IF_OUT_OCTETS_POLL_TIME_POSITION, ifOutOctetsPollTime);
    }

    /**
     * Return the field index corresponding to the given info-element within
     * the interface stat template.
     */
    private static int getFieldIndex(final InfoElementId infoElementId) {
        // Called from the static initialisers, so it sees a non-null template only because that
        // template is declared above them.
        return InterfaceDataRecordGenerator.getFieldIndex(INTERFACE_STAT_TEMPLATE, infoElementId);
    }

    /**
     * Return the field index corresponding to the given info-element within
     * the given template.
     */
    private static int getFieldIndex(final Template template, final InfoElementId infoElementId) {
        // Linear scan that returns the index the matching field carries, not its position in the
        // iteration; if an element appeared twice, the first match would win.
        for (final BareTemplate.Field field : template.getFields()) {
            if (field.getInfoElementId().equals(infoElementId)) {
                return field.getIndex();
            }
        }

        // At this point, nothing has been found
        throw new NoSuchElementException("template does not contain info element: " + infoElementId);
    }

    /**
     * Called once per export by the base generator; it appends to the caller's list and returns
     * nothing, so a failed interface just leaves fewer structs in the list.
     */
    @Override
    protected void getNextFlowStructs(final List<FlowStruct> flowStructs) {
        // Compute the interface counters
        final long timeMillis = getNextPacketTimeMillis();
        // The same packet time is used as both octet poll times of every record in this call.
        final DateTime time = new DateTime(timeMillis, DateTime.TimeUnit.MILLIS);
        // The compound assignment advances the instance counter and yields the new value. The
        // first call with a 60,000 ms period gives 10,000 + 37,500 = 47,500 in and 57,500 out.
        // This runs once per call, so every interface in the call carries the same counters and
        // time.
        final long ifInOctetsLong	= lastInOctects += deltaOctets;
        final long ifOutOctetsLong	= lastOutOctects += deltaOctets;
        final DateTime ifInOctetsPollTime = time;
        final DateTime ifOutOctetsPollTime = time;

        // Create or update the data record depending on whether this is
        // the first export.
        final UnsignedLong ifInOctets = new UnsignedLong(ifInOctetsLong);
        // Created once outside the loop and shared by all records of the call.
        final UnsignedLong ifOutOctets = new UnsignedLong(ifOutOctetsLong);
        for (final Integer interfaceIndex : interfaceIndices) {
            // Unboxes the list element to build the unsigned index written into each record.
            final UnsignedInteger ifIndex = new UnsignedInteger(interfaceIndex);
            try {
                // The null check chooses per interface, not per call: in the very first call only
                // the first index takes this branch, and the remaining indices update the builder
                // it created.
                if (dataRecordBuilder == null) {
                    dataRecordBuilder = new DataRecordBuilder(INTERFACE_STAT_TEMPLATE,
                            SnmpInfoElements.getInfoElementMap(), false);
                    // If this throws, the builder is already assigned, so the next interface goes
                    // to the update path even though some fields were not written.
                    createInterface64StatRecord(dataRecordBuilder,
                            ifIndex,
                            type,
                            selected,
                            ifOperStatus,
                            ifAdminStatus,
                            ifInOctets,
                            ifOutOctets,
                            ifInDiscards,
                            ifOutDiscards,
                            ifInUcastPkts,
                            ifOutUcastPkts,
                            ifInMulticastPkts,
                            ifOutMulticastPkts,
                            ifInErrorPkts,
                            ifOutErrorPkts,
                            ifInOctetsPollTime,
                            ifOutOctetsPollTime,
                            ifInDiscardsPollTime,
                            ifOutDiscardsPollTime,
                            ifInUcastPktsPollTime,
                            ifOutUcastPktsPollTime,
                            ifInMulticastPktsPollTime,
                            ifOutMulticastPktsPollTime,
                            ifInErrorPktsPollTime,
                            ifOutErrorPktsPollTime);
                } else {
                    // Reuses the builder from the first interface, changing only the index, octet
                    // counters and their poll times before the struct is built.
                    updateInterface64StatRecord(dataRecordBuilder,
                            ifIndex,
                            ifInOctets,
                            ifOutOctets,
                            ifInOctetsPollTime,
                            ifOutOctetsPollTime);
                }

                //Build the flow structure.
                flowStructs.add(dataRecordBuilder.buildStruct(false));
            } catch (final InvalidDataException e) {
                // The failed interface contributes no struct and the loop moves on to the next
                // index; the counters have already advanced for this call regardless.
                LOGGER.error("", e);
            }
        }
    }
}
