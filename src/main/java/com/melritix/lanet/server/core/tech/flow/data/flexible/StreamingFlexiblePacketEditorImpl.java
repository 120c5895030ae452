/*
 * Edits a flexible flow packet in two passes driven by an EditorHandler. In the first pass the
 * handler is asked, top down, whether to retain, discard, descend into or replace the packet, each
 * set and each template or data record, and the answers are folded into a tree of Context nodes.
 * In the second pass the packet bytes are rebuilt by reading the same sets and records again in
 * the same order alongside that tree. Uniform subtrees collapse to a shared RETAIN or DISCARD
 * leaf, so an unchanged packet comes back as the same object and a fully dropped one as null. Sets
 * and records are matched to contexts only by position, so both passes must see the same parse of
 * the packet.
 */
package com.melritix.lanet.server.core.tech.flow.data.flexible;

import com.melritix.commons.io.buffer.ByteBuffer;
import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.io.buffer.ImmutableByteBufferBuilder;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecord;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;
import com.melritix.lanet.commons.core.tech.flow.store.FlowVersion;
import com.melritix.lanet.server.core.tech.flow.data.FlowPackets;
import com.melritix.lanet.server.core.tech.flow.data.PacketErrorHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StreamingFlexiblePacketEditorImpl implements StreamingFlexiblePacketEditor {

    /**
     * Passed to every parse of sets and records, in both the decision pass and the rewrite pass.
     */
    private final PacketErrorHandler packetErrorHandler;

    public StreamingFlexiblePacketEditorImpl(PacketErrorHandler packetErrorHandler) {
        ValidationUtils.checkNull(packetErrorHandler);
        this.packetErrorHandler = packetErrorHandler;
    }

    /**
     * Builds the decision tree and then rewrites from it: returns the input packet itself when
     * nothing changes, null when everything is discarded, and otherwise a newly interpreted
     * packet. Any exception from either pass, including the RuntimeExceptions thrown for illegal
     * actions, is wrapped in an InvalidDataException whose message is the band path's string form.
     * The argument checks run before the try, so they escape as IllegalArgumentException.
     */
    @Override
    public FlexibleFlowPacket process(EditorHandler handler, FlexibleFlowPacket packet,
                                      BandPath<String, ExporterId> bandPath, long startTime) throws InvalidDataException {
        if (handler == null) {
            throw new IllegalArgumentException("handler is null");
        }
        if (packet == null) {
            throw new IllegalArgumentException("packet is null");
        }
        if (bandPath == null) {
            throw new IllegalArgumentException("exporterId is null");
        }

        try {
            Context context = buildPacketContext(handler, packet, bandPath, startTime);
            FlexibleFlowPacket editedPacket = rewritePacket(packet, context, bandPath, startTime);

            return editedPacket;
        } catch (Exception e) {
            throw new InvalidDataException("" + bandPath, e);
        }
    }

    /**
     * Runs only the decision pass and flattens the collapsed tree into a pre-order list, so
     * callers can see what the editor would do without building bytes. Example: one set whose
     * records all stay, plus a second set with one kept and one dropped record, gives
     * [DESCEND_INTO, RETAIN, DESCEND_INTO, RETAIN, DISCARD], because the first set collapses to a
     * single RETAIN.
     */
    List<EditorAction> getReducedEditorActions(EditorHandler handler, FlexibleFlowPacket packet,
                                               BandPath<String, ExporterId> bandPath, long startTime) {
        if (handler == null) {
            throw new IllegalArgumentException("handler is null");
        }
        if (packet == null) {
            throw new IllegalArgumentException("packet is null");
        }
        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }

        Context context = buildPacketContext(handler, packet, bandPath, startTime);
        List<EditorAction> actions = new ArrayList<EditorAction>();
        getReducedEditorActions(context, actions);

        return actions;
    }

    private void getReducedEditorActions(Context context, List<EditorAction> actions) {
        if (context == null) {
            throw new IllegalArgumentException("context is null");
        }
        if (actions == null) {
            throw new IllegalArgumentException("actions is null");
        }

        EditorAction action = context.getAction();
        actions.add(action);

        // Only compound nodes have children, and getChildren on a leaf throws, so recursion must
        // stop at leaves.
        if (action == EditorAction.DESCEND_INTO) {
            for (Context child : context.getChildren()) {
                getReducedEditorActions(child, actions);
            }
        }
    }

    /**
     * Start of the decision pass. The handler's packet answer is final for RETAIN and DISCARD. For
     * DESCEND_INTO each set gets its own context in packet order, and three flags record whether
     * any set subtree keeps, drops or replaces something, so that resolveContext can collapse the
     * packet node.
     */
    private Context buildPacketContext(EditorHandler handler, FlexibleFlowPacket packet,
                                       BandPath<String, ExporterId> bandPath, long startTime) {
        if (handler == null) {
            throw new IllegalArgumentException("handler is null");
        }
        if (packet == null) {
            throw new IllegalArgumentException("packet is null");
        }
        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }

        EditorAction action = handler.packet(packet, bandPath);
        switch (action) {
            case RETAIN:
                return RETAIN_CONTEXT;
            case DISCARD:
                return DISCARD_CONTEXT;
            case DESCEND_INTO:
                List<Context> children = new ArrayList<Context>();

                boolean hasRetain = false;
                boolean hasDiscard = false;
                boolean hasReplace = false;

                // rewritePacket repeats this same call, and appendSets pairs its results with
                // these children by index, so the order here fixes the pairing.
                for (FlexibleSet set : packet.getSets(packetErrorHandler)) {
                    Context context;
                    if (set instanceof FlexibleTemplateSet) {
                        context = buildTemplateSetContext(handler, (FlexibleTemplateSet) set);
                    } else if (set instanceof FlexibleDataSet) {
                        context = buildDataSetContext(handler, (FlexibleDataSet) set, bandPath, startTime);
                    } else {
                        // Only template and data sets can be edited; any other set type aborts the
                        // whole edit.
                        throw new RuntimeException("unhandled set type: " + set.getClass().getName());
                    }

                    children.add(context);

                    // A child compound context reports the flags of its whole subtree, so a set
                    // with mixed records marks the packet as having both kept and dropped content.
                    if (context.hasRetain()) {
                        hasRetain = true;
                    }

                    if (context.hasDiscard()) {
                        hasDiscard = true;
                    }

                    if (context.hasReplace()) {
                        hasReplace = true;
                    }
                }

                return resolveContext(children, null, hasRetain, hasDiscard, hasReplace);
            // Replacement is offered only for individual records, never for a whole packet or set.
            case REPLACE:
                throw new RuntimeException("invalid editor action for packet: " + action);
            default:
                throw new RuntimeException("unhandled editor action: " + action);
        }
    }

    /**
     * Asks the handler about a template set and, when descending, about each template record in
     * turn. Records are leaves and may only be retained, dropped or replaced. The resulting
     * compound node carries no template, because template records are parsed without one.
     */
    private Context buildTemplateSetContext(EditorHandler handler, FlexibleTemplateSet templateSet) {
        if (handler == null) {
            throw new IllegalArgumentException("handler is null");
        }
        if (templateSet == null) {
            throw new IllegalArgumentException("templateSet is null");
        }

        EditorAction action = handler.templateSet(templateSet);
        switch (action) {
            case RETAIN:
                return RETAIN_CONTEXT;
            case DISCARD:
                return DISCARD_CONTEXT;
            case DESCEND_INTO:
                List<Context> children = new ArrayList<Context>();

                boolean hasRetain = false;
                boolean hasDiscard = false;
                boolean hasReplace = false;

                for (TemplateRecord templateRecord : templateSet.getTemplateRecords(packetErrorHandler)) {
                    EditorAction childAction = handler.templateRecord(templateRecord);
                    switch (childAction) {
                        case RETAIN:
                            children.add(RETAIN_CONTEXT);
                            hasRetain = true;
                            break;
                        case DISCARD:
                            children.add(DISCARD_CONTEXT);
                            hasDiscard = true;
                            break;
                        case DESCEND_INTO:
                            throw new IllegalStateException("can't descend into template record");
                        case REPLACE:
                            try {
                                // Fetched right after this record's REPLACE answer and before the
                                // next record is offered, so the replacement belongs to the record
                                // just seen. A failure here fails the whole edit.
                                TemplateRecord replacement = handler.getReplacementTemplateRecord();
                                Context replaceContext = new ReplaceContext<TemplateRecord>(replacement);
                                children.add(replaceContext);
                                hasReplace = true;
                            } catch (InvalidDataException e) {
                                throw new RuntimeException("error getting replacement data record");
                            }
                            break;
                        default:
                            throw new RuntimeException("unhandled editor action: " + childAction);
                    }
                }

                return resolveContext(children, null, hasRetain, hasDiscard, hasReplace);
            case REPLACE:
                throw new RuntimeException("invalid editor action for template set: " + action);
            default:
                throw new RuntimeException("unhandled editor action: " + action);
        }
    }

    /**
     * Works like the template set case, except that data records can only be parsed with a
     * template, which the handler must supply when asked to descend. That template is stored on
     * the compound node so that appendSets can parse the same records again with it during the
     * rewrite.
     */
    private Context buildDataSetContext(EditorHandler handler, FlexibleDataSet dataSet,
                                        BandPath<String, ExporterId> bandPath, long startTime) {
        if (handler == null) {
            throw new IllegalArgumentException("handler is null");
        }
        if (dataSet == null) {
            throw new IllegalArgumentException("dataSet is null");
        }
        if (bandPath == null) {
            throw new IllegalArgumentException("bandPath is null");
        }

        EditorAction action = handler.dataSet(dataSet);
        switch (action) {
            case RETAIN:
                return RETAIN_CONTEXT;
            case DISCARD:
                return DISCARD_CONTEXT;
            case DESCEND_INTO:
                Template template = handler.getTemplate(dataSet);
                if (template == null) {
                    throw new IllegalStateException(
                            "template required to descend into data set");
                }

                List<Context> children = new ArrayList<Context>();

                boolean hasRetain = false;
                boolean hasDiscard = false;
                boolean hasReplace = false;

                // appendSets passes the same template, band path and start time again, so the
                // rewrite reads the records these children were decided for.
                for (DataRecord dataRecord : dataSet.getDataRecords(template, bandPath, startTime, packetErrorHandler)) {
                    EditorAction childAction = handler.dataRecord(dataRecord);
                    switch (childAction) {
                        case RETAIN:
                            children.add(RETAIN_CONTEXT);
                            hasRetain = true;
                            break;
                        case DISCARD:
                            children.add(DISCARD_CONTEXT);
                            hasDiscard = true;
                            break;
                        case DESCEND_INTO:
                            throw new IllegalStateException("can't descend into data record");
                        case REPLACE:
                            try {
                                DataRecord replacement = handler.getReplacementDataRecord();
                                Context replaceContext = new ReplaceContext<DataRecord>(replacement);
                                children.add(replaceContext);
                                hasReplace = true;
                            } catch (InvalidDataException e) {
                                throw new RuntimeException("error getting replacement data record");
                            }
                            break;
                        default:
                            throw new RuntimeException("unhandled editor action: " + childAction);
                    }
                }

                return resolveContext(children, template, hasRetain, hasDiscard, hasReplace);
            case REPLACE:
                throw new RuntimeException("invalid editor action for data set: " + action);
            default:
                throw new RuntimeException("unhandled editor action: " + action);
        }
    }

    /**
     * Collapses a node. With nothing dropped or replaced below, the subtree is kept as is and
     * becomes RETAIN. With nothing kept or replaced, it becomes DISCARD. Only a mix, or any
     * replacement, needs a CompoundContext. Examples: [RETAIN, RETAIN] gives RETAIN, [DISCARD,
     * DISCARD] gives DISCARD, and [RETAIN, DISCARD] or [REPLACE] give compound nodes. An empty
     * child list has every flag false and becomes RETAIN, so CompoundContext's non-empty rule is
     * never broken from here.
     */
    private static Context resolveContext(List<Context> children, Template template,
                                          boolean hasRetain, boolean hasDiscard, boolean hasReplace) {
        if (children == null) {
            throw new IllegalArgumentException("children is null");
        }

        if (!hasDiscard && !hasReplace) {
            return RETAIN_CONTEXT;
        }

        if (!hasRetain && !hasReplace) {
            return DISCARD_CONTEXT;
        }

        return new CompoundContext(children, template, hasRetain, hasDiscard, hasReplace);
    }

    /**
     * Second pass. For a compound packet context the header bytes are copied unchanged, each set
     * is then copied, skipped or rebuilt, and the result is parsed back into a packet so callers
     * get the same kind of object as for a received one.
     */
    private FlexibleFlowPacket rewritePacket(FlexibleFlowPacket packet, Context context,
                                             BandPath<String, ExporterId> bandPath, long startTime) throws InvalidDataException {
        switch (context.getAction()) {
            case RETAIN:
                return packet;
            case DISCARD:
                return null;
            case DESCEND_INTO:
                ByteBuffer packetBuffer = packet.getBuffer();

                ImmutableByteBufferBuilder buffer = new ImmutableByteBufferBuilder(packetBuffer.length());
                buffer.put(packetBuffer, 0, packet.getHeaderLength());

                appendSets(buffer, packet.getSets(packetErrorHandler).iterator(), context.getChildren().iterator(),
                        bandPath, startTime);

                // buffer.position() is the total number of bytes written, header included, which
                // is what the IPFIX message length at offset 2 counts. For other flow versions no
                // header field is updated here.
                if (packet.getFlowVersion() == FlowVersion.IPFIX) {
                    // rewrite the message length field of the IPFIX header
                    buffer.putShort(2, buffer.position());
                }

                // The cast assumes the rebuilt bytes are interpreted as the same flexible kind of
                // packet as the input.
                return (FlexibleFlowPacket) FlowPackets.interpret(buffer.freeze(), packetErrorHandler);
            case REPLACE:
                throw new RuntimeException("invalid editor action for packet: "
                        + context.getAction());
            default:
                throw new RuntimeException("unhandled editor action: " + context.getAction());
        }
    }

    /**
     * Walks sets and their contexts in lockstep. Retained sets are copied whole from their
     * original bytes, discarded ones are skipped, and compound ones are rebuilt record by record
     * with a new length. An empty set list is rejected. If contexts run short, contexts.next()
     * throws NoSuchElementException; leftover contexts are caught after the loop.
     */
    private void appendSets(CursorByteBuffer buffer, Iterator<? extends FlexibleSet> sets,
                            Iterator<Context> contexts, BandPath<String, ExporterId> bandPath, long startTime) {
        if (!sets.hasNext()) {
            throw new IllegalArgumentException("sets is empty");
        }

        while (sets.hasNext()) {
            FlexibleSet set = sets.next();
            Context context = contexts.next();
            switch (context.getAction()) {
                case RETAIN:
                    buffer.put(set.getBuffer());
                    break;
                case DISCARD:
                    break;
                case DESCEND_INTO:
                    // start marks the set header, so the length computed below covers the 4-byte
                    // header (two-byte id and two-byte length) plus the records.
                    int start = buffer.position();
                    // set id, then room for the set length written once the records are in
                    buffer.putShort(set.getSetId());
                    buffer.advance(2);
                    if (set instanceof FlexibleTemplateSet) {
                        appendTemplateRecords(buffer, ((FlexibleTemplateSet) set)
                                .getTemplateRecords(packetErrorHandler).iterator(), context
                                .getChildren().iterator());
                    } else {
                        // Any set that reached DESCEND_INTO is a template or data set, because
                        // other types were rejected while the contexts were built, so this cast
                        // holds.
                        appendDataRecords(buffer, ((FlexibleDataSet) set)
                                        .getDataRecords(context.getTemplate(), bandPath, startTime, packetErrorHandler).iterator(),
                                context.getChildren().iterator());
                    }

                    // NetFlow v9 example: a 4-byte header plus 10 bytes of records gives 14,
                    // remainder 2, so 2 bytes are skipped as padding and the written length is 16.
                    // IPFIX sets get no padding here.
                    int setLength = buffer.position() - start;
                    if (set.getFlowVersion() == FlowVersion.NETFLOW_V9) {
                        // make sure the set is padded to multiple of 4
                        int remainder = setLength % 4;
                        if (remainder != 0) {
                            int padding = 4 - remainder;
                            buffer.advance(padding);
                            setLength += padding;
                        }
                    }
                    // Written last, into the two bytes skipped after the set id, once the final
                    // length including padding is known.
                    buffer.putShort(start + 2, setLength);
                    break;
                case REPLACE:
                    throw new RuntimeException("invalid editor action for set: "
                            + context.getAction());
                default:
                    throw new RuntimeException("unhandled editor action: " + context.getAction());
            }
        }

        if (contexts.hasNext()) {
            throw new RuntimeException("mismatched number of sets and contexts");
        }
    }

    /**
     * Pairs each template record with its leaf context by position. Retained records are copied
     * from their original bytes, discarded ones are left out, and replaced ones are written from
     * the replacement's bytes. As with sets, too few contexts make next() throw and too many are
     * reported after the loop.
     */
    private void appendTemplateRecords(CursorByteBuffer buffer,
                                       Iterator<? extends TemplateRecord> templateRecords, Iterator<Context> contexts) {
        if (!templateRecords.hasNext()) {
            throw new IllegalArgumentException("templateRecords is empty");
        }

        while (templateRecords.hasNext()) {
            TemplateRecord templateRecord = templateRecords.next();
            Context context = contexts.next();
            switch (context.getAction()) {
                case RETAIN:
                    buffer.put(templateRecord.getBuffer());
                    break;
                case DISCARD:
                    break;
                case DESCEND_INTO:
                    throw new IllegalStateException("can't descend into template record");
                case REPLACE:
                    // The unchecked cast holds because buildTemplateSetContext creates only
                    // ReplaceContext<TemplateRecord> under a template set.
                    ReplaceContext<TemplateRecord> replaceContext = (ReplaceContext<TemplateRecord>) context;
                    TemplateRecord replacement = replaceContext.getReplacement();
                    buffer.put(replacement.getBuffer());
                    break;
                default:
                    throw new RuntimeException("unhandled editor action: " + context.getAction());
            }
        }

        if (contexts.hasNext()) {
            throw new RuntimeException("mismatched number of template records and contexts");
        }
    }

    /**
     * Same pairing as for template records, applied to records parsed with the data set's stored
     * template.
     */
    private void appendDataRecords(CursorByteBuffer buffer, Iterator<? extends DataRecord> dataRecords,
                                   Iterator<Context> contexts) {
        if (!dataRecords.hasNext()) {
            throw new IllegalArgumentException("dataRecords is empty");
        }

        while (dataRecords.hasNext()) {
            DataRecord dataRecord = dataRecords.next();
            Context context = contexts.next();
            switch (context.getAction()) {
                case RETAIN:
                    buffer.put(dataRecord.getBuffer());
                    break;
                case DISCARD:
                    break;
                case DESCEND_INTO:
                    throw new IllegalStateException("can't descend into template record");
                case REPLACE:
                    // Relies on buildDataSetContext creating ReplaceContext<DataRecord> for
                    // data-set replacements.
                    ReplaceContext<DataRecord> replaceContext = (ReplaceContext<DataRecord>) context;
                    DataRecord replacement = replaceContext.getReplacement();
                    buffer.put(replacement.getBuffer());
                    break;
                default:
                    throw new RuntimeException("unhandled editor action: " + context.getAction());
            }
        }

        if (contexts.hasNext()) {
            throw new RuntimeException("mismatched number of data records and contexts");
        }
    }

    /**
     * A node of the decision tree. The three flags summarise the whole subtree below the node, and
     * getTemplate is non-null only for a compound data-set node.
     */
    private interface Context {

        boolean hasRetain();

        boolean hasDiscard();

        boolean hasReplace();

        EditorAction getAction();

        List<Context> getChildren();

        Template getTemplate();
    }

    /**
     * Leaf holding a single RETAIN, DISCARD or REPLACE decision. DESCEND_INTO is refused because a
     * leaf has nothing to descend into, and getChildren throws to enforce this.
     */
    private static class SimpleContext implements Context {

        private final EditorAction action;

        public SimpleContext(EditorAction action) {
            if (action == null) {
                throw new IllegalArgumentException("action is null");
            }
            if (action == EditorAction.DESCEND_INTO) {
                throw new IllegalArgumentException("leaf context may not be DESCEND_INTO");
            }

            this.action = action;
        }

        public boolean hasRetain() {
            return (action == EditorAction.RETAIN);
        }

        public boolean hasDiscard() {
            return (action == EditorAction.DISCARD);
        }

        public boolean hasReplace() {
            return (action == EditorAction.REPLACE);
        }

        public EditorAction getAction() {
            return action;
        }

        public List<Context> getChildren() {
            throw new IllegalStateException(
                    "no children allowed for editor action: " + action);
        }

        public Template getTemplate() {
            return null;
        }
    }

    /**
     * Inner node that always reports DESCEND_INTO and holds per-child decisions in the order of
     * the sets or records they belong to. resolveContext builds it only after collapsing, so it
     * always mixes kept and dropped content or holds a replacement.
     */
    private static class CompoundContext implements Context {

        private final List<Context> children;

        private final Template template;

        /**
         * These are boxed but always set from primitives, so they are never null and unboxing in
         * the getters cannot throw.
         */
        private final Boolean hasRetain;

        private final Boolean hasDiscard;

        private final Boolean hasReplace;

        public CompoundContext(List<Context> children, Template template,
                               boolean hasRetain, boolean hasDiscard, boolean hasReplace) {
            if (children == null) {
                throw new IllegalArgumentException("children is null");
            }
            if (children.isEmpty()) {
                throw new IllegalArgumentException("children must not be empty");
            }

            this.children = children;
            this.template = template;

            this.hasRetain = hasRetain;
            this.hasDiscard = hasDiscard;
            this.hasReplace = hasReplace;
        }

        public boolean hasRetain() {
            return hasRetain;
        }

        public boolean hasDiscard() {
            return hasDiscard;
        }

        public boolean hasReplace() {
            return hasReplace;
        }

        public EditorAction getAction() {
            return EditorAction.DESCEND_INTO;
        }

        public List<Context> getChildren() {
            return children;
        }

        public Template getTemplate() {
            return template;
        }
    }

    /**
     * Leaf carrying the record to write in place of the original. T is TemplateRecord or
     * DataRecord, depending on which builder created it.
     */
    private static class ReplaceContext<T> extends SimpleContext {

        private final T replacement;

        public ReplaceContext(T replacement) {
            // Reporting REPLACE from getAction is what tells the append methods to cast back to
            // this class.
            super(EditorAction.REPLACE);

            ValidationUtils.checkNull(replacement);
            this.replacement = replacement;
        }

        public T getReplacement() {
            return replacement;
        }

        @Override
        public boolean hasReplace() {
            return true;
        }

        @Override
        public List<Context> getChildren() {
            throw new IllegalStateException(
                    "no children allowed for editor action: " + EditorAction.REPLACE);
        }
    }

    /**
     * Shared stateless leaves, so one instance serves every node in every call; their flags depend
     * only on the action, never on identity.
     */
    private static final Context RETAIN_CONTEXT = new SimpleContext(EditorAction.RETAIN);

    private static final Context DISCARD_CONTEXT = new SimpleContext(EditorAction.DISCARD);
}
