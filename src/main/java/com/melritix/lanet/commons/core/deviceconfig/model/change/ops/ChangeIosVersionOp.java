/*
 * Wraps one IosVersion value and, when performChange is called, passes it to
 * ConfigModel.setIosVersion and returns the model that call produces. The value is not checked, so
 * null is stored and forwarded. equals and hashCode go through Objects, so a null version still
 * compares without throwing and hashes to 0.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.domain.device.IosVersion;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class ChangeIosVersionOp implements ChangeOp {

    private final IosVersion iosVersion;

    public ChangeIosVersionOp(IosVersion iosVersion) {
        this.iosVersion = iosVersion;
    }

    public IosVersion getIosVersion() {
        return iosVersion;
    }

    @Override
    public ConfigModel performChange(ConfigModel configModel) {
        // The op keeps no reference to any model; its result depends only on the stored version
        // and what the setter does with it.
        return configModel.setIosVersion(iosVersion);
    }

    @Override
    public String toString() {
        return "ChangeIosVersionOp[iosVersion=" + iosVersion + ']';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ChangeIosVersionOp)) {
            return false;
        }
        ChangeIosVersionOp other = (ChangeIosVersionOp) o;
        return Objects.equals(iosVersion, other.iosVersion);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(iosVersion);
    }
}
