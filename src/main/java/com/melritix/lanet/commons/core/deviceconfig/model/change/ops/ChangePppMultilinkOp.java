/*
 * Records a PPP multilink setting for a named interface and applies it with
 * ConfigModel.setPppMultilink, returning the model from that call. Construction requires a name
 * but allows a null PppMultilink, which is forwarded unchanged. equals, hashCode and toString all
 * read the same two fields, so ops with an equal name and setting are treated as duplicates, for
 * example in a hash-based set.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PppMultilink;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ChangePppMultilinkOp implements ChangeOp {

    private final String interfaceName;
    private final PppMultilink pppMultilink;

    public ChangePppMultilinkOp(String interfaceName, PppMultilink pppMultilink) {
        // Rejecting a null name here means performChange always passes a non-null name to
        // setPppMultilink.
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        this.interfaceName = interfaceName;
        this.pppMultilink = pppMultilink;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public PppMultilink getPppMultilink() {
        return pppMultilink;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        // The op holds no state beyond its two fields, so applying it twice to equal models passes
        // identical arguments to the setter each time.
        return configModel.setPppMultilink(interfaceName, pppMultilink);
    }

    @Override
    public String toString() {
        return "ChangePppMultilinkOp[interfaceName=" + interfaceName + ",pppMultilink=" + pppMultilink + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChangePppMultilinkOp)) {
            return false;
        }
        ChangePppMultilinkOp other = (ChangePppMultilinkOp) o;
        return Objects.equals(interfaceName, other.interfaceName)
                && Objects.equals(pppMultilink, other.pppMultilink);
    }

    @Override
    public int hashCode() {
        // If both fields hash to the same number, for example 42, the XOR is 0. With a null
        // setting, the hash is just the name's hash.
        return Objects.hashCode(interfaceName) ^ Objects.hashCode(pppMultilink);
    }
}
