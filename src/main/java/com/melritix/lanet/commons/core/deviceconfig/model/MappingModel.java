/*
 * Holds one immutable snapshot of a Mapping together with the feature actions attached to it: a
 * set of markings, a list of queueings, six nullable single-valued features and a list of unknown
 * features. Fields are assigned only in the constructor. Each add, remove and set method builds a
 * new instance through that constructor, so every derived model gets the same null checks and
 * immutable collection conversion. Set methods return the current instance when the new value
 * equals the old one. equals and hashCode cover all ten fields, so models built from equal parts
 * compare equal.
 */
package com.melritix.lanet.commons.core.deviceconfig.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Dbl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Basically a {@link Mapping} plus a set of {@link Marking}s.
 */
public class MappingModel implements Serializable {
    /**
     * Required. The constructor rejects null, and no method replaces it, so every derived model
     * keeps the same mapping.
     */
    private final Mapping mapping;

    /**
     * Never null. It holds the immutable set built in the constructor, so getMarkings hands out
     * this same set and changes go through addMarking or removeMarking.
     */
    private final ImmutableSet<Marking> markings;
    /**
     * Declared as a List, but it always holds the result of toImmutableList and is never null.
     */
    private final List<Queueing> queueings;
    /**
     * This field and the five below may be null, which stands for the feature being absent.
     * hasFeatureActions treats a null here as no action.
     */
    private final Policing policing;
    private final Shaping shaping;
    private final Drop drop;
    private final CompressionHeaderIp compressionHeaderIp;
    private final RandomDetect randomDetect;
    private final Dbl dynamicBufferLimiting;

    /**
     * Never null. Unlike markings, this is a list, so it keeps order.
     */
    private final ImmutableList<UnknownFeature> unknownFeatures;

    /**
     * Only mapping and the three collections are checked for null. The six single-valued features
     * pass through as given, null included.
     */
    public MappingModel(Mapping mapping,
                        Set<Marking> markings,
                        List<Queueing> queueings,
                        Policing policing,
                        Shaping shaping,
                        Drop drop,
                        CompressionHeaderIp compressionHeaderIp,
                        RandomDetect randomDetect,
                        Dbl dynamicBufferLimiting,
                        List<UnknownFeature> unknownFeatures) {
        // Each failed check throws before any field is assigned, so no partly built model can
        // exist.
        if (mapping == null) throw new IllegalArgumentException("mapping is null");
        if (markings == null) throw new IllegalArgumentException("markings is null");
        if (queueings == null) throw new IllegalArgumentException("queueings is null");
        if (unknownFeatures == null) throw new IllegalArgumentException("unknownFeatures is null");

        this.mapping = mapping;
        this.markings = CollectionUtils.toImmutableSet(markings);
        this.queueings = CollectionUtils.toImmutableList(queueings);
        this.policing = policing;
        this.shaping = shaping;
        this.drop = drop;
        this.compressionHeaderIp = compressionHeaderIp;
        this.randomDetect = randomDetect;
        this.dynamicBufferLimiting = dynamicBufferLimiting;
        this.unknownFeatures = CollectionUtils.toImmutableList(unknownFeatures);
    }

    public Mapping getMapping() {
        return mapping;
    }

    /**
     * Returns true as soon as one collection is non-empty or one of the checked features is set.
     * For example, a model with no markings or queueings but a non-null shaping returns true.
     * dynamicBufferLimiting is not part of this test.
     */
    public boolean hasFeatureActions() {
        return !markings.isEmpty() || !queueings.isEmpty() || policing != null || shaping != null
                || drop != null || compressionHeaderIp != null || randomDetect != null
                || !unknownFeatures.isEmpty();
    }

    public Set<Marking> getMarkings() {
        return markings;
    }

    /**
     * Adding a marking that is already present throws rather than returning an equal model. This
     * differs from the set methods, which quietly return this when nothing changes.
     */
    public MappingModel addMarking(Marking marking) {
        if (marking == null) throw new IllegalArgumentException("marking is null");
        if (this.markings.contains(marking)) throw new IllegalArgumentException("duplicate marking: " + marking);

        // The existing set is left untouched. The new set goes to a new model, so other holders of
        // this instance see no change.
        ImmutableSet<Marking> markings = CollectionUtils.immutableAdd(this.markings, marking);
        return new MappingModel(mapping, markings, queueings, policing, shaping, drop, compressionHeaderIp, randomDetect, dynamicBufferLimiting, unknownFeatures);
    }

    public MappingModel removeMarking(Marking marking) {
        if (marking == null) throw new IllegalArgumentException("marking is null");
        // A missing marking throws NoSuchObjectException, while a duplicate add throws
        // IllegalArgumentException.
        if (!this.markings.contains(marking)) throw new NoSuchObjectException("no such marking: " + marking);

        ImmutableSet<Marking> markings = CollectionUtils.immutableRemove(this.markings, marking);
        return new MappingModel(mapping, markings, queueings, policing, shaping, drop, compressionHeaderIp, randomDetect, dynamicBufferLimiting, unknownFeatures);
    }

    public List<Queueing> getQueueings() {
        return queueings;
    }

    /**
     * If queueings is null, the equality test fails against the non-null current list, and the
     * constructor then throws IllegalArgumentException.
     */
    public MappingModel setQueueings(List<Queueing> queueings) {
        // Returning this on equality avoids building a new model. Callers should not rely on
        // getting a fresh instance.
        if (Objects.equals(this.queueings, queueings))
            return this;
        return new MappingModel(mapping, markings, queueings, policing, shaping, drop, compressionHeaderIp, randomDetect, dynamicBufferLimiting, unknownFeatures);
    }

    public Policing getPolicing() {
        return policing;
    }

    /**
     * Passing null clears policing. Objects.equals treats two nulls as equal, so clearing an
     * already absent policing returns this.
     */
    public MappingModel setPolicing(Policing policing) {
        if (Objects.equals(this.policing, policing))
            return this;
        return new MappingModel(mapping, markings, queueings, policing, shaping, drop, compressionHeaderIp, randomDetect, dynamicBufferLimiting, unknownFeatures);
    }

    public Shaping getShaping() {
        return shaping;
    }

    public MappingModel setShaping(Shaping shaping) {
        if (Objects.equals(this.shaping, shaping))
            return this;
        return new MappingModel(mapping, markings, queueings, policing, shaping, drop, compressionHeaderIp, randomDetect, dynamicBufferLimiting, unknownFeatures);
    }

    public Drop getDrop() {
        return drop;
    }

    public MappingModel setDrop(Drop drop) {
        if (Objects.equals(this.drop, drop))
            return this;
        return new MappingModel(mapping, markings, queueings, policing, shaping, drop, compressionHeaderIp, randomDetect, dynamicBufferLimiting, unknownFeatures);
    }

    public CompressionHeaderIp getCompressionHeaderIp() {
        return compressionHeaderIp;
    }

    public MappingModel setCompressionHeaderIp(CompressionHeaderIp compressionHeaderIp) {
        if (Objects.equals(this.compressionHeaderIp, compressionHeaderIp))
            return this;
        return new MappingModel(mapping, markings, queueings, policing, shaping, drop, compressionHeaderIp, randomDetect, dynamicBufferLimiting, unknownFeatures);
    }

    public RandomDetect getRandomDetect() {
        return randomDetect;
    }

    public MappingModel setRandomDetect(RandomDetect randomDetect) {
        if (Objects.equals(this.randomDetect, randomDetect))
            return this;
        return new MappingModel(mapping, markings, queueings, policing, shaping, drop, compressionHeaderIp, randomDetect, dynamicBufferLimiting, unknownFeatures);
    }

    public Dbl getDbl() {
        return dynamicBufferLimiting;
    }

    /**
     * The getter and setter use the short name Dbl, but the field and toString use
     * dynamicBufferLimiting.
     */
    public MappingModel setDbl(Dbl dynamicBufferLimiting) {
        if (Objects.equals(this.dynamicBufferLimiting, dynamicBufferLimiting))
            return this;
        return new MappingModel(mapping, markings, queueings, policing, shaping, drop, compressionHeaderIp, randomDetect, dynamicBufferLimiting, unknownFeatures);
    }

    public List<UnknownFeature> getUnknownFeatures() {
        return unknownFeatures;
    }

    /**
     * As with setQueueings, null fails the equality check and is then rejected by the constructor.
     */
    public MappingModel setUnknownFeatures(List<UnknownFeature> unknownFeatures) {
        if (Objects.equals(this.unknownFeatures, unknownFeatures))
            return this;
        return new MappingModel(mapping, markings, queueings, policing, shaping, drop, compressionHeaderIp,randomDetect, dynamicBufferLimiting, unknownFeatures);
    }

    /**
     * Unlike addMarking, there is no null or duplicate check here. The new list is produced by
     * immutableAdd and passed to the constructor.
     */
    public MappingModel addUnknownFeature(UnknownFeature feature) {
        return new MappingModel(mapping, markings, queueings, policing, shaping, drop, compressionHeaderIp,randomDetect, dynamicBufferLimiting, CollectionUtils.immutableAdd(unknownFeatures, feature));
    }

    /**
     * Membership is checked first, so removing an absent feature throws NoSuchObjectException
     * instead of returning an unchanged copy.
     */
    public MappingModel removeUnknownFeature(UnknownFeature feature) throws NoSuchObjectException {
        if (!unknownFeatures.contains(feature))
            throw new NoSuchObjectException("unknown feature does not exist: " + feature);
        return new MappingModel(mapping, markings, queueings, policing, shaping, drop, compressionHeaderIp,randomDetect, dynamicBufferLimiting, CollectionUtils.immutableRemove(unknownFeatures, feature));
    }

    @Override
    public String toString() {
        // Lists every field in declaration order, with nulls printed as "null" by
        // StringBuilder.append.
        StringBuilder buf = new StringBuilder();
        buf.append("MappingModel[")
                .append("mapping=").append(mapping)
                .append(",markings=").append(markings)
                .append(",queueings=").append(queueings)
                .append(",policing=").append(policing)
                .append(",shaping=").append(shaping)
                .append(",drop=").append(drop)
                .append(",compressionHeaderIp=").append(compressionHeaderIp)
                .append(",randomDetect=").append(randomDetect)
                .append(",dynamicBufferLimiting=").append(dynamicBufferLimiting)
                .append(",unknownFeatures=").append(unknownFeatures)
                .append("]");
        return buf.toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also accepts subclasses of MappingModel, since the class is not final.
        if (!(o instanceof MappingModel)) return false;

        MappingModel m = (MappingModel) o;
        // Compares the same ten fields that hashCode combines, which keeps equal models at equal
        // hash codes. Objects.equals makes two absent features compare equal.
        return Objects.equals(mapping, m.mapping) &&
                Objects.equals(markings, m.markings) &&
                Objects.equals(queueings, m.queueings) &&
                Objects.equals(policing, m.policing) &&
                Objects.equals(shaping, m.shaping) &&
                Objects.equals(drop, m.drop) &&
                Objects.equals(compressionHeaderIp, m.compressionHeaderIp) &&
                Objects.equals(randomDetect, m.randomDetect) &&
                Objects.equals(dynamicBufferLimiting, m.dynamicBufferLimiting) &&
                Objects.equals(unknownFeatures, m.unknownFeatures);
    }

    @Override
    public int hashCode() {
        // XOR of the per-field hashes, with null fields adding 0. For example, if mapping hashes
        // to 5, markings to 3 and all else to 0, the result is 5 ^ 3 = 6. Two fields with the same
        // hash cancel each other out.
        return Objects.hashCode(mapping)
                ^ Objects.hashCode(markings)
                ^ Objects.hashCode(queueings)
                ^ Objects.hashCode(policing)
                ^ Objects.hashCode(shaping)
                ^ Objects.hashCode(drop)
                ^ Objects.hashCode(compressionHeaderIp)
                ^ Objects.hashCode(randomDetect)
                ^ Objects.hashCode(dynamicBufferLimiting)
                ^ Objects.hashCode(unknownFeatures);
    }

}
