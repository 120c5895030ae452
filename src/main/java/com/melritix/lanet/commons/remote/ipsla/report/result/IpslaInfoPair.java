package com.melritix.lanet.commons.remote.ipsla.report.result;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;

import java.io.Serializable;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * An IP SLA test of a device as the reports list it: its id and type, and its tag, which may be
 * null. Pairs are de-duplicated by equality, which covers all three.
 */
@Immutable
public final class IpslaInfoPair implements Serializable {

    private final String id;
    private final IpSla.Type type;
    private final String tag;

    public IpslaInfoPair(String id, IpSla.Type type) {
        this(id, type, null);
    }

    public IpslaInfoPair(String id, IpSla.Type type, String tag) {
        ValidationUtils.checkNull(id);
        ValidationUtils.checkNull(type);

        this.id = id;
        this.type = type;
        this.tag = tag;
    }

    public String getId() {
        return id;
    }

    public IpSla.Type getType() {
        return type;
    }

    public String getTag() {
        return tag;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IpslaInfoPair)) {
            return false;
        }
        IpslaInfoPair that = (IpslaInfoPair) o;
        return id.equals(that.id) && type == that.type && Objects.equals(tag, that.tag);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, type, tag);
    }

    @Override
    public String toString() {
        return "IpslaInfoPair[id=" + id + ", type=" + type + ", tag=" + tag + "]";
    }
}
