/*
 * Carries a whole IpSla and, when applied, hands it to the ConfigModel's replaceIpSla, returning
 * that call's result. Equality and hashing depend only on the wrapped IpSla, so two ops built from
 * equal IpSla values are interchangeable as set members or map keys.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public class ReplaceIpSlaOp implements ChangeOp {
    private final IpSla ipSla;

    /**
     * A null IpSla throws IllegalArgumentException, so getIpSla and performChange never see null.
     */
    public ReplaceIpSlaOp(IpSla ipSla) {
        if (ipSla == null) {
            throw new IllegalArgumentException("ipSla is null");
        }
        this.ipSla = ipSla;
    }

    public IpSla getIpSla() {
        return ipSla;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.replaceIpSla(ipSla);
    }

    @Override
    public String toString() {
        return "ReplaceIpSlaOp[ipSla=" + ipSla + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ReplaceIpSlaOp)) return false;

        ReplaceIpSlaOp op = (ReplaceIpSlaOp) o;

        return Objects.equals(ipSla, op.ipSla);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ipSla);
    }
}
