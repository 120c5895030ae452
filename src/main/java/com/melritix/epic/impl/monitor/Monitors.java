/*
 * Holds one event monitor and ten task monitors, each created once per instance in a final public
 * field. EpicTaskProfiler and EpicTaskTracer each take a Monitors and attach their probes to these
 * fields, so both watch the same monitor objects.
 */
package com.melritix.epic.impl.monitor;

import com.melritix.commons.monitor.EventMonitor;
import com.melritix.commons.monitor.TaskMonitor;

public class Monitors {
    public final EventMonitor bandSegmentsIterator = new EventMonitor();
    public final TaskMonitor insertSamples = new TaskMonitor();
    public final TaskMonitor queryNodes = new TaskMonitor();
    public final TaskMonitor queryBands = new TaskMonitor();
    public final TaskMonitor bandSegmentsIteratorNext = new TaskMonitor();
    public final TaskMonitor getStoredSize = new TaskMonitor();
    public final TaskMonitor getPurgeableStoredSize = new TaskMonitor();
    public final TaskMonitor backup = new TaskMonitor();
    public final TaskMonitor purge = new TaskMonitor();
    public final TaskMonitor closeSegment = new TaskMonitor();
    public final TaskMonitor closeFile = new TaskMonitor();
}
