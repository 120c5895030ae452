/*
 * Defines how aggregation keys are built from flex data records: a key template, required info
 * element ids, a support check, and an extractor that turns one record into a byte-buffer key.
 */
package com.melritix.lanet.commons.core.nfstore.query.aggregation.flex;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.io.buffer.ImmutableByteBuffer;
import com.melritix.lanet.commons.core.nfstore.flex.FlexDataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * Makes aggregation keys from {@link FlexDataRecord}s.
 */
public interface FlexKeyMaker extends Serializable {

    /**
     * Template defining the datasetKey
     *
     * @return keyTemplate An abstract template.
     */
    Template getKeyTemplate();

    /**
     * Get TemplateFilter associated for this key maker. If not overridden, will return null.
     *
     * @return {@link TemplateFilter}
     */
    default TemplateFilter getTemplateFilter() {
        return null;
    }

    Set<InfoElementId> getRequiredIds();

    boolean isSupported(FlexDataRecord dataRecord);

    FlexKeyMaker makeNew();

    KeyExtractor getKeyExtractor();

    /**
     * A MultiKeyFlexKeyMaker expands to the makers it wraps; any other maker expands to a
     * one-element list holding itself.
     */
    default List<FlexKeyMaker> getExpandedFlexKeyMakers() {
        List<FlexKeyMaker> keyMakers;

        if (this instanceof MultiKeyFlexKeyMaker) {
            keyMakers = CollectionUtils.toImmutableList(((MultiKeyFlexKeyMaker) this).getKeyMakers());
        } else {
            keyMakers = CollectionUtils.toImmutableList(new FlexKeyMaker[]{this});
        }

        return keyMakers;
    }

    /**
     * Marked not thread-safe, so each thread should use its own extractor from getKeyExtractor.
     */
    @NotThreadSafe
    interface KeyExtractor {
        /**
         * May return null: the default extractor of MultiKeyFlexKeyMaker does so when its keys
         * list is null or empty.
         */
        ImmutableByteBuffer getKey(FlexDataRecord dataRecord);
    }
}
