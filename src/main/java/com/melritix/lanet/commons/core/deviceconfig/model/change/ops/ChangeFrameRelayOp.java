/*
 * Records a frame-relay setting for one named interface and applies it to a config model when
 * asked. The constructor rejects a null interface name but accepts a null FrameRelay.
 * performChange passes both straight to ConfigModel.setFrameRelay and returns whatever model that
 * call gives back. equals and hashCode compare both fields, so two ops naming the same interface
 * with equal settings count as the same change.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelay;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ChangeFrameRelayOp implements ChangeOp {

    private final String interfaceName;
    private final FrameRelay frameRelay;

    public ChangeFrameRelayOp(String interfaceName, FrameRelay frameRelay) {
        // Only the name is checked; a null FrameRelay is stored and later forwarded to
        // setFrameRelay.
        if (interfaceName == null) {
            throw new IllegalArgumentException("interfaceName is null");
        }
        this.interfaceName = interfaceName;
        this.frameRelay = frameRelay;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public FrameRelay getFrameRelay() {
        return frameRelay;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        return configModel.setFrameRelay(interfaceName, frameRelay);
    }

    @Override
    public String toString() {
        return "ChangeFrameRelayOp[interfaceName=" + interfaceName + ",frameRelay=" + frameRelay + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChangeFrameRelayOp)) {
            return false;
        }
        ChangeFrameRelayOp other = (ChangeFrameRelayOp) o;
        return Objects.equals(interfaceName, other.interfaceName)
                && Objects.equals(frameRelay, other.frameRelay);
    }

    @Override
    public int hashCode() {
        // XOR keeps the hash consistent with equals. Objects.hashCode gives 0 for null, so an op
        // with a null frameRelay hashes the same as its interface name alone.
        return Objects.hashCode(interfaceName) ^ Objects.hashCode(frameRelay);
    }
}
