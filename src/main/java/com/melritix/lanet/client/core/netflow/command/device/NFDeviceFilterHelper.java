package com.melritix.lanet.client.core.netflow.command.device;

import com.melritix.commons.ex.ParseException;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.commons.core.country.CountryLookup;
import com.melritix.lanet.commons.core.country.LiveActionCountry;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.core.ip.port.PortAssignmentsManager;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateAlternateIdException;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.DuplicateNameException;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;
import com.melritix.lanet.netflow.filters.display.components.model.FilterEntryAction;
import com.melritix.lanet.netflow.filters.display.components.model.FilterOn;
import com.melritix.lanet.netflow.filters.display.components.model.NFDisplayFilterSettingsEntry;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDeviceFilterHelper {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Returns whatever the repository set builds, which may be null; both calling commands skip a
     * null result. The declared duplicate-name and duplicate-alternate-ID exceptions are passed on
     * to the caller unchanged.
     */
    public static NFDisplayFilterSettingsEntry createNFFilterEntry(NetFlowEntry entry, Set<FilterOn> requestFilterOnSet, boolean useStrictMatching, FilterEntryAction filterEntryAction, NFDisplayFilterRepositorySet repositorySet, PortAssignmentsManager portAssignmentsManager) throws DuplicateNameException, DuplicateAlternateIdException {

        NFDisplayFilterSettingsEntry newEntry = null;
        // The protocol is read here and read again below only when the protocol element is
        // present; otherwise it is replaced by index 0.
        IpProtocol ipProtocol = IpProtocol.valueOf(NFEntryUtil.getProtocolIndex(entry));
        // The addresses and countries read here are overwritten by the IP presence check further
        // down, on both of its branches.
        IpAddress sourceIpAddress = NFEntryUtil.getSourceIp(entry);
        IpAddress destinationIpAddress = NFEntryUtil.getDestinationIp(entry);
        LiveActionCountry sourceCountry = NFEntryUtil.getSourceCountry(entry);
        LiveActionCountry destinationCountry = NFEntryUtil.getDestinationCountry(entry);
        // Stays 0 unless a TOS or DSCP element is present and holds a non-negative value.
        int dscpValue = 0;

        // ProtocolIndex refers to an ip protocol not an application protocol.
        // Copy of the requested filter on set; criteria the flow entry lacks are removed from it so that
        // it reflects the final filter on content.
        Set<FilterOn> filterOnSet = new HashSet<>(requestFilterOnSet);

        InfoElementId srcTosIEId = SnmpInfoElements.getInfoElementId(entry.getDataRecord().getTemplate().getFlowVersion(), SnmpInfoElements.SRC_TOS.getId());
        InfoElementId dstTosIEId = SnmpInfoElements.getInfoElementId(entry.getDataRecord().getTemplate().getFlowVersion(), SnmpInfoElements.DST_TOS.getId());
        InfoElementId dscpIEId = SnmpInfoElements.getInfoElementId(entry.getDataRecord().getTemplate().getFlowVersion(), SnmpInfoElements.DSCP_IPV6_TRAFFIC_CLASS.getId());
        // Any one of the source TOS, destination TOS or DSCP/IPv6 traffic class elements is enough
        // for a DSCP value to be read.
        if (entry.getDataRecord().hasInfoElementId(srcTosIEId) || entry.getDataRecord().hasInfoElementId(dstTosIEId) || entry.getDataRecord().hasInfoElementId(dscpIEId)) {
            final Dscp dscp = NFEntryUtil.getDscp(entry);
            dscpValue = dscp.getValue();
            // A negative value counts as absent. For example, a DSCP of -1 becomes 0 and DSCP is
            // removed from the set, the same outcome as having no DSCP element at all.
            if (dscpValue < 0) {
                dscpValue = 0;
                filterOnSet.remove(FilterOn.DSCP);
            }
        } else {
            filterOnSet.remove(FilterOn.DSCP);
            LOGGER.debug("entry does not have a dscp, removing from filter set");
        }

        // If the flow entry has no protocol information it makes no sense to apply it to a new filter.
        InfoElementId protocolIEId = SnmpInfoElements.getInfoElementId(entry.getDataRecord().getTemplate().getFlowVersion(), SnmpInfoElements.PROTOCOL.getId());
        // Without the protocol element, protocol/application filtering is dropped and protocol
        // index 0 is passed as a placeholder value.
        if (!entry.getDataRecord().hasInfoElementId(protocolIEId)) {
            filterOnSet.remove(FilterOn.PROTOCOL_APPLICATION);
            ipProtocol = IpProtocol.valueOf(0);
            LOGGER.debug("entry does not have a protocol, removing from filter set");
        }
        else{
            ipProtocol = IpProtocol.valueOf(NFEntryUtil.getProtocolIndex(entry));
        }

        // If the flow entry has no Ip addresses information it makes no sense to apply it to a new filter.
        InfoElementId ipv4SrcIEId = SnmpInfoElements.getInfoElementId(entry.getDataRecord().getTemplate().getFlowVersion(), SnmpInfoElements.IPV4_SRC_ADDR.getId());
        InfoElementId ipv4DstIEId = SnmpInfoElements.getInfoElementId(entry.getDataRecord().getTemplate().getFlowVersion(), SnmpInfoElements.IPV4_DST_ADDR.getId());
        InfoElementId ipv6SrcIEId = SnmpInfoElements.getInfoElementId(entry.getDataRecord().getTemplate().getFlowVersion(), SnmpInfoElements.IPV6_SRC_ADDR.getId());
        InfoElementId ipv6DstIEId = SnmpInfoElements.getInfoElementId(entry.getDataRecord().getTemplate().getFlowVersion(), SnmpInfoElements.IPV6_DST_ADDR.getId());
        // IP filtering is kept only when both IPv4 addresses, or both IPv6 addresses, are present.
        // A record with an IPv4 source but no IPv4 destination, for example, loses IP from the
        // set.
        if (!((entry.getDataRecord().hasInfoElementId(ipv4SrcIEId) && entry.getDataRecord().hasInfoElementId(ipv4DstIEId)) || (entry.getDataRecord().hasInfoElementId(ipv6SrcIEId) && entry.getDataRecord().hasInfoElementId(ipv6DstIEId)))) {
            filterOnSet.remove(FilterOn.IP);
            // IpAddress.parse declares the checked ParseException, so the constant parse sits in a
            // try. If it threw, the error would be logged and the values read at the top would
            // stay in place, while IP would still be removed.
            try {
                sourceIpAddress = IpAddress.parse("0.0.0.0");
                destinationIpAddress = IpAddress.parse("0.0.0.0");
                sourceCountry = CountryLookup.UNKNOWN_COUNTRY;
                destinationCountry = CountryLookup.UNKNOWN_COUNTRY;
                LOGGER.debug("entry does not have ip addresses, removing from filter set");
            } catch (ParseException ex) {
                LOGGER.error("", ex);
            }
        }
        else{
            sourceIpAddress = NFEntryUtil.getSourceIp(entry);
            destinationIpAddress = NFEntryUtil.getDestinationIp(entry);
            sourceCountry = NFEntryUtil.getSourceCountry(entry);
            destinationCountry = NFEntryUtil.getDestinationCountry(entry);
        }

        // Ports are read without any presence check and passed on as they are.
        int sourcePort = NFEntryUtil.getSourcePort(entry);
        int destinationPort = NFEntryUtil.getDestinationPort(entry);
        // Strict matching and the action pass straight through. The trimmed set is passed together
        // with all values, including those replaced by neutral defaults.
        newEntry = repositorySet.createDisplayFilterEntryFromFlow(useStrictMatching, filterEntryAction, filterOnSet,
                ipProtocol, sourcePort, destinationPort, sourceIpAddress,
                destinationIpAddress, dscpValue, portAssignmentsManager, sourceCountry, destinationCountry);

        return newEntry;
    }
}
