/*
 * Defines an editor that processes a flexible flow packet through a caller-supplied handler and
 * yields a packet; the handler's callbacks for the packet, its sets and its records each answer
 * with an action.
 */
package com.melritix.lanet.server.core.tech.flow.data.flexible;

import com.melritix.epic.impl.common.BandPath;
import com.melritix.lanet.commons.core.tech.flow.data.DataRecord;
import com.melritix.lanet.commons.core.tech.flow.data.InvalidDataException;
import com.melritix.lanet.commons.core.tech.flow.data.Template;
import com.melritix.lanet.commons.core.tech.flow.data.flexible.TemplateRecord;
import com.melritix.lanet.commons.core.tech.flow.store.ExporterId;

public interface StreamingFlexiblePacketEditor
{
    public interface EditorHandler
    {
        /**
         * Each callback returns one action per element, so the handler decides separately whether
         * to keep, drop, replace or open it.
         */
        EditorAction packet(FlexibleFlowPacket packet, BandPath<String, ExporterId> bandPath);
        EditorAction templateSet(FlexibleTemplateSet templateSet);
        EditorAction templateRecord(TemplateRecord record);
        EditorAction dataSet(FlexibleDataSet dataSet);
        Template getTemplate(FlexibleDataSet dataSet);
        EditorAction dataRecord(DataRecord dataRecord);
        /**
         * Both replacement getters may throw InvalidDataException, which process also declares.
         */
        DataRecord getReplacementDataRecord() throws InvalidDataException;
        TemplateRecord getReplacementTemplateRecord() throws InvalidDataException;
    }

    public static enum EditorAction
    {
        RETAIN, DISCARD, REPLACE, DESCEND_INTO
    }
    
    /**
     * The caller supplies nowUsec; the editor does not read it from a clock.
     */
    FlexibleFlowPacket process(EditorHandler editorHandler, FlexibleFlowPacket packet, BandPath<String, ExporterId> bandPath, long nowUsec) throws InvalidDataException;
}
