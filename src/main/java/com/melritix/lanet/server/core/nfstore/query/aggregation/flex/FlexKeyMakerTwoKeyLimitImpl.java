/*
 * Builds a two-field aggregation key that caps each category to a given set of top values. A
 * record's raw value is kept when it is in its category's top set; otherwise it is replaced by a
 * fixed rest buffer, so all other values fall into one shared bucket. The constructor derives each
 * rest buffer from the info element's data type: bytes of -1 at the type's minimum length, or the
 * encoded text "Rest" for a string type with a minimum length of zero. The category one cap can be
 * switched off, and the key template is stored as given without being checked against the two ids.
 */
package com.melritix.lanet.server.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableSet;
import com.melritix.commons.io.buffer.ArrayExpandableByteBuffer;
import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.ByteBufferUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.nfstore.query.aggregation.flex.FlexKeyMaker;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecordBuilder;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElement;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.core.tech.flow.flexfields.IpfixDataType;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.commons.core.tech.snmp.store.SnmpInfoElements;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexKeyMakerTwoKeyLimitImpl implements FlexKeyMaker {
    private static final Logger LOGGER = LogManager.getLogger();
    private final Template keyTemplate;
    private final ImmutableSet<InfoElementId> requiredIds;

    private final InfoElementId categoryOneInfoElementId;
    private final InfoElementId categoryTwoInfoElementId;
    /**
     * When true, category one values pass through unchanged, including a null from a missing
     * field; category two is always capped.
     */
    private final boolean ignoreCategoryOneLimit;

    private final ImmutableSet<ByteBuffer> categoryOneTop;
    private final ImmutableSet<ByteBuffer> categoryTwoTop;
    private final ByteBuffer categoryOneNoMatchByteBuffer;
    private final ByteBuffer categoryTwoNoMatchByteBuffer;

    public FlexKeyMakerTwoKeyLimitImpl(Template keyTemplate, InfoElementId categoryOneInfoElementId, InfoElementId categoryTwoInfoElementId, Set<ByteBuffer> categoryOneTop, Set<ByteBuffer> categoryTwoTop, boolean ignoreCategoryOneLimit) {
        ValidationUtils.checkNull(keyTemplate);
        ValidationUtils.checkNull(categoryOneInfoElementId);
        ValidationUtils.checkNull(categoryTwoInfoElementId);
        ValidationUtils.checkNull(categoryOneTop);
        ValidationUtils.checkNull(categoryTwoTop);
        this.categoryOneInfoElementId = categoryOneInfoElementId;
        this.categoryTwoInfoElementId = categoryTwoInfoElementId;
        this.ignoreCategoryOneLimit = ignoreCategoryOneLimit;
        InfoElement<?> categoryOneInfoElement = SnmpInfoElements.getInfoElement(this.categoryOneInfoElementId);
        ArrayExpandableByteBuffer byteBuffer = new ArrayExpandableByteBuffer();
        // Example: a type with a minimum length of 4 gives a rest buffer of four 0xFF bytes. A
        // minimum length of 0 gives an empty buffer, which only the string case below fills.
        byte[] restArray = new byte[categoryOneInfoElement.getFieldDataType().getMinLength()];
        Arrays.fill(restArray, (byte) -1);
        byteBuffer.put(restArray);
        this.categoryOneNoMatchByteBuffer = byteBuffer;
        // A non-string type with a minimum length of zero keeps an empty rest buffer.
        if (this.categoryOneNoMatchByteBuffer.length() == 0 && IpfixDataType.STRING.getDataType().equals(categoryOneInfoElement.getFieldDataType().getDataType())) {
            // A temporary IPFIX template that holds only this field at its maximum length is used
            // just to encode the text "Rest" in that field's format.
            Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, 256);
            templateBuilder.addFieldWithMaxLength(categoryOneInfoElement);
            DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(templateBuilder.build(), SnmpInfoElements.getInfoElementMap());

            try {
                dataRecordBuilder.addFieldValue(categoryOneInfoElementId, "Rest");
                // Writes the built record at offset 0 of the expandable buffer; if building fails,
                // the error is logged and the rest buffer stays empty.
                this.categoryOneNoMatchByteBuffer.put(0, dataRecordBuilder.build());
            } catch (InvalidDataException e) {
                LOGGER.error("unable to create Rest value", e);
            }
        }

        InfoElement<?> categoryTwoInfoElement = SnmpInfoElements.getInfoElement(this.categoryTwoInfoElementId);
        byteBuffer = new ArrayExpandableByteBuffer();
        restArray = new byte[categoryTwoInfoElement.getFieldDataType().getMinLength()];
        Arrays.fill(restArray, (byte) -1);
        byteBuffer.put(restArray);
        this.categoryTwoNoMatchByteBuffer = byteBuffer;
        if (this.categoryTwoNoMatchByteBuffer.length() == 0 && IpfixDataType.STRING.getDataType().equals(categoryTwoInfoElement.getFieldDataType().getDataType())) {
            Template.Builder templateBuilder = new Template.Builder(FlowVersion.IPFIX, 256);
            templateBuilder.addFieldWithMaxLength(categoryTwoInfoElement);
            DataRecordBuilder dataRecordBuilder = new DataRecordBuilder(templateBuilder.build(), SnmpInfoElements.getInfoElementMap());

            try {
                dataRecordBuilder.addFieldValue(categoryTwoInfoElementId, "Rest");
                this.categoryTwoNoMatchByteBuffer.put(0, dataRecordBuilder.build());
            } catch (InvalidDataException e) {
                LOGGER.error("unable to create Rest value", e);
            }
        }

        // Stored as immutable sets, so later changes to the caller's sets do not change which
        // values count as top.
        this.categoryOneTop = CollectionUtils.toImmutableSet(categoryOneTop);
        this.categoryTwoTop = CollectionUtils.toImmutableSet(categoryTwoTop);
        this.keyTemplate = keyTemplate;
        Set<InfoElementId> requiredIds = new HashSet<>();
        requiredIds.add(this.categoryOneInfoElementId);
        requiredIds.add(this.categoryTwoInfoElementId);
        this.requiredIds = CollectionUtils.toImmutableSet(requiredIds);
    }

    /**
     * Rebuilds the rest buffers from the info elements, but shares the same top sets and template.
     */
    public FlexKeyMakerTwoKeyLimitImpl makeNew() {
        return new FlexKeyMakerTwoKeyLimitImpl(this.keyTemplate, this.categoryOneInfoElementId, this.categoryTwoInfoElementId, this.categoryOneTop, this.categoryTwoTop, this.ignoreCategoryOneLimit);
    }

    public Template getKeyTemplate() {
        return this.keyTemplate;
    }

    public FlexKeyMaker.KeyExtractor getKeyExtractor() {
        return (dataRecord) -> {
            // Null when the record lacks the field.
            ByteBuffer pairOneByteBuffer = dataRecord.getUndecodedFieldDataOrNull(this.categoryOneInfoElementId);
            // A null value that is not in the top set is replaced as well, so with the cap on, a
            // record missing category one still yields a key.
            if (!this.ignoreCategoryOneLimit && !this.categoryOneTop.contains(pairOneByteBuffer)) {
                pairOneByteBuffer = this.categoryOneNoMatchByteBuffer;
            }

            ByteBuffer pairTwoByteBuffer = dataRecord.getUndecodedFieldDataOrNull(this.categoryTwoInfoElementId);
            if (!this.categoryTwoTop.contains(pairTwoByteBuffer)) {
                pairTwoByteBuffer = this.categoryTwoNoMatchByteBuffer;
            }

            // After substitution, a null part can only come from a value the cap left through,
            // such as a missing category one field when its limit is ignored; that gives a null
            // key instead of a joined one.
            return (pairOneByteBuffer != null && pairTwoByteBuffer != null ? ByteBufferUtils.join(new ByteBuffer[]{pairOneByteBuffer, pairTwoByteBuffer}) : null);
        };
    }

    /**
     * Accepts every record; missing fields are handled inside the extractor through the rest
     * buffers or a null key.
     */
    public boolean isSupported(FlexDataRecord flexDataRecord) {
        return true;
    }

    public Set<InfoElementId> getRequiredIds() {
        return this.requiredIds;
    }
}
