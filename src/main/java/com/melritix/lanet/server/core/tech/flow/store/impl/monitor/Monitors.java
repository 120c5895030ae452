/*
 * Holds one EventMonitor and ten TaskMonitors, each created once and final. A profiler and a
 * tracer built from the same Monitors instance therefore wrap the same monitor objects, while
 * separate Monitors instances share nothing.
 */
package com.melritix.lanet.server.core.tech.flow.store.impl.monitor;

import com.melritix.commons.monitor.EventMonitor;
import com.melritix.commons.monitor.TaskMonitor;

public class Monitors {
    /**
     * The only EventMonitor here; FlowStoreTaskTracer wraps it, FlowStoreTaskProfiler does not.
     */
    public final EventMonitor exporterSegmentsIterator = new EventMonitor();
    public final TaskMonitor insertPackets = new TaskMonitor();
    public final TaskMonitor queryNodePaths = new TaskMonitor();
    public final TaskMonitor queryBandPaths = new TaskMonitor();
    public final TaskMonitor exporterSegmentsIteratorNext = new TaskMonitor();
    public final TaskMonitor getStoredSize = new TaskMonitor();
    public final TaskMonitor getPurgeableStoredSize = new TaskMonitor();
    public final TaskMonitor backup = new TaskMonitor();
    public final TaskMonitor purge = new TaskMonitor();
    public final TaskMonitor closeSegment = new TaskMonitor();
    public final TaskMonitor closeFile = new TaskMonitor();
}
