/*
 * Holds the source and destination IPv4 addresses, ports and protocol read from one flow record.
 * extractFiveTuple reads each part from a DataRecord through the shared extractors. It returns
 * null when either address or the protocol is missing, while ports may be absent. The constructor
 * checks nothing, so instances built directly or decoded through the Bson creator can hold null in
 * any field. equals, hashCode and toString all tolerate those nulls.
 */
package com.melritix.lanet.server.core.alerts2.identifiers;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.extractor.DataRecordExtractors;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;

import java.io.Serializable;
import java.util.Objects;

import org.bson.codecs.pojo.annotations.BsonCreator;
import org.bson.codecs.pojo.annotations.BsonProperty;

public class EventGeneratedFiveTuple implements Serializable {

    private final Ipv4Address sourceAddress;
    private final Ipv4Address destinationAddress;
    /**
     * Ports are boxed, so a record without port values still yields a tuple, with null ports.
     */
    private final Integer sourcePort;
    private final Integer destinationPort;
    private final StandardIpProtocol protocol;

    @BsonCreator
    public EventGeneratedFiveTuple(
            @BsonProperty("sourceAddress") final Ipv4Address sourceAddress,
            @BsonProperty("destinationAddress") final Ipv4Address destinationAddress,
            @BsonProperty("sourcePort") final Integer sourcePort,
            @BsonProperty("destinationPort") final Integer destinationPort,
            @BsonProperty("protocol") final StandardIpProtocol protocol
    ) {
        this.sourceAddress = sourceAddress;
        this.destinationAddress = destinationAddress;
        this.sourcePort = sourcePort;
        this.destinationPort = destinationPort;
        this.protocol = protocol;
    }

    /**
     * Callers must handle a null return, which means the record lacked an address or the protocol.
     * Ports are passed through as extracted, null included.
     */
    public static EventGeneratedFiveTuple extractFiveTuple(final DataRecord dataRecord) {
        ValidationUtils.checkNull(dataRecord);
        final Ipv4Address sourceAddress = DataRecordExtractors.SOURCE_IPV4_ADDRESS.extract(dataRecord);
        final Integer sourcePort = DataRecordExtractors.SOURCE_PORT_SIGNED.extract(dataRecord);
        final Ipv4Address destinationAddress = DataRecordExtractors.DEST_IPV4_ADDRESS.extract(dataRecord);
        final Integer destinationPort = DataRecordExtractors.DEST_PORT_SIGNED.extract(dataRecord);
        final StandardIpProtocol protocol = DataRecordExtractors.STANDARD_PROTOCOL.extract(dataRecord);

        // Good data should have at least source and destination address and protocol

        if (sourceAddress == null || destinationAddress == null || protocol == null) {
            return null;
        }

        return new EventGeneratedFiveTuple(sourceAddress, destinationAddress, sourcePort, destinationPort, protocol);
    }

    public Ipv4Address getSourceAddress() {
        return sourceAddress;
    }

    public Ipv4Address getDestinationAddress() {
        return destinationAddress;
    }

    public Integer getSourcePort() {
        return sourcePort;
    }

    public Integer getDestinationPort() {
        return destinationPort;
    }

    public StandardIpProtocol getProtocol() {
        return protocol;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        final EventGeneratedFiveTuple that = (EventGeneratedFiveTuple) o;
        // Protocol is compared with == and the other fields with Objects.equals, so a field that
        // is null on both sides counts as equal.
        return Objects.equals(sourceAddress, that.sourceAddress) &&
                Objects.equals(destinationAddress, that.destinationAddress) &&
                Objects.equals(sourcePort, that.sourcePort) &&
                Objects.equals(destinationPort, that.destinationPort) &&
                this.protocol == that.protocol;
    }

    @Override
    public int hashCode() {
        return Objects.hash(sourceAddress, destinationAddress, sourcePort, destinationPort, protocol);
    }

    @Override
    public String toString() {
        return "EventGeneratedFiveTuple{" +
                "sourceAddress=" + sourceAddress +
                ", destinationAddress=" + destinationAddress +
                ", sourcePort=" + sourcePort +
                ", destinationPort=" + destinationPort +
                ", protocol=" + protocol +
                '}';
    }
}
