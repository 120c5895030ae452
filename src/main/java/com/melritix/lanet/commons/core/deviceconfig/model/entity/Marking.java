/*
 * Abstract base for one packet-marking setting, fixed to a single Type when it is built. The
 * constructor rejects a null type, and each is...Marking method tests that type against one
 * constant. Every subclass must define its own toString, equals and hashCode.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.Labeled;

import java.io.Serializable;

public abstract class Marking implements Serializable {

	private final Type type;

	protected Marking(Type type) {
		if (type == null) {
			throw new IllegalArgumentException("type is null");
		}
		this.type = type;
	}

	public Type getType() {
		return type;
	}

	public boolean isIpPrecedenceMarking() {
		return type.equals(Type.IP_PRECEDENCE);
	}

	public boolean isDscpMarking() {
		return type.equals(Type.DSCP);
	}

	public boolean isAtmClpMarking() {
		return type.equals(Type.ATMCLP);
	}

	public boolean isFrDeMarking() {
		return type.equals(Type.FRDE);
	}

	@Override
	public abstract String toString();

	@Override
	public abstract boolean equals(Object o);

	@Override
	public abstract int hashCode();

	/**
	 * Each constant carries a human-readable label, which getDisplayName returns for the Labeled
	 * interface.
	 */
	public enum Type implements Labeled {
		IP_PRECEDENCE("IP Precedence"),
		DSCP("DSCP"),
		FRDE("Frame Relay Discard Eligible"),
		ATMCLP("ATM Cell Loss Priority"),
		COS("CoS"),
		DISCARD_CLASS("Discard Class"),
		QOS_GROUP("QoS Group");

		private String displayName;

		private Type(String displayName) {
			this.displayName = displayName;
		}

		public String getDisplayName() {
			return displayName;
		}

	}
}
