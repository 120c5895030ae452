/*
 * Holds the immutable outcome of a path analysis flow command: its source, an optional device to
 * zoom into, the legend title with label colors, the flow segments and a status message. Every
 * argument except the zoom device is null-checked. The legend map and the segment list are copied
 * when the object is built.
 */
package com.melritix.lanet.client.core.netflow.command.system;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;

import java.awt.Color;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NFSystemShowPathAnalysisFlowResult implements CommandResult {
    private final String source;
    private final DeviceSerial deviceToZoomInto;
    private final String legendTitle;
    private final Map<String, Color> legendLabelToColorMap;
    private final List<FlowSegment> flowSegments;
    private final String statusMessage;

    /**
     * Null is allowed only for `deviceToZoomInto`, which is the one argument left unchecked.
     */
    public NFSystemShowPathAnalysisFlowResult(String source, DeviceSerial deviceToZoomInto, String legendTitle, Map<String, Color> legendLabelToColorMap, List<FlowSegment> flowSegments, String statusMessage) {
        ValidationUtils.checkNull(source);
        ValidationUtils.checkNull(legendTitle);
        ValidationUtils.checkNull(legendLabelToColorMap);
        ValidationUtils.checkNull(flowSegments);
        ValidationUtils.checkNull(statusMessage);

        this.source = source;
        this.deviceToZoomInto = deviceToZoomInto;
        this.legendTitle = legendTitle;
        // Copying into a `LinkedHashMap` keeps the caller's iteration order for legend labels.
        // Wrapping the copy makes it read-only, so later changes to the caller's map do not reach
        // this result.
        this.legendLabelToColorMap = Collections.unmodifiableMap(new LinkedHashMap<>(legendLabelToColorMap));
        this.flowSegments = CollectionUtils.toImmutableList(flowSegments);
        this.statusMessage = statusMessage;
    }

    /**
     * The source is stored as a String but returned as Object.
     */
    public Object getSource() {
        return source;
    }

    public DeviceSerial getDeviceToZoomInto() {
        return deviceToZoomInto;
    }

    public String getLegendTitle() {
        return legendTitle;
    }

    public Map<String, Color> getLegendLabelToColorMap() {
        return legendLabelToColorMap;
    }

    public List<FlowSegment> getFlowSegments() {
        return flowSegments;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
