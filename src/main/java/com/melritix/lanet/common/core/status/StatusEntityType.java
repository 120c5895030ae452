package com.melritix.lanet.common.core.status;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.core.status.entities.DeviceStatusEntityId;
import com.melritix.lanet.common.core.status.entities.InterfaceStatusEntityId;
import com.melritix.lanet.common.core.status.entities.SiteStatusEntityId;
import com.melritix.lanet.common.core.status.entities.StatusEntityId;

import java.io.ObjectStreamException;
import java.io.Serializable;

import net.jcip.annotations.Immutable;

/**
 * The kinds of network entity whose status can be queried. Each type carries the class of the id
 * that identifies one entity of that kind, so a query for a type yields results keyed by that id.
 *
 * @param <T> the id class of the entities of this type
 */
@Immutable
public final class StatusEntityType<T extends StatusEntityId<?>> implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final StatusEntityType<SiteStatusEntityId> SITE = new StatusEntityType<>("SITE", SiteStatusEntityId.class);
    public static final StatusEntityType<DeviceStatusEntityId> DEVICE = new StatusEntityType<>("DEVICE", DeviceStatusEntityId.class);
    public static final StatusEntityType<InterfaceStatusEntityId> INTERFACE = new StatusEntityType<>("INTERFACE", InterfaceStatusEntityId.class);

    private final String name;
    private final Class<T> clazz;

    private StatusEntityType(String name, Class<T> clazz) {
        ValidationUtils.checkNull(name);
        ValidationUtils.checkNull(clazz);
        this.name = name;
        this.clazz = clazz;
    }

    public String getName() {
        return name;
    }

    /**
     * @return the class of the ids of this entity type
     */
    public Class<T> getClazz() {
        return clazz;
    }

    /**
     * Types travel between nodes; a received copy is replaced by the matching constant so that
     * comparisons against SITE, DEVICE and INTERFACE keep working.
     */
    private Object readResolve() throws ObjectStreamException {
        if (SITE.name.equals(name)) {
            return SITE;
        } else if (DEVICE.name.equals(name)) {
            return DEVICE;
        } else if (INTERFACE.name.equals(name)) {
            return INTERFACE;
        }
        return this;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof StatusEntityType)) {
            return false;
        }
        StatusEntityType<?> that = (StatusEntityType<?>) o;
        return name.equals(that.name) && clazz.equals(that.clazz);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
