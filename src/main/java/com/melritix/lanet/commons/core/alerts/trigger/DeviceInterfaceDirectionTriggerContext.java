/*
 * Identifies one direction of one interface on one device as a trigger context. The constructor
 * rejects null parts and builds context as host/identifier/direction name; equals, hashCode and
 * getContext all use that string, while getDisplayString gives a readable sentence.
 * makeContextFromString parses a string in the same slash-separated layout back into an instance.
 */
package com.melritix.lanet.commons.core.alerts.trigger;

import com.melritix.lanet.commons.domain.device.InterfaceDirection;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceInterfaceDirectionTriggerContext implements TriggerContext {

    private final String hostName;
    private final String identifier;
    private final InterfaceDirection intDirection;
    private final String context;

    public DeviceInterfaceDirectionTriggerContext(String hostName, String identifier, InterfaceDirection intDirection) {
        if (hostName == null) {
            throw new IllegalArgumentException("deviceSerial is null");
        } else if (identifier == null) {
            throw new IllegalArgumentException("identifier is null");
        } else if (intDirection == null) {
            throw new IllegalArgumentException("intDirection is null");
        }

        this.hostName = hostName;
        this.identifier = identifier;
        this.intDirection = intDirection;
        // Uses the enum's name() rather than the display label that getDisplayString uses.
        context = this.hostName + '/' + this.identifier + '/' + this.intDirection.name();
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

    public String getHostname() {
        return hostName;
    }

    @Override
    public String getDisplayString() {
        StringBuilder builder = new StringBuilder();
        // Example: host "r1" and identifier "Gi0/1" give the lowercased direction label followed
        // by " direction of Gi0/1 on device r1".
        builder.append(intDirection.getDisplayName().toLowerCase()).append(" direction of ").append(identifier).append(" on device ").append(hostName);
        return builder.toString();
    }

    @Override
    public String toString() {
        return "InterfaceDirectionTriggerContext[hostName=" + hostName + ",identifier=" + identifier + ",intDirection=" + intDirection + ",context=" + context + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DeviceInterfaceDirectionTriggerContext)) {
            return false;
        }
        return context.equals(((DeviceInterfaceDirectionTriggerContext)obj).context);
    }

    @Override
    public int hashCode() {
        return context.hashCode();
    }

    public static DeviceInterfaceDirectionTriggerContext makeContextFromString(String string) {
        // The lazy first group stops at the first slash and the greedy middle group runs to the
        // last slash, so "r1/Gi0/1/X" yields host "r1", identifier "Gi0/1" and direction text "X";
        // whitespace anywhere, or fewer than two slashes, fails the match.
        Matcher matcher = Pattern.compile("^(\\S+?)/(\\S+)/(\\S+?)$").matcher(string);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("string does not match pattern: " + string);
        }

        InterfaceDirection direction = InterfaceDirection.getEnumForName(matcher.group(3));

        return new DeviceInterfaceDirectionTriggerContext(matcher.group(1), matcher.group(2), direction);
    }

}
