/*
 * Wraps one NbarProtocol as an immutable change operation that, when applied, asks the model to
 * replace its matching protocol and returns the model that call yields. Two ops are equal exactly
 * when their protocols are equal.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NbarProtocol;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ReplaceNbarProtocolOp implements ChangeOp {

    private final NbarProtocol protocol;

    /**
     * Null is refused here, so performChange never passes null to the model.
     */
    public ReplaceNbarProtocolOp(NbarProtocol protocol) {
        if (protocol == null)
            throw new IllegalArgumentException("protocol is null");

        this.protocol = protocol;
    }

    public NbarProtocol getProtocol() {
        return protocol;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        // Returns the model produced by ConfigModel.replaceNbarProtocol as is; this class keeps no
        // state beyond the protocol.
        return model.replaceNbarProtocol(protocol);
    }

    @Override
    public String toString() {
        return "ReplaceNbarProtocolOp[protocol=" + protocol + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReplaceNbarProtocolOp)) {
            return false;
        }

        ReplaceNbarProtocolOp op = (ReplaceNbarProtocolOp)o;
        // Only the protocol is compared, which keeps equals consistent with hashCode below.
        return Objects.equals(protocol, op.protocol);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(protocol);
    }

}
