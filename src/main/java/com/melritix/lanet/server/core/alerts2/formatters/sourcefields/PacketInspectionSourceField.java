/*
 * Builds a packet inspection link as an alert source field with label "Packet Inspection" and
 * fixed display value "Peek". Its JsonRawValue holds a fixed target name and path, plus the host,
 * a time window, an optional filter and a showDialog flag. One constructor pair derives the filter
 * from an event five-tuple through buildFilter; the other pair takes a ready-made filter string.
 * In each pair, the end-only variant delegates with a start that is DEFAULT_DURATION before the
 * end.
 */
package com.melritix.lanet.server.core.alerts2.formatters.sourcefields;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tech.omni.OmniHelperUtils;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.server.core.alerts2.identifiers.EventGeneratedFiveTuple;
import com.melritix.lanet.server.rest.responses.ResponseUtils;

import java.time.Instant;
import java.time.temporal.ChronoUnit;

public class PacketInspectionSourceField
        extends AbstractAlertDisplaySourceField
{
    private final JsonRawValue rawValue;

    /**
     * Default window length in milliseconds: 300000 ms is five minutes, so an end of 10:05:00
     * yields a start of 10:00:00.
     */
    private static final long DEFAULT_DURATION = 300000L;

    public PacketInspectionSourceField(String host,
            Instant end,
            EventGeneratedFiveTuple eventGeneratedFiveTuple,
            boolean biDir)
    {
        this(host, end.minusMillis(DEFAULT_DURATION), end, eventGeneratedFiveTuple, biDir);
    }

    public PacketInspectionSourceField(String host,
            Instant start,
            Instant end,
            EventGeneratedFiveTuple eventGeneratedFiveTuple,
            boolean biDir)
    {
        super(AlertDisplaySourceFieldType.OMNI_PEEK, "Peek");

        ValidationUtils.checkEmptyString(host);
        ValidationUtils.checkNull(start);
        ValidationUtils.checkNull(end);
        ValidationUtils.checkNull(eventGeneratedFiveTuple);

        // The tuple's parts are read out so buildFilter can combine them with biDir into a filter
        // string.
        Ipv4Address sourceAddress = eventGeneratedFiveTuple.getSourceAddress();
        Ipv4Address destinationAddress = eventGeneratedFiveTuple.getDestinationAddress();
        Integer sourcePort = eventGeneratedFiveTuple.getSourcePort();
        Integer destinationPort = eventGeneratedFiveTuple.getDestinationPort();
        StandardIpProtocol protocol = eventGeneratedFiveTuple.getProtocol();

        rawValue = new JsonRawValue(
                "OmniPeek Web",
                host,
                "/omnipeek/forensics",
                start.truncatedTo(ChronoUnit.SECONDS).plusSeconds(1),
                end.truncatedTo(ChronoUnit.SECONDS).plusSeconds(1),
                OmniHelperUtils.buildFilter(sourceAddress, destinationAddress, sourcePort, destinationPort, protocol, biDir),
                true
        );
    }

    /**
     * Filter-string variant. The filter is not validated here and may be null or empty; in that
     * case the JSON leaves it out.
     */
    public PacketInspectionSourceField(String host, Instant end, String filter)
    {
        this(host, end.minusMillis(DEFAULT_DURATION), end, filter);
    }

    public PacketInspectionSourceField(String host, Instant start, Instant end, String filter)
    {
        super(AlertDisplaySourceFieldType.OMNI_PEEK, "Peek");

        ValidationUtils.checkEmptyString(host);
        ValidationUtils.checkNull(start);
        ValidationUtils.checkNull(end);

        rawValue = new JsonRawValue("OmniPeek Web",
                host,
                "/omnipeek/forensics",
                start.truncatedTo(ChronoUnit.SECONDS).plusSeconds(1),
                end.truncatedTo(ChronoUnit.SECONDS).plusSeconds(1),
                filter,
                true
        );
    }

    @Override
    public Object getRawValue()
    {
        return rawValue;
    }

    public class JsonRawValue
    {
        // Fields

        @JsonProperty
        private final String name;

        @JsonProperty
        private final String host;

        @JsonProperty
        private final String path;

        @JsonProperty
        private final String startTime;

        @JsonProperty
        private final String endTime;

        /**
         * NON_EMPTY leaves the filter out of the serialized JSON when it is null or an empty
         * string.
         */
        @JsonInclude(JsonInclude.Include.NON_EMPTY)
        private final String filter;

        /**
         * Both constructors above always pass true.
         */
        @JsonProperty
        private final boolean showDialog;

        // Constructor

        JsonRawValue(String name, String host, String path, Instant start, Instant end, String filter, boolean showDialog)
        {
            ValidationUtils.checkAllNull(name, start, end, host);

            this.name = name;
            this.host = host;
            this.path = path;
            // Start and end are stored as ResponseUtils standard-time strings; the Instants
            // themselves are not kept.
            this.startTime = ResponseUtils.convertToStandardTime(start);
            this.endTime = ResponseUtils.convertToStandardTime(end);
            this.filter = filter;
            this.showDialog = showDialog;
        }

        // Getters

        public String getName()
        {
            return name;
        }

        public String getHost()
        {
            return host;
        }

        public String getPath()
        {
            return path;
        }

        public String getStartTime()
        {
            return startTime;
        }

        public String getEndTime()
        {
            return endTime;
        }

        public String getFilter()
        {
            return filter;
        }

        public boolean isShowDialog()
        {
            return showDialog;
        }
    }
}
