package com.melritix.epic.impl.common;

/**
 * Epic store customization point for creating an AddSampleHook.
 */
public interface EpicCustomizer<N, B, V, M> {

    /**
     * Create an AddSampleHook, or null if hook is not desired.
     */
    AddSampleHook<N, B, V, M> createAddSampleHook(Object segmentResource);

}
