/*
 * Identifies an alert trigger context by a device identifier plus an interface direction, and
 * converts it to and from a key of the form identifier/DIRECTION. The constructor rejects nulls
 * and builds that key once, and equals and hashCode rely only on the key. makeContextFromString
 * parses the same form back into an instance.
 */
package com.melritix.lanet.commons.core.alerts.trigger;

import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Trigger context for interface direction, always has a device identifier
 * and the direction.
 */
public class InterfaceDirectionTriggerContext implements TriggerContext {
	private final String identifier;
	private final InterfaceDirection intDirection;
	private final String context;
	
	public InterfaceDirectionTriggerContext(String identifier, InterfaceDirection intDirection) {
		if (identifier == null) {
			throw new IllegalArgumentException("identifier is null");
		}
		if (intDirection == null) {
			throw new IllegalArgumentException("intDirection is null");
		}
		this.identifier = identifier;
		this.intDirection = intDirection;
		// The key is built once from final fields, so it stays in step with equals and hashCode
		// for the object's whole life.
		this.context = this.identifier + "/" + this.intDirection.name();
	}

	public String getIdentifier() {
		return identifier;
	}

	public InterfaceDirection getIntDirection() {
		return intDirection;
	}

	@Override
	public String getContext() {
		return context;
	}

	@Override
	public String getDisplayString(){
		// Lowercases the direction's display name, not its enum name, to read as a phrase in alert
		// text.
		return intDirection.getDisplayName().toLowerCase() + " direction of " + identifier;
	}
	
	@Override
	public String toString() {
		return "InterfaceDirectionTriggerContext[identifier=" + identifier +
				",intDirection=" + intDirection +
				",context=" + context +
				"]";
	}
	
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof InterfaceDirectionTriggerContext)) {
			return false;
		}
		// Comparing only the key still covers both fields, because the key joins the identifier
		// with the direction's name.
		return this.context.equals(((InterfaceDirectionTriggerContext)obj).context);
	}
	
	@Override
	public int hashCode() {
		return context.hashCode();
	}
	
	public static InterfaceDirectionTriggerContext makeContextFromString(String string) {
		// The greedy first group backtracks to the last slash, so "a/b/c" gives identifier "a/b"
		// and direction name "c". Any whitespace makes the match fail.
		final Pattern regex = Pattern.compile("^(\\S+)/(\\S+?)$");
		final Matcher matcher = regex.matcher(string);
		if (!matcher.matches()) {
			throw new IllegalArgumentException("string does not match pattern: " + string);
		}
		final InterfaceDirection direction = InterfaceDirection.getEnumForName(matcher.group(2));
		
		return new InterfaceDirectionTriggerContext(matcher.group(1),direction);
	}
}
