/*
 * Combines three key makers, each with at most one field, into one key maker whose key is the join
 * of their three sub-keys in order. The constructor chains the fields of the three key templates
 * into one template, merges their required ids, and sets up a map from joined key to sub-key for
 * each part that is also a value-mapper key maker. Extractors from getKeyExtractor fill those maps
 * as records pass through, and getMappedValues reads them back, so a joined key can only be
 * resolved after an extractor of this same instance has produced it. makeNew starts over with
 * fresh parts and empty maps.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.collection.ImmutableSetBuilder;
import com.melritix.commons.collection.tuple.Pair;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexValueMapperKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class FlexKeyMakerTripletImpl implements FlexKeyMaker, FlexKeyMakerTriplet, FlexValueMapperKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();
    private final Template keyTemplate;
    private final ImmutableSet<InfoElementId> requiredIds;

    private final FlexKeyMaker keyMakerOne;
    private final InfoElementId keyOneInfoElementId;
    private final FlexKeyMaker keyMakerTwo;
    private final InfoElementId keyTwoInfoElementId;
    private final FlexKeyMaker keyMakerThree;
    private final InfoElementId keyThreeInfoElementId;

    private final boolean keyOneIsFlexValueMapperType;
    private final boolean keyTwoIsFlexValueMapperType;
    private final boolean keyThreeIsFlexValueMapperType;
    /**
     * For a value-mapper part, maps each joined key to that part's sub-key; null for other parts.
     * Every extractor made by this instance writes into the same maps, and entries are never
     * removed, so each map grows by one entry per distinct joined key.
     */
    private final Map<ByteBuffer, ByteBuffer> keyOneByteBuffers;
    private final Map<ByteBuffer, ByteBuffer> keyTwoByteBuffers;
    private final Map<ByteBuffer, ByteBuffer> keyThreeByteBuffers;

    public FlexKeyMakerTripletImpl(FlexKeyMaker keyMakerOne, FlexKeyMaker keyMakerTwo, FlexKeyMaker keyMakerThree) {
        ValidationUtils.checkNull(keyMakerOne);
        ValidationUtils.checkNull(keyMakerTwo);
        ValidationUtils.checkNull(keyMakerThree);
        // Only templates with more than one field are rejected; a part whose template has no
        // fields passes, and its info element id below then stays null.
        if (keyMakerOne.getKeyTemplate().getInfoElementIds().size() > 1) {
            throw new IllegalArgumentException("This key maker supports keys that have only one info element (keyMakerOne)");
        } else if (keyMakerTwo.getKeyTemplate().getInfoElementIds().size() > 1) {
            throw new IllegalArgumentException("This key maker supports keys that have only one info element (keyMakerTwo)");
        } else if (keyMakerThree.getKeyTemplate().getInfoElementIds().size() > 1) {
            throw new IllegalArgumentException("This key maker supports keys that have only one info element (keyMakerThree)");
        } else {
            this.keyMakerOne = keyMakerOne;
            this.keyMakerTwo = keyMakerTwo;
            this.keyMakerThree = keyMakerThree;
            // The combined template takes its flow version and template id from part one alone;
            // the other two parts add only their fields.
            Template.Builder builder = new Template.Builder(this.keyMakerOne.getKeyTemplate().getFlowVersion(), this.keyMakerOne.getKeyTemplate().getTemplateId());
            InfoElementId keyOneInfoElementId = null;

            // Runs at most once after the check above, so the id kept is that part's single field
            // id, added to the builder in the same order as the joined key.
            for (BareTemplate.Field field : this.keyMakerOne.getKeyTemplate().getFields()) {
                builder.addField(field.getInfoElementId(), field.getLength());
                keyOneInfoElementId = field.getInfoElementId();
            }

            this.keyOneInfoElementId = keyOneInfoElementId;
            InfoElementId keyTwoInfoElementId = null;

            for (BareTemplate.Field field : this.keyMakerTwo.getKeyTemplate().getFields()) {
                builder.addField(field.getInfoElementId(), field.getLength());
                keyTwoInfoElementId = field.getInfoElementId();
            }

            this.keyTwoInfoElementId = keyTwoInfoElementId;
            InfoElementId keyThreeInfoElementId = null;

            for (BareTemplate.Field field : this.keyMakerThree.getKeyTemplate().getFields()) {
                builder.addField(field.getInfoElementId(), field.getLength());
                keyThreeInfoElementId = field.getInfoElementId();
            }

            this.keyThreeInfoElementId = keyThreeInfoElementId;
            this.keyTemplate = builder.build();
            // Merging into a set means an id needed by more than one part appears once.
            ImmutableSetBuilder<InfoElementId> requiredIdsBuilder = new ImmutableSetBuilder<>();
            requiredIdsBuilder.addAll(this.keyMakerOne.getRequiredIds());
            requiredIdsBuilder.addAll(this.keyMakerTwo.getRequiredIds());
            requiredIdsBuilder.addAll(this.keyMakerThree.getRequiredIds());
            this.requiredIds = requiredIdsBuilder.freeze();
            // Only parts that are also value-mapper key makers get a map; the flags keep the
            // extractor and getMappedValues from touching the null maps of the others.
            this.keyOneIsFlexValueMapperType = this.keyMakerOne instanceof FlexValueMapperKeyMaker;
            this.keyOneByteBuffers = this.keyOneIsFlexValueMapperType ? new HashMap<>() : null;
            this.keyTwoIsFlexValueMapperType = this.keyMakerTwo instanceof FlexValueMapperKeyMaker;
            this.keyTwoByteBuffers = this.keyTwoIsFlexValueMapperType ? new HashMap<>() : null;
            this.keyThreeIsFlexValueMapperType = this.keyMakerThree instanceof FlexValueMapperKeyMaker;
            this.keyThreeByteBuffers = this.keyThreeIsFlexValueMapperType ? new HashMap<>() : null;
        }
    }

    /**
     * Each part is rebuilt through its own makeNew, and the new triplet starts with empty maps, so
     * joined keys recorded here do not carry over.
     */
    public FlexKeyMakerTripletImpl makeNew() {
        return new FlexKeyMakerTripletImpl(this.keyMakerOne.makeNew(), this.keyMakerTwo.makeNew(), this.keyMakerThree.makeNew());
    }

    public FlexKeyMaker getKeyMakerOne() {
        return this.keyMakerOne;
    }

    public InfoElementId getKeyOneInfoElementId() {
        return this.keyOneInfoElementId;
    }

    public FlexKeyMaker getKeyMakerTwo() {
        return this.keyMakerTwo;
    }

    public InfoElementId getKeyTwoInfoElementId() {
        return this.keyTwoInfoElementId;
    }

    public FlexKeyMaker getKeyMakerThree() {
        return this.keyMakerThree;
    }

    public InfoElementId getKeyThreeInfoElementId() {
        return this.keyThreeInfoElementId;
    }

    public Template getKeyTemplate() {
        return this.keyTemplate;
    }

    /**
     * The three sub-extractors are fetched once per call and captured by the returned lambda,
     * which still writes into this instance's shared maps.
     */
    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        FlexKeyMaker.KeyExtractor keyExtractor1 = this.keyMakerOne.getKeyExtractor();
        FlexKeyMaker.KeyExtractor keyExtractor2 = this.keyMakerTwo.getKeyExtractor();
        FlexKeyMaker.KeyExtractor keyExtractor3 = this.keyMakerThree.getKeyExtractor();
        return (dataRecord) -> {
            ByteBuffer key1;
            ByteBuffer key2;
            ByteBuffer key3;
            // Short-circuits from left to right: key2 is read only if key1 is non-null, and key3
            // only if key2 is. A null sub-key makes the whole key null and records nothing in the
            // maps.
            if ((key1 = keyExtractor1.getKey(dataRecord)) != null && (key2 = keyExtractor2.getKey(dataRecord)) != null && (key3 = keyExtractor3.getKey(dataRecord)) != null) {
                ImmutableByteBuffer key = ByteBufferUtils.join(new ByteBuffer[]{key1, key2, key3});
                // Stores the sub-key under the joined key so getMappedValues can later pass that
                // part only its own sub-key.
                if (this.keyOneIsFlexValueMapperType) {
                    this.keyOneByteBuffers.put(key, key1);
                }

                if (this.keyTwoIsFlexValueMapperType) {
                    this.keyTwoByteBuffers.put(key, key2);
                }

                if (this.keyThreeIsFlexValueMapperType) {
                    this.keyThreeByteBuffers.put(key, key3);
                }

                return key;
            } else {
                return null;
            }
        };
    }

    /**
     * Only the first value-mapper part, in the order one, two, three, is asked; any later
     * value-mapper part is ignored. A key that no extractor of this instance produced yields a
     * null sub-key, which is passed on to that part as is.
     */
    public Pair<InfoElement, Object> getMappedValues(ByteBuffer keyByteBuffer) {
        if (this.keyOneIsFlexValueMapperType) {
            ByteBuffer byteBuffer = this.keyOneByteBuffers.get(keyByteBuffer);
            return ((FlexValueMapperKeyMaker) this.keyMakerOne).getMappedValues(byteBuffer);
        } else if (this.keyTwoIsFlexValueMapperType) {
            ByteBuffer byteBuffer = this.keyTwoByteBuffers.get(keyByteBuffer);
            return ((FlexValueMapperKeyMaker) this.keyMakerTwo).getMappedValues(byteBuffer);
        } else if (this.keyThreeIsFlexValueMapperType) {
            ByteBuffer byteBuffer = this.keyThreeByteBuffers.get(keyByteBuffer);
            return ((FlexValueMapperKeyMaker) this.keyMakerThree).getMappedValues(byteBuffer);
        } else {
            return null;
        }
    }

    /**
     * Short-circuits, so a later part is not asked once an earlier one rejects the record.
     */
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        return this.keyMakerOne.isSupported(flexDataRecord) && this.keyMakerTwo.isSupported(flexDataRecord) && this.keyMakerThree.isSupported(flexDataRecord);
    }

    public Set<InfoElementId> getRequiredIds() {
        return this.requiredIds;
    }
}
