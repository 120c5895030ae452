/*
 * Removes an NBAR protocol from a ConfigModel, identified by the name given at construction. The
 * name is checked for null once and kept in a final field. performChange passes it on, and it
 * alone defines equality and hashing, so operations built from equal names are interchangeable.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class RemoveNbarProtocolOp implements ChangeOp {
    private final String protocolName;

    public RemoveNbarProtocolOp(String protocolName) {
        if (protocolName == null) {
            throw new IllegalArgumentException("protocolName is null");
        }
        this.protocolName = protocolName;
    }

    public String getProtocolName() {
        return protocolName;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        // Removal is keyed only by the protocol name, and the model that removeNbarProtocol
        // returns is the result.
        return model.removeNbarProtocol(protocolName);
    }

    @Override
    public String toString() {
        return "RemoveNbarProtocolOp[protocolName=" + protocolName + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof RemoveNbarProtocolOp)) {
            return false;
        }

        RemoveNbarProtocolOp op = (RemoveNbarProtocolOp) o;
        return Objects.equals(protocolName, op.protocolName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(protocolName);
    }
}
