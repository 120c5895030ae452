/*
 * Builds two-field aggregation keys: the IP protocol and one "main application" port chosen from a
 * flow's source and destination ports. isSupported admits a record when its protocol is present
 * and at least one of its ports is valid for that protocol. The extractor reads protocol and ports
 * through three helpers, each returning null when a field is missing or unreadable. It then picks
 * the port, consulting the PortAssignmentsManager from setServices only when both ports are
 * present. Missing values are written as all-ones placeholder bytes, and the builder each
 * extractor owns is cleared when building fails.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.type.session;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableMap;
import com.melritix.commons.lang.UnsignedByte;
import com.melritix.commons.lang.UnsignedShort;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.ip.port.ProtocolApplication;
import com.melritix.lanet.commons.core.netflow.util.NFResources;
import com.melritix.lanet.commons.core.nfstore.flex.FFDataHelper;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElementsV9;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexPortProtocolKeyMaker implements FlexKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();
    /**
     * Field order matters: the extractor adds values by position, protocol first and then the
     * combined port.
     */
    private static final Template KEY_TEMPLATE = new Template.Builder(FlowVersion.IPFIX, 1)
            .addFieldWithMaxLength(SnmpInfoElements.PROTOCOL)
            .addFieldWithMaxLength(SnmpInfoElements.LIVEACTION_L4_PORT_COMBINED)
            .build();
    private static final ImmutableMap<InfoElementId, InfoElement<?>> KEY_TEMPLATE_MAP = CollectionUtils.toImmutableMap(SnmpInfoElements.getInfoElementMap(KEY_TEMPLATE));
    /**
     * Written in place of the protocol when the record has none.
     */
    private static final byte[] EMPTY_protocolByteArray = new byte[]{(byte) 0xFF};
    /**
     * Two bytes written in place of the port when no main port could be chosen, which the
     * extractor marks internally as -1.
     */
    private static final byte[] EMPTY_portByteArray = FFDataHelper.shortToByteArray((short) 0xFFFF);

    // services
    private transient PortAssignmentsManager portAssignmentsManager;

    /**
     * New maker without services; port application lookups stay off until setServices is called on
     * it.
     */
    @Override
    public FlexPortProtocolKeyMaker makeNew() {
        return new FlexPortProtocolKeyMaker();
    }

    /**
     * Rejects a null manager; without this call, a record with both ports is decided with empty
     * application names.
     */
    public void setServices(PortAssignmentsManager portAssignmentsManager) {
        ValidationUtils.checkNull(portAssignmentsManager);
        this.portAssignmentsManager = portAssignmentsManager;
    }

    @Override
    public Template getKeyTemplate() {
        return KEY_TEMPLATE;
    }

    /**
     * Reads IPFIX elements for IPFIX records and NetFlow v9 elements for any other version; any
     * read failure is logged and counts as unsupported. For example, protocol 6 with source port
     * 52344 and destination port 443 passes if ProtocolApplication accepts either port for
     * protocol 6.
     */
    @Override
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        FlowVersion flowVersion = flexDataRecord.getTemplate().getFlowVersion();
        try {
            InfoElement<UnsignedByte> protocolIE = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.PROTOCOL : SnmpInfoElementsV9.PROTOCOL;
            UnsignedByte protocolUnsignedByte = flexDataRecord.readFieldValueOrNull(protocolIE);
            if (protocolUnsignedByte == null) {
                return false;
            }
            byte protocol = protocolUnsignedByte.byteValue();
            boolean isValidPort = false;

            InfoElement<UnsignedShort> dstPortIE = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.L4_DST_PORT : SnmpInfoElementsV9.L4_DST_PORT;
            UnsignedShort dstPortUnsignedShort = flexDataRecord.readFieldValueOrNull(dstPortIE);
            if (dstPortUnsignedShort != null) {
                int dstPort = dstPortUnsignedShort.intValue();
                // The flag is OR-accumulated, so one valid port is enough and a missing port adds
                // nothing.
                isValidPort |= ProtocolApplication.isValidPort(protocol, dstPort);
            }

            InfoElement<UnsignedShort> srcPortIE = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.L4_SRC_PORT : SnmpInfoElementsV9.L4_SRC_PORT;
            UnsignedShort srcPortUnsignedShort = flexDataRecord.readFieldValueOrNull(srcPortIE);
            if (srcPortUnsignedShort != null) {
                int srcPort = srcPortUnsignedShort.intValue();
                isValidPort |= ProtocolApplication.isValidPort(protocol, srcPort);
            }
            return isValidPort;
        } catch (Exception e) {
            LOGGER.error("unable to read data", e);
            return false;
        }
    }

    /**
     * Returns no ids; support is decided in isSupported.
     */
    @Override
    public Set<InfoElementId> getRequiredIds() {
        return CollectionUtils.emptyImmutableSet();
    }

    /**
     * Returns the protocol number, or null when it is absent or unreadable (a read error is
     * logged). readSrcPort and readDstPort follow the same pattern for the 16-bit ports.
     */
    private static Integer readProtocol(FlexDataRecord dataRecord, FlowVersion flowVersion) {
        InfoElement<UnsignedByte> protocolIE = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.PROTOCOL : SnmpInfoElementsV9.PROTOCOL;
        try {
            UnsignedByte protocolUnsignedByte = dataRecord.readFieldValueOrNull(protocolIE);
            if (protocolUnsignedByte == null) return null;
            return protocolUnsignedByte.intValue();
        } catch (InvalidDataException e) {
            LOGGER.error("unable to read value", e);
            return null;
        }
    }

    private static Integer readSrcPort(FlexDataRecord dataRecord, FlowVersion flowVersion) {
        InfoElement<UnsignedShort> srcPortIE = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.L4_SRC_PORT : SnmpInfoElementsV9.L4_SRC_PORT;
        try {
            UnsignedShort port = dataRecord.readFieldValueOrNull(srcPortIE);
            if (port == null) return null;
            return port.intValue();
        } catch (InvalidDataException e) {
            LOGGER.error("unable to read value", e);
            return null;
        }
    }

    private static Integer readDstPort(FlexDataRecord dataRecord, FlowVersion flowVersion) {
        InfoElement<UnsignedShort> dstPortIE = flowVersion == FlowVersion.IPFIX ? SnmpInfoElements.L4_DST_PORT : SnmpInfoElementsV9.L4_DST_PORT;
        try {
            UnsignedShort port = dataRecord.readFieldValueOrNull(dstPortIE);
            if (port == null) return null;
            return port.intValue();
        } catch (InvalidDataException e) {
            LOGGER.error("unable to read value", e);
            return null;
        }
    }

    @Override
    public KeyExtractor getKeyExtractor() {
        // A single builder is shared by every call of the returned lambda and cleared on failure.
        final DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(KEY_TEMPLATE, KEY_TEMPLATE_MAP, true);
        return dataRecord -> {
            FlowVersion flowVersion = dataRecord.getTemplate().getFlowVersion();
            Integer protocolIndex = null;
            Integer srcPortNumber = null;
            Integer dstPortNumber = null;
            int mainApplicationPort;


            protocolIndex = readProtocol(dataRecord, flowVersion);
            srcPortNumber = readSrcPort(dataRecord, flowVersion);
            dstPortNumber = readDstPort(dataRecord, flowVersion);

            // When exactly one port is present it is used directly, with no application lookup.
            if ((srcPortNumber != null) & dstPortNumber == null) {
                mainApplicationPort = srcPortNumber;
            } else if (srcPortNumber == null && dstPortNumber != null) {
                mainApplicationPort = dstPortNumber;
            } else if (srcPortNumber != null && dstPortNumber != null) {
                // With both ports present, their application names are compared; both names stay
                // empty when no manager is set.
                String srcApplication = "";
                String dstApplication = "";
                if (portAssignmentsManager != null) {
                    srcApplication = NFResources.getPortApplicationString(protocolIndex, srcPortNumber, portAssignmentsManager);
                    dstApplication = NFResources.getPortApplicationString(protocolIndex, dstPortNumber, portAssignmentsManager);
                }
                // NFResources decides which port carries the application; -1 means it picked
                // neither.
                mainApplicationPort = NFResources.getMainApplicationPort(srcPortNumber, srcApplication, dstPortNumber, dstApplication);

                // Both outcomes of the validity check fall back to the smaller port when the
                // choice is -1; for example, source 52344 and destination 443 give 443. A chosen
                // port other than -1 is kept whether or not it is valid.
                if (ProtocolApplication.isValidPort(protocolIndex, mainApplicationPort)) {
                    if (mainApplicationPort == -1) {
                        mainApplicationPort = Math.min(srcPortNumber, dstPortNumber);
                    }
                } else if (mainApplicationPort == -1) {
                    mainApplicationPort = Math.min(srcPortNumber, dstPortNumber);
                }
            } else {
                // With no ports at all, -1 is later written as the 0xFFFF placeholder.
                mainApplicationPort = -1;
            }

            try {
                // Values are added in template order: protocol, then port.
                if (protocolIndex == null) {
                    dataRecordBuilder.addFieldValue(EMPTY_protocolByteArray);
                } else {
                    // byteValue keeps the low 8 bits of the protocol number.
                    dataRecordBuilder.addFieldValue(new UnsignedByte(protocolIndex.byteValue()));
                }
                if (mainApplicationPort == -1) {
                    dataRecordBuilder.addFieldValue(EMPTY_portByteArray);
                } else {
                    // The cast keeps the low 16 bits, so ports above 32767 become negative shorts
                    // with the same bit pattern.
                    dataRecordBuilder.addFieldValue(new UnsignedShort((short) mainApplicationPort));
                }

                return dataRecordBuilder.build();
            } catch (InvalidDataException e) {
                // Logs the failure and clears the partial state so the next record starts empty;
                // this record yields no key.
                LOGGER.error("", e);
                dataRecordBuilder.clear();
                return null;
            }
        };
    }
}
