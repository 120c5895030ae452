/*
 * Immutable match condition of type NBAR2_PROTOCOL that names an attribute, a group and a
 * protocol. Each set method returns the same instance for an equal value and otherwise rebuilds
 * through the constructor, so validation runs again. equals also accepts a ProtocolMatch,
 * comparing only the protocol name and match flag, and hashCode is built from those two values
 * alone to stay consistent with that.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.util.ValidationUtils;

import java.util.Objects;

public final class Nbar2ProtocolMatch extends MatchStatement {

    private final String attributeName;
    private final String groupName;
    private final String protocolName;

    /**
     * @param isMatchStatement indicates if it is a match statement.
     * @param attributeName matching resource name.
     * @param groupName name of the corresponding group.
     * @param protocolName name of the protocol to be match.
     */
    public Nbar2ProtocolMatch(boolean isMatchStatement, String attributeName, String groupName, String protocolName) {
        super(Type.NBAR2_PROTOCOL, isMatchStatement);
        // The attribute and group names go through checkEmptyString, but the protocol name only
        // through checkNull. toString prints an empty protocol name as two double quotes so that
        // it stays visible.
        ValidationUtils.checkEmptyString(attributeName);
        ValidationUtils.checkEmptyString(groupName);
        ValidationUtils.checkNull(protocolName);

        this.attributeName = attributeName;
        this.groupName = groupName;
        this.protocolName = protocolName;
    }

    public String getAttributeName() {
        return attributeName;
    }

    public Nbar2ProtocolMatch setAttributeName(String attributeName) {
        // Returning this for an equal name avoids building a copy; any other value goes through
        // the constructor checks.
        if (this.attributeName.equals(attributeName)) {
            return this;
        }
        return new Nbar2ProtocolMatch(match, attributeName, groupName, protocolName);
    }

    public String getGroupName() {
        return groupName;
    }

    public Nbar2ProtocolMatch setGroupName(String groupName) {
        if (this.groupName.equals(groupName)) {
            return this;
        }
        return new Nbar2ProtocolMatch(match, attributeName, groupName, protocolName);
    }

    public String getProtocolName() {
        return protocolName;
    }

    public Nbar2ProtocolMatch setProtocolName(String protocolName) {
        if (this.protocolName.equals(protocolName)) {
            return this;
        }
        return new Nbar2ProtocolMatch(match, attributeName, groupName, protocolName);
    }

    @Override
    public String toString() {
        return "Nbar2ProtocolMatch[type=" + getType() + ",match=" + match + ",attributeName=" + attributeName +
                ",groupName=" + groupName + ",protocolName=" + (protocolName.isEmpty() ? "\"\"" : protocolName)  +"]";
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }

        // Objects of any class other than these two are rejected at once. Another
        // Nbar2ProtocolMatch is compared on all three names and the flag.
        if (!(object instanceof Nbar2ProtocolMatch) && !(object instanceof ProtocolMatch)) {
            return false;
        }

        if (object instanceof Nbar2ProtocolMatch) {
            Nbar2ProtocolMatch npm = (Nbar2ProtocolMatch) object;
            return Objects.equals(attributeName, npm.attributeName) &&
                    Objects.equals(groupName, npm.groupName) &&
                    Objects.equals(protocolName, npm.protocolName) &&
                    match == npm.match;
        }

        ProtocolMatch pm = (ProtocolMatch) object;
        return Objects.equals(protocolName, pm.getProtocolName()) &&
                match == pm.match;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode boxes the flag, so it contributes 1231 for true or 1237 for false. The
        // attribute and group names are left out, so the hash depends only on the values the
        // ProtocolMatch comparison uses.
        return Objects.hashCode(protocolName) ^
                Objects.hashCode(match);
    }
}
