/*
 * Match statement on a protocol name, which must be non-null, together with the match flag from
 * MatchStatement.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import java.util.Objects;

public final class ProtocolMatch extends MatchStatement {

    private final String protocolName;

    public ProtocolMatch(boolean match, String protocolName) {
        super(Type.PROTOCOL, match);
        if (protocolName == null) {
            throw new IllegalArgumentException("protocolName is null");
        }
        this.protocolName = protocolName;
    }

    public String getProtocolName() {
        return protocolName;
    }

    @Override
    public String toString() {
        return "ProtocolMatch[Type=" + getType() + ",match=" + isMatch() + ",protocol Name=" + protocolName + "]";
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        } else if (!(object instanceof Nbar2ProtocolMatch) && !(object instanceof ProtocolMatch)) {
            return false;
        } else {
            if (object instanceof Nbar2ProtocolMatch) {
                Nbar2ProtocolMatch npm = (Nbar2ProtocolMatch) object;
                return Objects.equals(protocolName, npm.getProtocolName()) && (match == npm.match);
            } else {
                ProtocolMatch pm = (ProtocolMatch) object;
                return Objects.equals(protocolName, pm.getProtocolName()) && (match == pm.match);

            }
        }
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal objects of this class hash alike.
        return Objects.hashCode(protocolName) ^ Objects.hashCode(match);
    }
}
