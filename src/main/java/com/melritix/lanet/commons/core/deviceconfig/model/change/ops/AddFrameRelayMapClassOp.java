/*
 * Wraps one Frame Relay map class as a change that adds it to a ConfigModel through
 * ConfigModel.addFrameRelayMapClass. Unlike the add-or-edit ops, it does not first check whether
 * the model already holds the map class. Null input is refused at construction, and equality and
 * hashing follow the map class alone.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.change.ops;

import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FrameRelayMapClass;

import java.util.Objects;

import net.jcip.annotations.Immutable;

@Immutable
public final class AddFrameRelayMapClassOp implements ChangeOp {

    private final FrameRelayMapClass mapClass;

    /**
     * Refusing null here means every instance holds a map class for performChange to add.
     */
    public AddFrameRelayMapClassOp(FrameRelayMapClass mapClass) {
        if (mapClass == null) {
            throw new IllegalArgumentException("mapClass is null");
        }
        this.mapClass = mapClass;
    }

    public FrameRelayMapClass getMapClass() {
        return mapClass;
    }

    @Override
    public ConfigModel performChange(ConfigModel model) {
        return model.addFrameRelayMapClass(mapClass);
    }

    @Override
    public String toString() {
        return "AddFrameRelayMapClassOp[mapClass=" + mapClass + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof AddFrameRelayMapClassOp)) {
            return false;
        }

        AddFrameRelayMapClassOp op = (AddFrameRelayMapClassOp) o;

        return Objects.equals(mapClass, op.mapClass);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mapClass);
    }
}
