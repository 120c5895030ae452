/*
 * Accumulates record and template counts while flows are stored, then freezes them into an
 * immutable FlowStoreMetaV2Impl with a TemplateIndex. NetFlow v1, v5 and v7 records are counted
 * per version only. Template-based versions are also tracked per distinct template key (version,
 * options flag, template bytes), using three parallel arrays addressed through a map. At most
 * maxTemplateIndexSize keys are tracked. Later keys still add to the totals but mark the index
 * incomplete. The instance is mutable and not thread safe, so it must be fed from one thread, or
 * with external locking, before build is called.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.epic.data.v2;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.store.impl.epic.data.v2.TemplateIndex.TemplateKey;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.NotThreadSafe;

@NotThreadSafe
public final class FlowStoreMetaV2Builder {
    private static final int INITIAL_TEMPLATE_ARRAY_SIZE = 10;

    /**
     * Upper bound on distinct tracked templates. With 0, no template is ever tracked, and any
     * template or data call sets incomplete.
     */
    private final int maxTemplateIndexSize;

    private final boolean optionsRecordCountReliable;

    // the counts of flow (non-options) templates and records
    private int flowTemplateCount;
    private int flowRecordCount;

    // the counts of options templates and records
    private int optionsTemplateCount;
    private int optionsRecordCount;

    // the counts of NetFlow V1/V5/V7 records
    private int nf1RecordCount;
    private int nf5RecordCount;
    private int nf7RecordCount;

    /**
     * Maps each distinct template key to its slot in the three parallel arrays below; slots are
     * handed out in first-seen order.
     */
    private final Map<TemplateKey, Integer> templateIndexMap = new HashMap<>();

    /**
     * Number of slots in use. The arrays may be longer than this, and build trims them to this
     * length.
     */
    private int templateCount;
    private TemplateKey[] templateKeys = new TemplateKey[INITIAL_TEMPLATE_ARRAY_SIZE];
    private int[] templateRecordCounts = new int[INITIAL_TEMPLATE_ARRAY_SIZE];
    private int[] dataRecordCounts = new int[INITIAL_TEMPLATE_ARRAY_SIZE];

    // whether some templates could not be tracked because the template index was full
    private boolean incomplete;

    public FlowStoreMetaV2Builder(int maxTemplateIndexSize, boolean optionsRecordCountReliable) {
        if (maxTemplateIndexSize < 0) {
            throw new IllegalArgumentException("maxTemplateIndexSize is negative: " + maxTemplateIndexSize);
        }
        this.maxTemplateIndexSize = maxTemplateIndexSize;

        this.optionsRecordCountReliable = optionsRecordCountReliable;
    }

    public FlowStoreMetaV2 build() {
        // Trimmed copies, so the built metadata does not share the builder's arrays and is
        // unaffected by later additions.
        TemplateKey[] templateKeys = Arrays.copyOf(this.templateKeys, templateCount);
        int[] templateRecordCounts = Arrays.copyOf(this.templateRecordCounts, templateCount);
        int[] dataRecordCounts = Arrays.copyOf(this.dataRecordCounts, templateCount);

        return new FlowStoreMetaV2Impl(flowTemplateCount, flowRecordCount, optionsTemplateCount, optionsRecordCount,
                optionsRecordCountReliable, new TemplateIndex(nf1RecordCount, nf5RecordCount, nf7RecordCount, templateKeys,
                templateRecordCounts, dataRecordCounts, incomplete));
    }

    /**
     * Accepts only NetFlow v1, v5 and v7; any other version throws, and a null version throws
     * NullPointerException from the switch.
     */
    public void addFlowRecordCount(FlowVersion flowVersion, int count) {
        switch (flowVersion) {
            case NETFLOW_V1:
                nf1RecordCount += count;
                break;

            case NETFLOW_V5:
                nf5RecordCount += count;
                break;

            case NETFLOW_V7:
                nf7RecordCount += count;
                break;

            default:
                throw new RuntimeException("unhandled version: " + flowVersion);
        }

        // These per-version records also feed the same flowRecordCount total that non-options
        // template data records add to.
        flowRecordCount += count;
    }

    public void addTemplate(FlowVersion flowVersion, boolean options, ByteBuffer templateData) {
        if (flowVersion == null) {
            throw new IllegalArgumentException("flowVersion is null");
        }
        if (templateData == null) {
            throw new IllegalArgumentException("templateData is null");
        }
        if (!flowVersion.isFlexible()) {
            throw new IllegalArgumentException("flow version is not template-based");
        }

        // Totals are updated before the index lookup, so they stay exact even when this template
        // cannot be tracked.
        if (options) {
            ++optionsTemplateCount;
        }
        else {
            ++flowTemplateCount;
        }

        int index = getIndex(new TemplateKey(flowVersion, options, templateData));
        if (index >= 0) {
            // Counts repeated additions of the same template: adding one template three times
            // gives 3 here, and also adds 3 to the flow or options template total.
            ++templateRecordCounts[index];
        }
        else {
            // The key is new and the index is full. The flag tells the built TemplateIndex that
            // its per-template counts do not cover every template.
            incomplete = true;
        }
    }

    public void addDataRecordCount(FlowVersion flowVersion, boolean options, ByteBuffer templateData, int recordCount) {
        if (flowVersion == null) {
            throw new IllegalArgumentException("flowVersion is null");
        }
        if (templateData == null) {
            throw new IllegalArgumentException("templateData is null");
        }
        if (recordCount < 0) {
            throw new IllegalArgumentException("recordCount is negative: " + recordCount);
        }
        if (!flowVersion.isFlexible()) {
            throw new IllegalArgumentException("flow version is not template-based");
        }

        // Options data records go to optionsRecordCount; all other data records go to
        // flowRecordCount.
        if (options) {
            optionsRecordCount += recordCount;
        }
        else {
            flowRecordCount += recordCount;
        }

        // Data for a template that was never passed to addTemplate still claims a slot, leaving
        // its templateRecordCounts entry at 0.
        int index = getIndex(new TemplateKey(flowVersion, options, templateData));
        if (index >= 0) {
            dataRecordCounts[index] += recordCount;
        }
        else {
            incomplete = true;
        }
    }

    public int getFlowTemplateCount() {
        return flowTemplateCount;
    }

    public int getFlowRecordCount() {
        return flowRecordCount;
    }

    public int getOptionsTemplateCount() {
        return optionsTemplateCount;
    }

    public int getOptionsRecordCount() {
        return optionsRecordCount;
    }

    /**
     * @param templateKey the template key to return the index of
     * @return the index of the specified template key, or -1 if the template key is not existing and no more can be
     *         tracked.
     */
    private int getIndex(TemplateKey templateKey) {
        Integer index = templateIndexMap.get(templateKey);
        if (index == null) {
            // The limit applies only to new keys; keys already in the map keep resolving to their
            // slots after the index is full.
            if (templateCount >= maxTemplateIndexSize) {
                // no more templates can be tracked
                return -1;
            }

            // new template, add it to map and find index where it will be stored
            int i = templateCount++;

            // grow capacity if necessary
            int size = templateKeys.length;
            if (i >= size) {
                // grow by 50%
                int newSize = size + (size >> 1);
                templateKeys = Arrays.copyOf(templateKeys, newSize);
                templateRecordCounts = Arrays.copyOf(templateRecordCounts, newSize);
                dataRecordCounts = Arrays.copyOf(dataRecordCounts, newSize);
            }

            templateKeys[i] = templateKey;

            index = i;
            // Later calls with an equal key, as judged by TemplateKey's equals and hashCode, reuse
            // this slot instead of claiming a new one.
            templateIndexMap.put(templateKey, index);
        }

        return index;
    }

    @Override
    public String toString() {
        // Lists the tracked templates in slot order, separated by ';' and enclosed in braces.
        StringBuilder templates = new StringBuilder("{");
        for (int i = 0; i < templateCount; ++i) {
            if (i > 0) {
                templates.append(';');
            }
            templates.append(String.format("templateData=%s,templateRecordCount=%s,dataRecordCount=%s", templateKeys[i], templateRecordCounts[i], dataRecordCounts[i]));
        }
        templates.append("}");

        return "FlowStoreMetaV2Builder[" +
                "flowTemplateCount=" + flowTemplateCount +
                ",flowRecordCount=" + flowRecordCount +
                ",optionsTemplateCount=" + optionsTemplateCount +
                ",optionsRecordCount=" + optionsRecordCount +
                ",nf1RecordCount=" + nf1RecordCount +
                ",nf5RecordCount=" + nf5RecordCount +
                ",nf7RecordCount=" + nf7RecordCount +
                ",templates=" + templates +
                "]";
    }
}
