/*
 * Represents a match on one or more IP precedence values, plus a list type that controls how the
 * values are rendered as text. The constructors reject a missing or empty value list, and the
 * single-value form defaults to SPACE_SEPARATED. setListType picks the list type from a Cisco OS
 * type, and getIpPrecedenceValuesAsString joins the numeric values in the style that type selects.
 * Changes build new instances through the list constructor, so its checks run again.
 */
package com.melritix.lanet.commons.core.deviceconfig.model.entity;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.domain.qos.IpPrecedence;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Immutable entity that represents a match specification with IPv4/IPv6 precedence values.
 */
@Immutable
public final class IpPrecedenceMatch extends IpMatchStatement {

    private final ImmutableList<IpPrecedence> ipPrecedenceValues;

    /**
     * Rendering style for the values. The list constructor stores it without a null check, and any
     * value other than COMMA_SEPARATED renders with spaces.
     */
    private final ListType type;

    public IpPrecedenceMatch(boolean match, boolean ipv4Only, IpPrecedence ipPrecedence) {
        super(Type.IP_PRECEDENCE, match, ipv4Only);
        if (ipPrecedence == null) {
            throw new IllegalArgumentException("ipPrecedence is null");
        }
        // Wraps the single value in a one-element array for CollectionUtils, so the list is never
        // empty.
        this.ipPrecedenceValues = CollectionUtils.toImmutableList(new IpPrecedence[]{ipPrecedence});
        this.type = ListType.SPACE_SEPARATED;
    }

    public IpPrecedenceMatch(boolean match, boolean ipv4Only, List<IpPrecedence> ipPrecedenceValues, ListType type) {
        super(Type.IP_PRECEDENCE, match, ipv4Only);
        if (ipPrecedenceValues == null) {
            throw new IllegalArgumentException("ipPrecedenceValues is null");
        }
        if (ipPrecedenceValues.isEmpty()) {
            throw new IllegalArgumentException("ipPrecedenceValues is empty");
        }
        this.ipPrecedenceValues = CollectionUtils.toImmutableList(ipPrecedenceValues);
        this.type = type;
    }

    public IpPrecedenceMatch addIpPrecedenceValue(IpPrecedence ipPrecedence) {
        if (ipPrecedence == null) {
            throw new IllegalArgumentException("ipPrecedence is null");
        }
        List<IpPrecedence> ipPrecedenceValues = CollectionUtils.immutableAdd(this.ipPrecedenceValues, ipPrecedence);
        // Carries over the match and ipv4Only flags and the list type; only the value list grows.
        return new IpPrecedenceMatch(isMatch(), isIpv4Only(), ipPrecedenceValues, type);
    }

    public List<IpPrecedence> getIpPrecedenceValues() {
        return ipPrecedenceValues;
    }

    public IpPrecedenceMatch setIpPrecedenceValues(List<IpPrecedence> ipPrecedenceValues) {
        if (Objects.equals(this.ipPrecedenceValues, ipPrecedenceValues)) {
            return this;
        }
        // Returns this only for an equal list; a null or empty replacement reaches the constructor
        // and throws IllegalArgumentException.
        return new IpPrecedenceMatch(isMatch(), isIpv4Only(), ipPrecedenceValues, type);
    }

    public ListType getListType() {
        return type;
    }

    public IpPrecedenceMatch setListType(CiscoOsType osType) {
        ValidationUtils.checkNull(osType);
        // IOS yields SPACE_SEPARATED and NX_OS yields COMMA_SEPARATED; any other OS type throws. A
        // new instance is built even when the list type would stay the same.
        switch (osType) {
            case IOS:
                return new IpPrecedenceMatch(isMatch(), isIpv4Only(), ipPrecedenceValues, ListType.SPACE_SEPARATED);
            case NX_OS:
                return new IpPrecedenceMatch(isMatch(), isIpv4Only(), ipPrecedenceValues, ListType.COMMA_SEPARATED);
            default:
                throw new IllegalArgumentException("Unsupported OS type: " + osType);
        }
    }

    public String getIpPrecedenceValuesAsString() {
        List<Integer> values = new ArrayList<>();
        for (IpPrecedence ip : ipPrecedenceValues) {
            values.add(ip.getValue());
        }
        // Maps each precedence to its int through getValue. It then calls the one-argument form of
        // EntityUtils.listToString for COMMA_SEPARATED, and passes an explicit single-space
        // separator for any other type, including null.
        if (type == ListType.COMMA_SEPARATED) {
            return EntityUtils.listToString(values);
        }
        else {
            return EntityUtils.listToString(values, " ");
        }
    }

    @Override
    public String toString() {
        return "IpPrecedenceMatch[Type=" + getType() + ",match=" + isMatch() + ",ipv4Only=" + isIpv4Only()  + ",ipPrecedenceValues=" + ipPrecedenceValues
            + ",type=" + type + "]";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof IpPrecedenceMatch)) {
            return false;
        }
        IpPrecedenceMatch i = (IpPrecedenceMatch) o;
        return getType() == i.getType() && isMatch() == i.isMatch() && isIpv4Only() == i.isIpv4Only() && Objects.equals(ipPrecedenceValues, i.ipPrecedenceValues) && type == i.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getType(), isMatch(), isIpv4Only(), ipPrecedenceValues, type);
    }
}
