/*
 * Describes a network conversation as an alert source field labelled "Conversation". The display
 * value is built from the five-tuple by the static createDisplayValue helpers. They must be static
 * because they run inside the super() call, before the instance exists. A JsonRawValue snapshot
 * copies the event time, converted by ResponseUtils, and the tuple's addresses, ports and protocol
 * for JSON output.
 */
package com.melritix.lanet.server.core.alerts2.formatters.sourcefields;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGeneratedFiveTuple;
import com.melritix.lanet.server.rest.responses.ResponseUtils;

import java.time.Instant;

public class FiveTupleSourceField
        extends AbstractAlertDisplaySourceField
{
    private final JsonRawValue rawValue;

    public FiveTupleSourceField(Instant time, EventGeneratedFiveTuple eventGeneratedFiveTuple)
    {
        // createDisplayValue is evaluated before the checks below, so its own null check on the
        // tuple is the first one reached.
        super(AlertDisplaySourceFieldType.FIVE_TUPLE, createDisplayValue(eventGeneratedFiveTuple));

        ValidationUtils.checkNull(time);
        ValidationUtils.checkNull(eventGeneratedFiveTuple);

        rawValue = new JsonRawValue(time, eventGeneratedFiveTuple);
    }

    @Override
    public Object getRawValue()
    {
        return rawValue;
    }

    public class JsonRawValue
    {
        @JsonProperty
        private final String time;
        @JsonProperty
        private final Ipv4Address srcIp;
        /**
         * Ports are boxed Integers and may be null; formatIpPort shows how the display text
         * handles that case.
         */
        @JsonProperty
        private final Integer srcPort;
        @JsonProperty
        private final Ipv4Address dstIp;
        @JsonProperty
        private final Integer dstPort;
        @JsonProperty
        private final StandardIpProtocol protocol;

        JsonRawValue(Instant time, EventGeneratedFiveTuple eventGeneratedFiveTuple)
        {
            ValidationUtils.checkNull(time);
            ValidationUtils.checkNull(eventGeneratedFiveTuple);

            this.time = ResponseUtils.convertToStandardTime(time);
            srcIp = eventGeneratedFiveTuple.getSourceAddress();
            srcPort = eventGeneratedFiveTuple.getSourcePort();
            dstIp = eventGeneratedFiveTuple.getDestinationAddress();
            dstPort = eventGeneratedFiveTuple.getDestinationPort();
            protocol = eventGeneratedFiveTuple.getProtocol();
        }

        public String getTime()
        {
            return time;
        }

        public Ipv4Address getSrcIp()
        {
            return srcIp;
        }

        public Integer getSrcPort()
        {
            return srcPort;
        }

        public Ipv4Address getDstIp()
        {
            return dstIp;
        }

        public Integer getDstPort()
        {
            return dstPort;
        }

        public StandardIpProtocol getProtocol()
        {
            return protocol;
        }
    }

    /**
     * Unpacks the tuple into its five parts and delegates to the overload below.
     */
    private static String createDisplayValue(EventGeneratedFiveTuple fiveTuple)
    {
        ValidationUtils.checkNull(fiveTuple);

        return createDisplayValue(
                fiveTuple.getSourceAddress(),
                fiveTuple.getSourcePort(),
                fiveTuple.getDestinationAddress(),
                fiveTuple.getDestinationPort(),
                fiveTuple.getProtocol()
        );
    }

    private static String createDisplayValue(Ipv4Address sourceAddress,
            Integer sourcePort,
            Ipv4Address destinationAddress,
            Integer destinationPort,
            StandardIpProtocol protocol)
    {
        ValidationUtils.checkNull(sourceAddress);
        ValidationUtils.checkNull(destinationAddress);
        ValidationUtils.checkNull(protocol);

        return protocol.getDisplayName() +
                " " +
                formatIpPort(sourceAddress, sourcePort) +
                " to " +
                formatIpPort(destinationAddress, destinationPort);
    }

    /**
     * Appends ":port" only when a port is present; a null port yields the bare formatted address.
     */
    private static String formatIpPort(Ipv4Address address, Integer port)
    {
        ValidationUtils.checkNull(address);

        return port == null ? address.format() : address.format() + ":" + port;
    }
}
