/*
 * Abstract base for the per-hop traffic metrics read from a MetricsCollected element, holding the
 * fields shared by every profile kind and a Type tag of RTP or TCP. Subclasses supply all values
 * through the single constructor, and no setters are defined here. equals and hashCode cover every
 * field except type. The bit-rate views are computed from ipByteRate through NFUtils on each call.
 */
package com.melritix.lanet.commons.core.mediatrace;

import com.melritix.lanet.commons.core.netflow.util.NFUtils;

import java.io.Serializable;

public abstract class MediatracePerTrafficProfile implements Serializable {
	public static enum Type {
		RTP, TCP
	};

	/**
	 * type is set once by the constructor and is left out of equals, hashCode and toString; the
	 * exact-class check in equals still separates profile kinds.
	 */
	private Type type;
	private long flowSamplingStartTime;
	private boolean lossMeasurementConfidence;
	private boolean mediaStopEventOccurred;
	private int ipPacketDropCount;
	/**
	 * ipByteCount and mediaByteCount are boxed Doubles, so they are null when the report lacks the
	 * value or it does not parse, unlike the int counters, which fall back to 0.
	 */
	private Double ipByteCount;
	private int ipPacketCount;
	private int ipByteRate;
	private int packetDropReason;
	private int ipDscp;
	private int ipTtl;
	private int ipProtocol;
	private Double mediaByteCount;
	/**
	 * traceRtt is null when the report has no integer under
	 * Traceroutedata/RoundTripTimeList/Value.
	 */
	private Integer traceRtt; //optional
	/**
	 * Holds the text of the hop's HopType element, or null when that element is absent.
	 */
	private String hopType;
	

	public MediatracePerTrafficProfile(Type type, long flowSamplingStartTime, boolean lossMeasurementConfidence, boolean mediaStopEventOccurred, int ipPacketDropCount, Double ipByteCount, int ipPacketCount,
			int ipByteRate, int packetDropReason, int ipDscp, int ipTtl, int ipProtocol, Double mediaByteCount, Integer traceRtt, String hopType) {
		this.type = type;
		this.flowSamplingStartTime = flowSamplingStartTime;
		this.lossMeasurementConfidence = lossMeasurementConfidence;
		this.mediaStopEventOccurred = mediaStopEventOccurred;
		this.ipPacketDropCount = ipPacketDropCount;
		this.ipByteCount = ipByteCount;
		this.ipPacketCount = ipPacketCount;
		this.ipByteRate = ipByteRate;
		this.packetDropReason = packetDropReason;
		this.ipDscp = ipDscp;
		this.ipTtl = ipTtl;
		this.ipProtocol = ipProtocol;
		this.mediaByteCount = mediaByteCount;
		this.traceRtt = traceRtt;
		this.hopType = hopType;
	}

	public Type getType() {
		return type;
	}

	public long getFlowSamplingStartTime() {
		return flowSamplingStartTime;
	}

	public boolean isLossMeasurementConfidence() {
		return lossMeasurementConfidence;
	}

	public boolean isMediaStopEventOccurred() {
		return mediaStopEventOccurred;
	}

	public int getIpPacketDropCount() {
		return ipPacketDropCount;
	}

	public Double getIpByteCount() {
		return ipByteCount;
	}

	public int getIpPacketCount() {
		return ipPacketCount;
	}

	public int getIpByteRate() {
		return ipByteRate;
	}

	/**
	 * Both rate views are derived from the stored ipByteRate each time they are called rather than
	 * kept as fields; the unit conversion itself is done by NFUtils.
	 */
	public double getIpBitRateAverage() {
		return NFUtils.convertBytesRateToBps(ipByteRate);
	}

	public double getIpKiloBitRateAverage() {
		return NFUtils.convertBytesRateToKbps(ipByteRate);
	}

	public int getPacketDropReason() {
		return packetDropReason;
	}

	public int getIpDscp() {
		return ipDscp;
	}

	public int getIpTtl() {
		return ipTtl;
	}

	public int getIpProtocol() {
		return ipProtocol;
	}

	public Double getMediaByteCount() {
		return mediaByteCount;
	}

	public Integer getTraceRtt() {
		return traceRtt;
	}

	public String getHopType() {
		return hopType;
	}

	@Override
	public String toString() {
		return "MediatracePerTrafficProfile [flowSamplingStartTime=" + flowSamplingStartTime + ", lossMeasurementConfidence=" + lossMeasurementConfidence + ", mediaStopEventOccurred="
				+ mediaStopEventOccurred + ", ipPacketDropCount=" + ipPacketDropCount + ", ipByteCount=" + ipByteCount + ", ipPacketCount=" + ipPacketCount + ", ipByteRate=" + ipByteRate
				+ ", packetDropReason=" + packetDropReason + ", ipDscp=" + ipDscp + ", ipTtl=" + ipTtl + ", ipProtocol=" + ipProtocol + ", mediaByteCount=" + mediaByteCount 
				+ ", traceRtt = "+ traceRtt + ", hopType = " + hopType +"]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The long is folded into an int by XOR-ing its high and low 32 bits, and booleans
		// contribute 1231 for true and 1237 for false, matching Long.hashCode and
		// Boolean.hashCode.
		result = prime * result + (int) (flowSamplingStartTime ^ (flowSamplingStartTime >>> 32));
		result = prime * result + ((ipByteCount == null) ? 0 : ipByteCount.hashCode());
		result = prime * result + ipByteRate;
		result = prime * result + ipDscp;
		result = prime * result + ipPacketCount;
		result = prime * result + ipPacketDropCount;
		result = prime * result + ipProtocol;
		result = prime * result + ipTtl;
		result = prime * result + (lossMeasurementConfidence ? 1231 : 1237);
		result = prime * result + ((mediaByteCount == null) ? 0 : mediaByteCount.hashCode());
		result = prime * result + (mediaStopEventOccurred ? 1231 : 1237);
		result = prime * result + packetDropReason;
		result = prime * result + ((traceRtt == null) ? 0 : traceRtt.hashCode());
		result = prime * result + ((hopType == null) ? 0 : hopType.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		// Compares the exact runtime class, so profiles of different subclasses are unequal even
		// when every shared field matches; fields declared only in a subclass are not compared
		// here.
		if (getClass() != obj.getClass()) return false;
		MediatracePerTrafficProfile other = (MediatracePerTrafficProfile) obj;
		if (flowSamplingStartTime != other.flowSamplingStartTime) return false;
		// Nullable Double and Integer fields count as equal when both are null. Double.equals
		// treats NaN as equal to NaN and treats 0.0 as different from -0.0.
		if (ipByteCount == null) {
			if (other.ipByteCount != null) return false;
		} else if (!ipByteCount.equals(other.ipByteCount)) return false;
		if (ipByteRate != other.ipByteRate) return false;
		if (ipDscp != other.ipDscp) return false;
		if (ipPacketCount != other.ipPacketCount) return false;
		if (ipPacketDropCount != other.ipPacketDropCount) return false;
		if (ipProtocol != other.ipProtocol) return false;
		if (ipTtl != other.ipTtl) return false;
		if (lossMeasurementConfidence != other.lossMeasurementConfidence) return false;
		if (mediaByteCount == null) {
			if (other.mediaByteCount != null) return false;
		} else if (!mediaByteCount.equals(other.mediaByteCount)) return false;
		if (mediaStopEventOccurred != other.mediaStopEventOccurred) return false;
		if (packetDropReason != other.packetDropReason) return false;
		if (traceRtt == null) {
			if (other.traceRtt != null) return false;
		} else if (!traceRtt.equals(other.traceRtt)) return false;
		if (hopType == null) {
			if (other.hopType != null) return false;
		} else if (!hopType.equals(other.hopType)) return false;
		return true;
	}

}
