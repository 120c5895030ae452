/*
 * Model event that hands a path-analysis result to listeners: the device to zoom into, a legend
 * title and label-to-color map, the flow segments and a status message. The command result is the
 * only stored value, and every getter, getSource included, delegates to it on each call, so the
 * event adds no state of its own.
 */
package com.melritix.lanet.client.core.netflow.event;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.client.core.netflow.command.system.NFSystemShowPathAnalysisFlowResult;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.topology.netflow.FlowSegment;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;

import java.awt.Color;
import java.util.List;
import java.util.Map;

public class NFSystemShowPathAnalysisFlowEvent implements ModelEvent {

    private final NFSystemShowPathAnalysisFlowResult commandResult;

    public NFSystemShowPathAnalysisFlowEvent(NFSystemShowPathAnalysisFlowResult commandResult) {
        // Checked because this is the sole field and every getter dereferences it.
        checkNull(commandResult);

        this.commandResult = commandResult;
    }

    @Override
    public Object getSource() {
        return commandResult.getSource();
    }

    public DeviceSerial getDeviceToZoomInto() {
        return commandResult.getDeviceToZoomInto();
    }

    public String getLegendTitle() {
        return commandResult.getLegendTitle();
    }

    public Map<String, Color> getLegendLabelToColorMap() {
        return commandResult.getLegendLabelToColorMap();
    }

    public List<FlowSegment> getFlowSegments() {
        return commandResult.getFlowSegments();
    }

    public String getStatusMessage() {
        return commandResult.getStatusMessage();
    }

}
