package com.melritix.lanet.commons.core.deviceconfig.model;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Dbl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Default serialization writes every field of MappingDetail, so the entity types it holds must be
 * serializable too.
 */
public class ConfigModel implements Serializable {

    /**
     * Immutable per-mapping feature settings; every modifier returns a new instance.
     */
    private static final class MappingDetail implements Serializable {
        private final ImmutableSet<Marking> markings;
        private final List<Queueing> queueings;
        private final Policing policing;
        private final Shaping shaping;
        private final Drop drop;
        private final CompressionHeaderIp compressionHeaderIp;
        private final RandomDetect randomDetect;
        private final ImmutableList<UnknownFeature> unknownFeatures;
        private final Dbl dynamicBufferLimiting;
        private final String policymapClassFlowMonitorName;

        /**
         * Collections start empty and single-value features start null, so a new detail has no
         * feature actions.
         */
        public MappingDetail() {
            markings = CollectionUtils.emptyImmutableSet();
            policing = null;
            shaping = null;
            drop = null;
            compressionHeaderIp = null;
            randomDetect = null;
            unknownFeatures = CollectionUtils.emptyImmutableList();
            queueings = CollectionUtils.emptyImmutableList();
            dynamicBufferLimiting = null;
            policymapClassFlowMonitorName = null;
        }

        private MappingDetail(ImmutableSet<Marking> markings,
                              List<Queueing> queueings,
                              Policing policing,
                              Shaping shaping,
                              Drop drop,
                              String policymapClassFlowMonitorName,
                              CompressionHeaderIp compressionHeaderIp,
                              RandomDetect randomDetect,
                              Dbl dynamicBufferLimiting,
                              ImmutableList<UnknownFeature> unknownFeatures) {
            this.markings = markings;
            this.policing = policing;
            this.shaping = shaping;
            this.drop = drop;
            this.policymapClassFlowMonitorName = policymapClassFlowMonitorName;
            this.compressionHeaderIp = compressionHeaderIp;
            this.randomDetect = randomDetect;
            this.unknownFeatures = unknownFeatures;
            this.dynamicBufferLimiting = dynamicBufferLimiting;
            // Only the first element is checked: an empty list, or one whose first entry is null,
            // becomes the empty list, and anything else is copied into an immutable list. The list
            // itself must not be null, since size() is called on it. The modifiers in this class
            // never pass a null first entry, because addQueueing rejects null.
            if (queueings.size() == 0 || queueings.get(0) == null) {
                this.queueings = CollectionUtils.emptyImmutableList();
            } else {
                this.queueings = CollectionUtils.toImmutableList(queueings);
            }
        }

        /**
         * True if any single feature is set, including only a flow monitor name. A detail built
         * with the no-argument constructor returns false. Setting a feature back to null, or
         * emptying a collection, makes that feature stop counting.
         */
        public boolean hasFeatureActions() {
            return !markings.isEmpty() ||
                    !queueings.isEmpty() ||
                    !queueings.isEmpty() ||
                    policing != null ||
                    shaping != null ||
                    drop != null ||
                    compressionHeaderIp != null ||
                    randomDetect != null ||
                    dynamicBufferLimiting != null ||
                    !unknownFeatures.isEmpty() ||
                    policymapClassFlowMonitorName != null;
        }

        /**
         * The stored set is returned as is, with no copy made.
         */
        public Set<Marking> getMarkings() {
            return markings;
        }

        /**
         * A null marking and a marking already in the set are both rejected. Adding an existing
         * element therefore fails instead of silently leaving the set unchanged.
         */
        public MappingDetail addMarking(Marking marking) {
            if (marking == null) {
                throw new IllegalArgumentException("marking is null");
            }
            if (markings.contains(marking)) {
                throw new IllegalArgumentException("duplicate marking: " + marking);
            }
            // This local shadows the field: the new set goes only into the returned instance, and
            // this one stays unchanged.
            ImmutableSet<Marking> markings = CollectionUtils.immutableAdd(this.markings, marking);
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    unknownFeatures);
        }

        /**
         * A marking that is not present raises NoSuchObjectException instead of returning this
         * instance.
         */
        public MappingDetail removeMarking(Marking marking) {
            if (marking == null) {
                throw new IllegalArgumentException("marking is null");
            }
            if (!markings.contains(marking)) {
                throw new NoSuchObjectException("no such marking: " + marking);
            }
            ImmutableSet<Marking> markings = CollectionUtils.immutableRemove(this.markings, marking);
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    unknownFeatures);
        }

        /**
         * The stored list is returned as is; it is never null, because the constructors always
         * assign a list.
         */
        public List<Queueing> getQueueings() {
            return queueings;
        }

        /**
         * Appends to the end, so insertion order is kept. No duplicate check is made, so the same
         * queueing can appear more than once.
         */
        public MappingDetail addQueueing(Queueing queueing) {
            if (queueing == null) {
                throw new IllegalArgumentException("queueing is null");
            }
            // this.queueings is shared with the current instance, so the change is made on a
            // mutable copy. The constructor then copies that into a new immutable list.
            List<Queueing> queueings = new ArrayList<>(this.queueings);
            queueings.add(queueing);
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    unknownFeatures);
        }

        /**
         * If the queueing is absent, the same instance comes back unchanged rather than an
         * exception being thrown, unlike removeMarking and removeUnknownFeature.
         * ArrayList.remove(Object) drops only the first equal entry, so removing A from [A, B, A]
         * leaves [B, A].
         */
        public MappingDetail removeQueueing(Queueing queueing) {
            if (queueing == null) {
                throw new IllegalArgumentException("queueing is null");
            }
            if (!queueings.contains(queueing)) {
                return this;
            }
            List<Queueing> queueings = new ArrayList<>(this.queueings);
            queueings.remove(queueing);
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    unknownFeatures);
        }

        public Policing getPolicing() {
            return policing;
        }

        /**
         * Passing null clears policing, and hasFeatureActions then ignores it. The same holds for
         * the other single-value setters below.
         */
        public MappingDetail setPolicing(Policing policing) {
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    unknownFeatures);
        }

        public Shaping getShaping() {
            return shaping;
        }

        public MappingDetail setShaping(Shaping shaping) {
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    unknownFeatures);
        }

        public Drop getDrop() {
            return drop;
        }

        public MappingDetail setDrop(Drop drop) {
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    unknownFeatures);
        }

        public CompressionHeaderIp getCompressionHeaderIp() {
            return compressionHeaderIp;
        }

        public MappingDetail setCompressionHeaderIp(CompressionHeaderIp compressionHeaderIp) {
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    unknownFeatures);
        }

        public RandomDetect getRandomDetect() {
            return randomDetect;
        }

        public MappingDetail setRandomDetect(RandomDetect randomDetect) {
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    unknownFeatures);
        }

        public Dbl getDynamicBufferLimiting() {
            return dynamicBufferLimiting;
        }

        public MappingDetail setDynamicBufferLimiting(Dbl dynamicBufferLimiting) {
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    unknownFeatures);
        }

        public List<UnknownFeature> getUnknownFeatures() {
            return unknownFeatures;
        }

        /**
         * Returns a new instance whose unknown-feature list has the given feature added. The
         * current instance is left unchanged.
         */
        public MappingDetail addUnknownFeature(UnknownFeature feature) {
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    CollectionUtils.immutableAdd(unknownFeatures, feature));
        }

        /**
         * Checks that the feature is present before building the new instance, so a missing
         * feature fails without creating one.
         */
        public MappingDetail removeUnknownFeature(UnknownFeature feature) throws NoSuchObjectException {
            if (!unknownFeatures.contains(feature)) {
                throw new NoSuchObjectException("unknown feature does not exist: " + feature);
            }

            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    CollectionUtils.immutableRemove(unknownFeatures, feature));
        }

        /**
         * Passing null clears the name, and hasFeatureActions then stops counting it.
         */
        public MappingDetail setPolicymapClassFlowMonitorName(String policymapClassFlowMonitorName) {
            return new MappingDetail(markings,
                    queueings,
                    policing,
                    shaping,
                    drop,
                    policymapClassFlowMonitorName,
                    compressionHeaderIp,
                    randomDetect,
                    dynamicBufferLimiting,
                    unknownFeatures);
        }

        public String getPolicymapClassFlowMonitorName() {
            return policymapClassFlowMonitorName;
        }

        @Override
        public String toString() {
            StringBuilder buf = new StringBuilder();
            buf.append("MappingDetail[")
                    .append("markings=").append(markings)
                    .append(",queueing=").append(queueings)
                    .append(",policing=").append(policing)
                    .append(",shaping=").append(shaping)
                    .append(",drop=").append(drop)
                    .append(",policymapClassFlowMonitorName=").append(policymapClassFlowMonitorName)
                    .append(",compressionHeaderIp=").append(compressionHeaderIp)
                    .append(",randomDetect=").append(randomDetect)
                    .append(",dynamicBufferLimiting=").append(dynamicBufferLimiting)
                    .append(",unknownFeatures=").append(unknownFeatures)
                    .append("]");
            return buf.toString();
        }

        /**
         * Compares all ten fields. Markings compare as a set, so order is ignored there. Queueings
         * and unknown features compare as lists, so the same entries in a different order are not
         * equal.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (!(o instanceof MappingDetail)) {
                return false;
            }

            MappingDetail m = (MappingDetail) o;
            return Objects.equals(this.markings, m.markings) &&
                    Objects.equals(this.queueings, m.queueings) &&
                    Objects.equals(this.policing, m.policing) &&
                    Objects.equals(this.shaping, m.shaping) &&
                    Objects.equals(this.drop, m.drop) &&
                    Objects.equals(this.policymapClassFlowMonitorName, m.policymapClassFlowMonitorName) &&
                    Objects.equals(this.compressionHeaderIp, m.compressionHeaderIp) &&
                    Objects.equals(this.randomDetect, m.randomDetect) &&
                    Objects.equals(this.dynamicBufferLimiting, m.dynamicBufferLimiting) &&
                    Objects.equals(this.unknownFeatures, m.unknownFeatures);
        }

        /**
         * Uses the same fields as equals, so equal details hash equally. Objects.hashCode maps a
         * null feature to 0.
         */
        @Override
        public int hashCode() {
            return  Objects.hashCode(markings) ^
                    Objects.hashCode(queueings) ^
                    Objects.hashCode(policing) ^
                    Objects.hashCode(shaping) ^
                    Objects.hashCode(drop) ^
                    Objects.hashCode(policymapClassFlowMonitorName) ^
                    Objects.hashCode(compressionHeaderIp) ^
                    Objects.hashCode(randomDetect) ^
                    Objects.hashCode(dynamicBufferLimiting) ^
                    Objects.hashCode(unknownFeatures);

        }
    }
}
