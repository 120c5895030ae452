/*
 * Records one hop's answer in a mediatrace: the collection status, ingress and egress interfaces,
 * TTL, host name, reachability address, hop position and a per-traffic profile that is either the
 * RTP or the TCP subclass. All fields are final and set once in the constructor, with no null
 * checks. equals and hashCode cover all eight fields with null-tolerant comparisons. They hand the
 * profile to its own equals and hashCode, so two responders match only when their profiles match
 * under the subclass rules.
 */
package com.melritix.lanet.commons.core.mediatrace;

import java.io.Serializable;

public class MediatraceResponder implements Serializable {

    /** Status of Media Path Analysis measurement collection. */
    private static final String SUCCESS_STATUS = "Success";

    private static final String FAIL_STATUS = "Fail";

    /**
     * Status of the metric collection. Success: metric collection successful.
     * Fail: No data/ bogus data.
     */
    private final String metricCollectionStatus;

    /** MIB object ifName identifies the ingress/egress interface on a hop. */
    private final String ingressInterface;

    /**
     * Same ifName-based naming as the ingress interface, for the outgoing side.
     */
    private final String egressInterface;

    /** The Time To Live value of the IP packet collected at the hop */
    private final int ipTtl;

    /** Hostname of the hop where the metrics were collected. */
    private final String hostName;

    /** Reachability IP address of the hop where the metrics were collected. */
    private final String reachabilityAddress;

    /** Unique Identifier based on the ttl value of the packet. First hop is represented by '1'. */
    private final int hopCount;

    /** Per traffic profile (RTP or TCP). */
    private final MediatracePerTrafficProfile mediatracePerTrafficProfile;

    /**
     * Any reference argument may be null; equals, hashCode and toString all tolerate null fields.
     */
    public MediatraceResponder(String metricCollectionStatus, String ingressInterface, String egressInterface, int ipTtl, String hostName, String reachabilityAddress,
            int hopCount, MediatracePerTrafficProfile mediatracePerTrafficProfile) {
        this.metricCollectionStatus = metricCollectionStatus;
        this.ingressInterface = ingressInterface;
        this.egressInterface = egressInterface;
        this.ipTtl = ipTtl;
        this.hostName = hostName;
        this.reachabilityAddress = reachabilityAddress;
        this.hopCount = hopCount;
        this.mediatracePerTrafficProfile = mediatracePerTrafficProfile;
    }

    public String getMetricCollectionStatus() {
        return metricCollectionStatus;
    }

    /**
     * Only an exact "Success" yields true. "Fail", null, "success" or any other text yield false,
     * because both inner branches return false.
     */
    public boolean isSuccessfulMetricCollection() {
        if (SUCCESS_STATUS.equals(metricCollectionStatus)) {
            return true;
        } else {
            if (FAIL_STATUS.equals(metricCollectionStatus)) {
                return false;
            } else {
                return false;
            }
        }
    }

    public String getIngressInterface() {
        return ingressInterface;
    }

    public String getEgressInterface() {
        return egressInterface;
    }

    public int getIpTtl() {
        return ipTtl;
    }

    public String getHostName() {
        return hostName;
    }

    public String getReachabilityAddress() {
        return reachabilityAddress;
    }

    public int getHopCount() {
        return hopCount;
    }

    /**
     * Returns whatever was passed in, which may be null. Callers can check the runtime type for
     * RTP or TCP data.
     */
    public MediatracePerTrafficProfile getMediatracePerTrafficProfile() {
        return mediatracePerTrafficProfile;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // A null field contributes 0, matching equals, which treats two nulls as equal.
        result = prime * result + ((egressInterface == null) ? 0 : egressInterface.hashCode());
        result = prime * result + hopCount;
        result = prime * result + ((hostName == null) ? 0 : hostName.hashCode());
        result = prime * result + ((ingressInterface == null) ? 0 : ingressInterface.hashCode());
        result = prime * result + ipTtl;
        // Uses the subclass hash, which includes both the shared and the protocol-specific profile
        // fields.
        result = prime * result + ((mediatracePerTrafficProfile == null) ? 0 : mediatracePerTrafficProfile.hashCode());
        result = prime * result + ((metricCollectionStatus == null) ? 0 : metricCollectionStatus.hashCode());
        result = prime * result + ((reachabilityAddress == null) ? 0 : reachabilityAddress.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Exact class match, so an instance of any subclass is never equal to a plain responder.
        if (getClass() != obj.getClass())
            return false;
        MediatraceResponder other = (MediatraceResponder) obj;
        if (egressInterface == null) {
            if (other.egressInterface != null)
                return false;
        } else if (!egressInterface.equals(other.egressInterface))
            return false;
        if (hopCount != other.hopCount)
            return false;
        if (hostName == null) {
            if (other.hostName != null)
                return false;
        } else if (!hostName.equals(other.hostName))
            return false;
        if (ingressInterface == null) {
            if (other.ingressInterface != null)
                return false;
        } else if (!ingressInterface.equals(other.ingressInterface))
            return false;
        if (ipTtl != other.ipTtl)
            return false;
        // Dispatches to the runtime profile type's equals, so an RTP and a TCP profile are
        // compared by the RTP or TCP override.
        if (mediatracePerTrafficProfile == null) {
            if (other.mediatracePerTrafficProfile != null)
                return false;
        } else if (!mediatracePerTrafficProfile.equals(other.mediatracePerTrafficProfile))
            return false;
        if (metricCollectionStatus == null) {
            if (other.metricCollectionStatus != null)
                return false;
        } else if (!metricCollectionStatus.equals(other.metricCollectionStatus))
            return false;
        if (reachabilityAddress == null) {
            if (other.reachabilityAddress != null)
                return false;
        } else if (!reachabilityAddress.equals(other.reachabilityAddress))
            return false;
        return true;
    }

    @Override
    public String toString() {
        // The label reads mediatracePerTrafficRtpProfile whatever the subtype. The profile's own
        // toString adds either an RTP Profile or a TCP Profile section.
        return "MediatraceResponder [metricCollectionStatus=" + metricCollectionStatus + ", ingressInterface=" + ingressInterface + ", egressInterface="
                + egressInterface + ", ipTtl=" + ipTtl + ", hostName=" + hostName + ", reachabilityAddress=" + reachabilityAddress + ", hopCount=" + hopCount
                + ", mediatracePerTrafficRtpProfile=" + mediatracePerTrafficProfile + "]";
    }
}
