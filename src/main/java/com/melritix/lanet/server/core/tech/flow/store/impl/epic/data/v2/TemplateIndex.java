package com.melritix.lanet.server.core.tech.flow.store.impl.epic.data.v2;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.lanet.commons.core.tech.flow.data.BareTemplate;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.ipfix.IpfixUtils;
import com.melritix.lanet.commons.core.tech.flow.data.netflow9.NF9Utils;
import com.melritix.lanet.commons.core.tech.flow.filter.TemplateFilter;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.data.FlowTemplates;

import net.jcip.annotations.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Immutable summary of one block's records: counts for NetFlow v1, v5 and v7, plus parallel arrays
 * with one entry per template (key, template record count, data record count). The arrays are
 * stored as given.
 */
@Immutable
final class TemplateIndex {
    static final class TemplateKey {
        private final FlowVersion flowVersion;

        /** Whether this identifies an options data template. */
        private final boolean options;

        /**
         * The template data buffer, parsed lazily into a {@link BareTemplate}.
         */
        private final ByteBuffer templateData;

        /**
         * Lazily parsed cache. Racing threads may each parse, and the last write wins; volatile
         * makes a published template visible to other threads.
         */
        private volatile BareTemplate template;

        public TemplateKey(FlowVersion flowVersion, boolean options, ByteBuffer templateData) {
            if (flowVersion == null) { throw new IllegalArgumentException("flowVersion is null"); }
            if (templateData == null) { throw new IllegalArgumentException("templateData is null"); }
            this.flowVersion = flowVersion;
            this.options = options;
            this.templateData = templateData;
        }

        public FlowVersion getFlowVersion() {
            return flowVersion;
        }

        public boolean getOptions() {
            return options;
        }

        public ByteBuffer getTemplateData() {
            return templateData;
        }

        /**
         * Parses on first use only. A failed parse throws and leaves the cache null, so the next
         * call parses again.
         */
        public BareTemplate getTemplate() throws InvalidDataException {
            BareTemplate template = this.template;
            if (template == null) {
                switch (flowVersion) {
                case NETFLOW_V9:
                    template = NF9Utils.parseBareTemplate(templateData, options);
                    break;
                case IPFIX:
                    template = IpfixUtils.parseBareTemplate(templateData, options);
                    break;
                default:
                    // Only NETFLOW_V9 and IPFIX keys are parseable; fromBytes never produces any
                    // other version.
                    throw new RuntimeException("unhandled flow version: " + flowVersion);
                }
                this.template = template;
            }
            return template;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof TemplateKey)) { return false; }

            TemplateKey k = (TemplateKey)o;
            // Equality uses the same three fields as hashCode; how templateData compares is
            // decided by its own equals.
            return ((options == k.options) && flowVersion.equals(k.flowVersion) && templateData.equals(k.templateData));
        }

        @Override
        public int hashCode() {
            // options contributes only the lowest bit. Two keys that differ only in options
            // therefore differ in hash by 1.
            return flowVersion.hashCode() ^ (options ? 1 : 0) ^ templateData.hashCode();
        }

        @Override
        public String toString() {
            return "TemplateKey[flowVersion=" + flowVersion + ",options=" + options + ",templateData=" + templateData + "]";
        }
    }

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Bit 0 of the index info word marks an incomplete index.
     */
    private static final int INDEX_INFO_FIELD_INCOMPLETE_FLAG = 1 << 0;
    /**
     * Template info word: bit 0 marks options, bit 1 marks IPFIX, and a clear bit 1 means
     * NETFLOW_V9. An IPFIX options template stores 3.
     */
    private static final int TEMPLATE_INFO_FIELD_OPTIONS_FLAG = 1 << 0;
    private static final int TEMPLATE_INFO_FIELD_IPFIX_FLAG = 1 << 1;
    /**
     * The minimal template index: empty and marked incomplete.
     */
    public static final TemplateIndex INCOMPLETE_EMPTY_TEMPLATE_INDEX = new TemplateIndex(0, 0, 0, new TemplateKey[0],
        new int[0], new int[0], true);

    private final int nf1RecordCount;
    private final int nf5RecordCount;
    private final int nf7RecordCount;
    private final TemplateKey[] templateKeys;
    private final int[] templateRecordCounts;
    private final int[] dataRecordCounts;
    private final boolean incomplete;

    /**
     * All three arrays must have the same length, since index i refers to the same template in
     * each. Counts are not range-checked.
     */
    public TemplateIndex(int nf1RecordCount, int nf5RecordCount, int nf7RecordCount, TemplateKey[] templateKeys, int[] templateRecordCounts,
            int[] dataRecordCounts, boolean incomplete) {
        if (templateKeys == null) { throw new IllegalArgumentException("templateKeys is null"); }
        if (templateRecordCounts == null) { throw new IllegalArgumentException("templateRecordCounts is null"); }
        if (dataRecordCounts == null) { throw new IllegalArgumentException("dataRecordCounts is null"); }
        if ((templateKeys.length != templateRecordCounts.length) || (templateKeys.length != dataRecordCounts.length)) {
            throw new IllegalArgumentException("mismatched array lengths");
        }

        this.nf1RecordCount = nf1RecordCount;
        this.nf5RecordCount = nf5RecordCount;
        this.nf7RecordCount = nf7RecordCount;
        this.templateKeys = templateKeys;
        this.templateRecordCounts = templateRecordCounts;
        this.dataRecordCounts = dataRecordCounts;
        this.incomplete = incomplete;
    }

    /**
     * Layout: five ints (info, nf1, nf5, nf7, templateCount), then per template four ints (info,
     * template count, data count, data length) followed by the data bytes. With four-byte ints,
     * one template with 10 data bytes takes 20 + 16 + 10 = 46 bytes.
     */
    public static TemplateIndex fromBytes(ByteBuffer buffer) throws InvalidDataException {
        try {
            CursorByteBuffer cursor = buffer.cursor();
            int indexInfo = cursor.getInt();
            boolean incomplete = ((indexInfo & INDEX_INFO_FIELD_INCOMPLETE_FLAG) != 0);
            int nf1RecordCount = cursor.getInt();
            int nf5RecordCount = cursor.getInt();
            int nf7RecordCount = cursor.getInt();
            int templateCount = cursor.getInt();
            // A negative templateCount throws here and is reported through the catch below.
            TemplateKey[] templateKeys = new TemplateKey[templateCount];
            int[] templateRecordCounts = new int[templateCount];
            int[] dataRecordCounts = new int[templateCount];
            for (int i = 0; i < templateCount; ++i) {
                int templateInfoField = cursor.getInt();
                boolean options = ((templateInfoField & TEMPLATE_INFO_FIELD_OPTIONS_FLAG) != 0);
                // Any version without the IPFIX bit is read as NETFLOW_V9, matching toBytes.
                FlowVersion flowVersion = (((templateInfoField & TEMPLATE_INFO_FIELD_IPFIX_FLAG) != 0) ? FlowVersion.IPFIX : FlowVersion.NETFLOW_V9);
                templateRecordCounts[i] = cursor.getInt();
                dataRecordCounts[i] = cursor.getInt();
                int templateDataLength = cursor.getInt();
                ByteBuffer templateData = cursor.viewRelative(templateDataLength).compactCopy();
                templateKeys[i] = new TemplateKey(flowVersion, options, templateData);
            }

            // Trailing bytes are rejected, so a length mismatch cannot pass silently.
            if (cursor.position() != cursor.length()) { throw new InvalidDataException(String.format("did not consume entire buffer; %,d != %,d",
                cursor.position(), cursor.length())); }
            return new TemplateIndex(nf1RecordCount, nf5RecordCount, nf7RecordCount, templateKeys, templateRecordCounts, dataRecordCounts, incomplete);
        } catch (Exception e) {
            // Every failure, including the one thrown just above, is rewrapped here with an empty
            // message and the cause attached.
            throw new InvalidDataException("", e);
        }
    }

    /**
     * Writes the exact layout fromBytes reads. The field order in both methods must change
     * together.
     */
    public void toBytes(CursorByteBuffer buffer) {
        int infoField = (incomplete ? INDEX_INFO_FIELD_INCOMPLETE_FLAG : 0);
        buffer.putInt(infoField);
        buffer.putInt(nf1RecordCount);
        buffer.putInt(nf5RecordCount);
        buffer.putInt(nf7RecordCount);
        buffer.putInt(templateKeys.length);
        for (int i = 0; i < templateKeys.length; ++i) {
            TemplateKey key = templateKeys[i];
            // The flags occupy distinct bits, so adding them equals OR-ing them.
            int templateInfoField = (key.getOptions() ? TEMPLATE_INFO_FIELD_OPTIONS_FLAG : 0)
                + ((key.getFlowVersion() == FlowVersion.IPFIX) ? TEMPLATE_INFO_FIELD_IPFIX_FLAG : 0);
            buffer.putInt(templateInfoField);
            buffer.putInt(templateRecordCounts[i]);
            buffer.putInt(dataRecordCounts[i]);
            ByteBuffer templateData = key.getTemplateData();
            buffer.putInt(templateData.length());
            buffer.put(templateData);
        }
    }

    /**
     * @return {@code true} if the index record contains at least one template record matching the given filter; {@code false} if the index is complete and does
     *         not contain any such matching templates; {@code null} if the index is incomplete and we cannot determine for certain whether the entire block
     *         contains any matching template records
     * @throws IllegalArgumentException
     *             if {@code templateFilter} is {@code null}
     */
    public Boolean hasTemplateRecord(TemplateFilter templateFilter) {
        // Entries with a zero template record count are never parsed. A template that fails to
        // parse is logged and treated as non-matching.
        if (templateFilter == null) { throw new IllegalArgumentException("templateFilter is null"); }

        // Return as early as possible.
        int templateCount = this.templateKeys.length;
        for (int i = 0; i < templateCount; ++i) {
            try {
                if ((this.templateRecordCounts[i] > 0) && templateFilter.accept(this.templateKeys[i].getTemplate())) { return true; }
            } catch (Exception e) {
                LOGGER.error("failed to parse template", e);
            }
        }

        // If we only got a subset of the data, we cannot say for sure
        // that there are no matching records.
        if (this.incomplete) { return null; }

        return false;
    }

    /**
     * @return {@code true} if the index record contains at least one data record matching the given filter; {@code false} if the index is complete and does not
     *         contain any such matching data records; {@code null} if the index is incomplete and we cannot determine for certain whether the entire block
     *         contains any matching data records
     * @throws IllegalArgumentException
     *             if {@code templateFilter} is {@code null}
     */
    public Boolean hasDataRecord(TemplateFilter templateFilter) {
        if (templateFilter == null) { throw new IllegalArgumentException("templateFilter is null"); }

        // Return as early as possible.
        int templateCount = this.templateKeys.length;
        // && binds tighter than ||, so each count check pairs with its own filter test. The fixed
        // V1/V5/V7 templates stand in for versions that carry no template of their own.
        if ((this.nf1RecordCount > 0) && templateFilter.accept(FlowTemplates.V1_BARE_TEMPLATE) || (this.nf5RecordCount > 0)
            && templateFilter.accept(FlowTemplates.V5_BARE_TEMPLATE) || (this.nf7RecordCount > 0) && templateFilter.accept(FlowTemplates.V7_BARE_TEMPLATE)) { return true; }

        // Only entries with data records are checked, so a template seen without any data never
        // matches here.
        for (int i = 0; i < templateCount; ++i) {
            try {
                if ((this.dataRecordCounts[i] > 0) && templateFilter.accept(this.templateKeys[i].getTemplate())) { return true; }
            } catch (Exception e) {
                LOGGER.error("failed to parse template", e);
            }
        }

        if (this.incomplete) { return null; }

        return false;
    }

    /**
     * @return the number of template records contained in the index record matching the given filter; {@code null} if the index is incomplete and we cannot
     *         provide an accurate count
     * @throws IllegalArgumentException
     *             if {@code templateFilter} is {@code null}
     */
    public Integer getTemplateRecordCount(TemplateFilter templateFilter) {
        if (templateFilter == null) { throw new IllegalArgumentException("templateFilter is null"); }

        // Unlike hasTemplateRecord, an incomplete index gives no partial count, even when matches
        // exist.
        if (incomplete) return null;

        int templateRecordCount = 0;
        int templateCount = templateKeys.length;
        for (int i = 0; i < templateCount; ++i) {
            try {
                int count = this.templateRecordCounts[i];
                // Unparseable templates are logged and left out of the sum.
                if ((count > 0) && templateFilter.accept(this.templateKeys[i].getTemplate())) {
                    templateRecordCount += count;
                }
            } catch (Exception e) {
                LOGGER.error("failed to parse template", e);
            }
        }

        return templateRecordCount;
    }

    /**
     * @return the number of data records contained in the index record matching the given filter; {@code null} if the index is incomplete and we cannot
     *         provide an accurate count
     * @throws IllegalArgumentException
     *             if {@code templateFilter} is {@code null}
     */
    public Integer getDataRecordCount(TemplateFilter templateFilter) {
        if (templateFilter == null) { throw new IllegalArgumentException("templateFilter is null"); }

        // Incomplete returns null before the fixed NetFlow counts are added.
        if (incomplete) return null;

        int dataRecordCount = 0;
        if ((this.nf1RecordCount > 0) && templateFilter.accept(FlowTemplates.V1_BARE_TEMPLATE)) {
            dataRecordCount += this.nf1RecordCount;
        }
        if ((this.nf5RecordCount > 0) && templateFilter.accept(FlowTemplates.V5_BARE_TEMPLATE)) {
            dataRecordCount += this.nf5RecordCount;
        }
        if ((this.nf7RecordCount > 0) && templateFilter.accept(FlowTemplates.V7_BARE_TEMPLATE)) {
            dataRecordCount += this.nf7RecordCount;
        }

        int templateCount = templateKeys.length;
        for (int i = 0; i < templateCount; ++i) {
            try {
                int count = this.dataRecordCounts[i];
                if ((count > 0) && templateFilter.accept(this.templateKeys[i].getTemplate())) {
                    dataRecordCount += count;
                }
            } catch (Exception e) {
                LOGGER.error("failed to parse template", e);
            }
        }

        return dataRecordCount;
    }

    @Override
    public String toString() {
        StringBuilder templates = new StringBuilder();
        templates.append('{');
        for (int i = 0; i < this.templateKeys.length; ++i) {
            if (i > 0) { templates.append(';'); }

            templates.append(String.format("templateData=%s,templateRecordCount=%s,dataRecordCount=%s", this.templateKeys[i], this.templateRecordCounts[i],
                this.dataRecordCounts[i]));
        }
        templates.append("}");
        return "TemplateIndex[" + ",nf1RecordCount=" + this.nf1RecordCount + ",nf5RecordCount=" + this.nf5RecordCount + ",nf7RecordCount=" + this.nf7RecordCount
            + ",templates=" + templates + "]";
    }
}
