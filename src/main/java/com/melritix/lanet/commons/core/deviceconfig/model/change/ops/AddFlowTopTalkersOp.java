/*
 * Applies an IP flow top talkers setting to a ConfigModel by passing the held value to
 * ConfigModel.setIpFlowTopTalkers. Because this is a set rather than an add, the op follows the
 * same path whether or not the model already had a value. The constructor refuses null, and
 * equality and hashing follow the held value.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpFlowTopTalkers;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Set the IP Flow Top Talkers.
 */
@Immutable
public final class AddFlowTopTalkersOp implements ChangeOp {

    private final IpFlowTopTalkers ipFlowTopTalkers;

    /**
     * The null check runs before assignment, so getIpFlowTopTalkers never returns null.
     */
    public AddFlowTopTalkersOp(IpFlowTopTalkers ipFlowTopTalkers) {
        if (ipFlowTopTalkers == null) {
            throw new IllegalArgumentException("ipFlowTopTalkers is null");
        }

        this.ipFlowTopTalkers = ipFlowTopTalkers;
    }

    public IpFlowTopTalkers getIpFlowTopTalkers() {
        return ipFlowTopTalkers;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        // No earlier value in the model is consulted; the result of the set call is returned as
        // the new model.
        return model.setIpFlowTopTalkers(ipFlowTopTalkers);
    }

    @Override
    public String toString() {
        return "AddFlowTopTalkersOp[ipFlowTopTalkers=" + ipFlowTopTalkers + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof AddFlowTopTalkersOp)) {
            return false;
        }

        AddFlowTopTalkersOp op = (AddFlowTopTalkersOp) o;

        return Objects.equals(ipFlowTopTalkers, op.ipFlowTopTalkers);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(ipFlowTopTalkers);
    }
}
