/*
 * Identifies one element of a configuration model by a kind plus up to five key fields, and only
 * the static factories can create instances. Each factory checks its own required arguments and
 * fills the fields its kind uses, leaving the rest null; a getter then throws
 * IllegalStateException when asked for a field the kind does not set. Name-keyed kinds such as
 * ACL, interface, policy or class use name, and entry kinds add an index. Route-map parts put the
 * sequence in index and a position in subIndex, while QoS actions are keyed by a Mapping object.
 * Equality and hashing cover every field, so two references match only when the kind and all keys
 * agree.
 */
package com.melritix.lanet.commons.core.deviceconfig.model;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.FlowTopTalkersMatch;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;

import java.io.Serializable;
import java.util.Objects;

/**
 * Represents an immutable reference into a configuration model to a
 * configuration element, such as an interface, an ACL, etc.
 */
public final class EntityRef implements Serializable {
    /**
     * Lists the kinds of element a reference can point at; the kind decides which key fields a
     * factory fills.
     */
    public enum Type {
        CONFIG_MODEL,
        NBAR_PROTOCOL,
        IPSLA,
        IPSLA_GROUP_SCHEDULE,
        ACL,
        ACL_ENTRY,
        INTERFACE,
        POLICY,
        CLASS,
        MATCH_STATEMENT,
        MAPPING,
        MARKING,
        IP_FLOW_TOP_TALKERS,
        FLOW_TOP_TALKERS_MATCH{
            @Override
            public boolean isFeatureAction() {
                return true;
            }
        },
        SHAPING{
            @Override
            public boolean isFeatureAction() {
                return true;
            }
        },
        POLICING{
            @Override
            public boolean isFeatureAction() {
                return true;
            }
        },
        QUEUEING{
            @Override
            public boolean isFeatureAction() {
                return true;
            }
        },
        RANDOM_DETECT{
            @Override
            public boolean isFeatureAction() {
                return true;
            }
        },
        COMPRESSION_HEADER_IP{
            @Override
            public boolean isFeatureAction() {
                return true;
            }
        },
        DROP{
            @Override
            public boolean isFeatureAction() {
                return true;
            }
        },
        DBL{
            @Override
            public boolean isFeatureAction() {
                return true;
            }
        },
        ROUTE_MAP_ENTRY,
        ROUTE_MAP_MATCH,
        ROUTE_MAP_SET,
        TIME_RANGE_DEFINITION;

        /**
         * This default applies to every constant except the eight that override it to return true:
         * FLOW_TOP_TALKERS_MATCH, SHAPING, POLICING, QUEUEING, RANDOM_DETECT,
         * COMPRESSION_HEADER_IP, DROP and DBL.
         */
        public boolean isFeatureAction() {
            return false;
        }
    }

    /**
     * One shared instance serves every forConfigModel call, since a config-model reference carries
     * no keys and all such references would be equal anyway.
     */
    private static EntityRef CONFIG_MODEL = new EntityRef(Type.CONFIG_MODEL, null, null, null, null, null);


    public static EntityRef forConfigModel() {
        return CONFIG_MODEL;
    }

    /**
     * The null guard here is ValidationUtils.checkNull rather than an explicit
     * IllegalArgumentException, so the exception type thrown is decided by that utility.
     */
    public static EntityRef forTimeRangeDefinition(String timeRangeName) {
        ValidationUtils.checkNull(timeRangeName);
        return new EntityRef(Type.TIME_RANGE_DEFINITION, timeRangeName, null, null, null, null);
    }

    public static EntityRef forNbarProtocol(String protocolName) {
        if (protocolName == null)
            throw new IllegalArgumentException("protocolName is null");
        return new EntityRef(Type.NBAR_PROTOCOL, protocolName, null, null, null, null);
    }

    public static EntityRef forAcl(String aclId) {
        if (aclId == null)
            throw new IllegalArgumentException("aclId is null");
        return new EntityRef(Type.ACL, aclId, null, null, null, null);
    }

    /**
     * Unlike most factories, this one makes no null check, so a null id yields a reference whose
     * getName throws IllegalStateException; forIpSlaGroupSchedule behaves the same way.
     */
    public static EntityRef forIpSla(String id) {
        return new EntityRef(Type.IPSLA, id, null, null, null, null);
    }

    public static EntityRef forIpSlaGroupSchedule(String id) {
        return new EntityRef(Type.IPSLA_GROUP_SCHEDULE, id, null, null, null, null);
    }


    /**
     * The index must be zero or more. For example, forAclEntry("101", 3) stores name "101" and
     * index 3 and prints as EntityRef[type=ACL_ENTRY,name=101,index=3]; its getSubIndex throws
     * because subIndex stays null.
     */
    public static EntityRef forAclEntry(String aclId, int index) {
        if (aclId == null)
            throw new IllegalArgumentException("aclId is null");
        if (index < 0)
            throw new IllegalArgumentException("index is negative");
        return new EntityRef(Type.ACL_ENTRY, aclId, null, null, index, null);
    }

    public static EntityRef forInterface(String interfaceName) {
        if (interfaceName == null)
            throw new IllegalArgumentException("interfaceName is null");
        return new EntityRef(Type.INTERFACE, interfaceName, null, null, null, null);
    }

    public static EntityRef forPolicy(String policyName) {
        if (policyName == null)
            throw new IllegalArgumentException("policyName is null");
        return new EntityRef(Type.POLICY, policyName, null, null, null, null);
    }

    public static EntityRef forClass(String className) {
        if (className == null)
            throw new IllegalArgumentException("className is null");
        return new EntityRef(Type.CLASS, className, null, null, null, null);
    }

    public static EntityRef forMatchStatement(String className, int index) {
        if (className == null)
            throw new IllegalArgumentException("className is null");
        if (index < 0)
            throw new IllegalArgumentException("index is negative");
        return new EntityRef(Type.MATCH_STATEMENT, className, null, null, index, null);
    }

    /**
     * Takes no key yet builds a new instance on each call; equals still treats all of these
     * instances as the same reference.
     */
    public static EntityRef forIpFlowTopTalkers() {
        return new EntityRef(Type.IP_FLOW_TOP_TALKERS, null, null, null, null, null);
    }

    /**
     * The match type is stored only through its display name, which becomes the name key; a null
     * type fails on the getDisplayName call.
     */
    public static EntityRef forFlowTopTalkersMatch(FlowTopTalkersMatch.Type type) {
        return new EntityRef(Type.FLOW_TOP_TALKERS_MATCH, type.getDisplayName(), null, null, null, null);
    }

    public static EntityRef forMapping(Mapping mapping) {
        if (mapping == null)
            throw new IllegalArgumentException("mapping is null");
        return new EntityRef(Type.MAPPING, null, mapping, null, null, null);
    }

    /**
     * Keyed by both the mapping and the marking, so two markings under one mapping give distinct
     * references. The marking has no getter, but it still takes part in equals and hashCode.
     */
    public static EntityRef forMarking(Mapping mapping, Marking marking) {
        if (mapping == null)
            throw new IllegalArgumentException("mapping is null");
        if (marking == null)
            throw new IllegalArgumentException("marking is null");
        return new EntityRef(Type.MARKING, null, mapping, marking, null, null);
    }

    public static EntityRef forShaping(Mapping mapping) {
        if (mapping == null)
            throw new IllegalArgumentException("mapping is null");
        return new EntityRef(Type.SHAPING, null, mapping, null, null, null);
    }

    public static EntityRef forPolicing(Mapping mapping) {
        if (mapping == null)
            throw new IllegalArgumentException("mapping is null");
        return new EntityRef(Type.POLICING, null, mapping, null, null, null);
    }

    /**
     * The index is an Integer and may be null, in which case getIndex on the result throws
     * IllegalStateException; only the mapping is checked.
     */
    public static EntityRef forQueueing(Mapping mapping, Integer index) {
        if (mapping == null)
            throw new IllegalArgumentException("mapping is null");
        return new EntityRef(Type.QUEUEING, null, mapping, null, index, null);
    }

    public static EntityRef forRandomDetect(Mapping mapping) {
        if (mapping == null)
            throw new IllegalArgumentException("mapping is null");
        return new EntityRef(Type.RANDOM_DETECT, null, mapping, null, null, null);
    }

    public static EntityRef forCompressionHeaderIp(Mapping mapping) {
        if (mapping == null)
            throw new IllegalArgumentException("mapping is null");
        return new EntityRef(Type.COMPRESSION_HEADER_IP, null, mapping, null, null, null);
    }

    public static EntityRef forDrop(Mapping mapping) {
        if (mapping == null)
            throw new IllegalArgumentException("mapping is null");
        return new EntityRef(Type.DROP, null, mapping, null, null, null);
    }

    public static EntityRef forDbl(Mapping mapping) {
        if (mapping == null)
            throw new IllegalArgumentException("mapping is null");
        return new EntityRef(Type.DBL, null, mapping, null, null, null);
    }

    /**
     * The sequence is stored in the index field without a sign check, so getIndex returns it.
     */
    public static EntityRef forRouteMapEntry(String name, int sequence) {
        if (name == null)
            throw new IllegalArgumentException("name is null");
        return new EntityRef(Type.ROUTE_MAP_ENTRY, name, null, null, sequence, null);
    }

    /**
     * The sequence is stored in index and the match position in subIndex; for example,
     * forRouteMapMatch("rm", 10, 2) gives getIndex 10 and getSubIndex 2.
     */
    public static EntityRef forRouteMapMatch(String name, int sequence, int index) {
        if (name == null)
            throw new IllegalArgumentException("name is null");
        return new EntityRef(Type.ROUTE_MAP_MATCH, name, null, null, sequence, index);
    }

    public static EntityRef forRouteMapSet(String name, int sequence, int index) {
        if (name == null)
            throw new IllegalArgumentException("name is null");
        return new EntityRef(Type.ROUTE_MAP_SET, name, null, null, sequence, index);
    }

    private final Type type;
    private final String name;
    private final Mapping mapping;
    private final Marking marking;
    private final Integer index;
    private final Integer subIndex;

    private EntityRef(Type type, String name, Mapping mapping, Marking marking, Integer index, Integer subIndex) {
        this.type = type;
        this.name = name;
        this.mapping = mapping;
        this.marking = marking;
        this.index = index;
        this.subIndex = subIndex;
    }

    public Type getType() {
        return type;
    }

    /**
     * Throws for kinds whose factory leaves name null, such as MAPPING or the QoS actions, and for
     * an IP SLA reference built with a null id.
     */
    public String getName() {
        if (name == null)
            throw new IllegalStateException("name is not set");
        return name;
    }

    /**
     * Lets callers test for a mapping key before calling getMapping, which throws when the mapping
     * is absent.
     */
    public boolean isHasMapping() {
        return mapping != null;
    }

    public Mapping getMapping() {
        if (mapping == null)
            throw new IllegalStateException("mapping is not set");
        return mapping;
    }

    /**
     * The null check comes before unboxing the stored Integer, so an unset index raises
     * IllegalStateException rather than a NullPointerException from unboxing.
     */
    public int getIndex() {
        if (index == null)
            throw new IllegalStateException("index is not set");
        return index;
    }

    public int getSubIndex() {
        if (subIndex == null)
            throw new IllegalStateException("subIndex is not set");
        return subIndex;
    }

    @Override
    public String toString() {
        // Appends only the fields that are non-null, so the output shows which keys the kind uses.
        return "EntityRef[type=" + type +
                (name == null ? "" : ",name=" + name) +
                (mapping == null ? "" : ",mapping=" + mapping) +
                (index == null ? "" : ",index=" + index) +
                (subIndex == null ? "" : ",subIndex=" + subIndex) +
                "]";
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof EntityRef)) {
            return false;
        }
        EntityRef e = (EntityRef) o;
        return Objects.equals(type, e.type) &&
                Objects.equals(name, e.name) &&
                Objects.equals(mapping, e.mapping) &&
                Objects.equals(marking, e.marking) &&
                Objects.equals(index, e.index) &&
                Objects.equals(subIndex, e.subIndex);
    }

    @Override
    public int hashCode() {
        // XORs the field hashes; it agrees with equals because it reads the same six fields.
        return Objects.hashCode(type) ^
                Objects.hashCode(name) ^
                Objects.hashCode(mapping) ^
                Objects.hashCode(marking) ^
                Objects.hashCode(index) ^
                Objects.hashCode(subIndex);
    }
}
