/*
 * Carries one interface's input and output rates inside a poller bandwidth event, identified by
 * its interface index. Equality and hashing cover all three fields, so two records match only when
 * index and both rates agree.
 */
package com.melritix.lanet.server.poller.processor;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class PollerBandwidthRecord implements Serializable {

	/**
	 * ifIndex on the polled device; the device itself is given by the enclosing event's serial.
	 */
	private final int interfaceIndex;
	private float inputBandwidthBitRate;
	private float outputBandwidthBitRate;


	/**
	 * In the monitor, both rates come from the calculators' getLastValidRateOrZero and are stored
	 * as given, with no range check.
	 */
	public PollerBandwidthRecord(int interfaceIndex, float inputBandwidthBitRate, float outputBandwidthBitRate) {
		this.interfaceIndex = interfaceIndex;
		this.inputBandwidthBitRate = inputBandwidthBitRate;
		this.outputBandwidthBitRate = outputBandwidthBitRate;
	}


	public int getInterfaceIndex() {
		return interfaceIndex;
	}


	public float getInputBandwidthBitRate() {
		return inputBandwidthBitRate;
	}


	public float getOutputBandwidthBitRate() {
		return outputBandwidthBitRate;
	}


	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof PollerBandwidthRecord)) return false;
		PollerBandwidthRecord pbr = (PollerBandwidthRecord)o;
		return interfaceIndex == pbr.interfaceIndex &&
		  inputBandwidthBitRate == pbr.inputBandwidthBitRate &&
		  outputBandwidthBitRate == pbr.outputBandwidthBitRate;
	}


	@Override
	public int hashCode() {
		return Objects.hash(interfaceIndex, inputBandwidthBitRate, outputBandwidthBitRate);
	}


	@Override
	public String toString() {
		return "PollerBandwidthRecord[interfaceIndex=" + interfaceIndex + ",inputBandwidthBitRate=" + inputBandwidthBitRate + ",outputBandwidthBitRate=" + outputBandwidthBitRate + "]";
	}
}
