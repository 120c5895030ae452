/*
 * Holds the mutable state of one sFlow parse: the buffer being read, the writer that receives
 * output, the offset of the current set header, the record being filled, and the sample time,
 * version and uptime. Parsing code reads and updates this state through plain getters and setters.
 * withNewCursor forks a context that starts at the same read position.
 */
package com.melritix.lanet.server.core.tech.flow.data.sflow;

import com.melritix.commons.io.buffer.CursorByteBuffer;
import com.melritix.commons.lang.UnsignedInteger;

/** Stores state information from parsing an sFlow packet */
class SFlowContext {

    /**
     * Fixed at construction and never null.
     */
    private final CursorByteBuffer buffer;

    /**
     * Not set by the constructor, so it stays null until setWriter is called.
     */
    private SFlowParser.IpfixPacketWriter writer;

    /** The offset in the packet that the Flow Set header begins on */
    private int startHeaderIndex;

    /** The <code>SFlowRecord</code> that is currently being read */
    private SFlowRecord currentFlow;

    /**
     * Boxed, so null means no sample time has been set.
     */
    private Long sampleTime;

    private int version;

    private UnsignedInteger uptime;

    public SFlowContext(CursorByteBuffer buffer) {
        if (buffer == null) {
            throw new IllegalArgumentException("buffer is null");
        }
        this.buffer = buffer;
    }

    /**
     * Copies every field except writer, so the new context's writer is null until setWriter is
     * called. currentFlow is copied by reference, so changes to that record show in both contexts.
     */
    public SFlowContext withNewCursor() {
        CursorByteBuffer newCursor = buffer.cursor();
        // Moved to this context's current position, so the fork resumes where this context stands.
        newCursor.position(buffer.position());

        SFlowContext newContext = new SFlowContext(newCursor);
        newContext.setUptime(uptime);
        newContext.setStartHeaderIndex(startHeaderIndex);
        newContext.setCurrentFlow(currentFlow);
        newContext.setSampleTime(sampleTime);
        newContext.setVersion(version);

        return newContext;
    }

    public CursorByteBuffer getBuffer() {
        return buffer;
    }

    public void setStartHeaderIndex(int startHeaderIndex) {
        this.startHeaderIndex = startHeaderIndex;
    }

    public int getStartHeaderIndex() {
        return startHeaderIndex;
    }

    public void setCurrentFlow(SFlowRecord currentFlow) {
        this.currentFlow = currentFlow;
    }

    public SFlowRecord getCurrentFlow() {
        return currentFlow;
    }

    public void setSampleTime(Long sampleTime) {
        this.sampleTime = sampleTime;
    }

    public Long getSampleTime() {
        return sampleTime;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void setUptime(UnsignedInteger uptime) {
        this.uptime = uptime;
    }

    public UnsignedInteger getUptime() {
        return uptime;
    }

    public SFlowParser.IpfixPacketWriter getWriter() {
        return writer;
    }

    public void setWriter(SFlowParser.IpfixPacketWriter writer) {
        this.writer = writer;
    }
}
