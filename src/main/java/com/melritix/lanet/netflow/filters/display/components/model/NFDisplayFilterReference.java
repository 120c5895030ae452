/*
 * A display-filter entry that refers to another filter by UUID and carries a color mapping id. It
 * is never editable, and two references are equal when both the UUID and the color id match.
 */
package com.melritix.lanet.netflow.filters.display.components.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.netflow.filters.display.components.model.NFDisplayFilterEntry;

import java.io.Serializable;
import java.util.UUID;

public class NFDisplayFilterReference extends NFDisplayFilterEntry implements Serializable {

    private UUID uuid;

    /**
     * The UUID is required. The color id is stored through the inherited setter.
     */
    private NFDisplayFilterReference(UUID uuid, byte colorMappingId) {
        super();
        ValidationUtils.checkNull(uuid);
        this.uuid = uuid;
        this.setColorMappingId(colorMappingId);
    }

    public static NFDisplayFilterReference newInstance(UUID uuid, byte colorMappingId) {
        return new NFDisplayFilterReference(uuid, colorMappingId);
    }

    public UUID getUuid() {
        return uuid;
    }

    public void setUuid(UUID uuid) {
        ValidationUtils.checkNull(uuid);
        this.uuid = uuid;
    }

    @Override
    public boolean isEditable() {
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        // Uses instanceof, so a subclass instance can compare equal to a plain reference.
        if (obj instanceof NFDisplayFilterReference) {
            NFDisplayFilterReference other = (NFDisplayFilterReference) obj;
            return this.uuid.equals(other.getUuid()) && this.getColorMappingId() == other.getColorMappingId();
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        hash = 61 * hash + (this.uuid != null ? this.uuid.hashCode() : 0);
        // The byte is widened to int before it is added, so a negative color id lowers the hash.
        hash = 61 * hash + this.getColorMappingId();
        return hash;
    }

}
