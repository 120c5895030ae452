/*
 * Holds, as one immutable, serializable value, outbound and inbound bandwidth, outbound and
 * inbound discard figures and an operational flag. All fields are boxed and the constructor checks
 * none, so any of them may be null.
 */
package com.melritix.lanet.commons.remote.dto;

import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * The annotation only documents intent. The guarantee comes from the final class and final fields.
 */
@Immutable
public final class BandwidthAndDropsDto implements Serializable {

    private final Float bandwidthOut;
    private final Float bandwidthIn;
    private final Float outDiscards;
    private final Float inDiscards;
    private final Boolean operational;

    public BandwidthAndDropsDto(final Float bandwidthOut, final Float bandwidthIn, final Float outDiscards,
            final Float inDiscards, final Boolean operational) {
        this.bandwidthOut = bandwidthOut;
        this.bandwidthIn = bandwidthIn;
        this.outDiscards = outDiscards;
        this.inDiscards = inDiscards;
        this.operational = operational;
    }

    public Float getBandwidthOut() {
        return bandwidthOut;
    }

    public Float getBandwidthIn() {
        return bandwidthIn;
    }

    public Float getOutDiscards() {
        return outDiscards;
    }

    public Float getInDiscards() {
        return inDiscards;
    }

    /**
     * A boxed Boolean that may be null, so unboxing it directly in a condition throws
     * NullPointerException.
     */
    public Boolean isOperational() {
        return operational;
    }

    @Override
    public String toString() {
        // The text prefix reads BandwidthDropsDto, not the class name, which matters when
        // searching logs.
        return "BandwidthDropsDto [bandwidthOut=" + bandwidthOut + ", bandwidthIn=" + bandwidthIn + ", outDiscards="
                + outDiscards + ", inDiscards=" + inDiscards + ", operational=" + operational + "]";
    }

}
