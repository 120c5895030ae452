/*
 * An immutable response that carries one flag saying whether a heap dump generation run is in
 * progress, on top of what MetadataWrappedResponse provides.
 */
package com.melritix.lanet.server.heapdump;

import com.melritix.lanet.server.rest.responses.MetadataWrappedResponse;

import net.jcip.annotations.Immutable;

@Immutable
public class ActiveHeapDumpGenerationProcessStatus extends MetadataWrappedResponse {
    /**
     * Fixed in the constructor; there is no setter.
     */
    private final boolean isHeapDumpGenerationProcessRunning;

    public ActiveHeapDumpGenerationProcessStatus(final boolean isHeapDumpGenerationProcessRunning) {
        this.isHeapDumpGenerationProcessRunning = isHeapDumpGenerationProcessRunning;
    }

    public boolean isHeapDumpGenerationProcessRunning() {
        return this.isHeapDumpGenerationProcessRunning;
    }
}
