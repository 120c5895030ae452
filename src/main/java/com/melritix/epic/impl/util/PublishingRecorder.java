/*
 * Recorder with a publish step: publish() fixes a view that published streams, sources and lengths
 * report, separate from the live one.
 */
package com.melritix.epic.impl.util;

import java.io.InputStream;
import java.util.function.Supplier;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public interface PublishingRecorder extends Recorder {
    void publish();
    InputStream getPublishedInputStream();
    Supplier<InputStream> getPublishedInputSource();
    long publishedLength();
}
