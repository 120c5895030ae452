/*
 * Thin event around one NFTopAnalysisTaskReturn. The source and the task return are both
 * null-checked, the source is kept in a BasicPublishedEvent that getSource unwraps, and
 * getTaskReturn hands back the stored object unchanged.
 */
package com.melritix.lanet.client.core.netflow.event;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.util.pubsub.BasicPublishedEvent;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAnalysisTaskReturn;

/**
 * Generic event for simple top analysis report.
 */
public class NFTopAnalysisEvent implements ModelEvent {

    private final BasicPublishedEvent event;
    private final NFTopAnalysisTaskReturn taskReturn;

    public NFTopAnalysisEvent(Object source, NFTopAnalysisTaskReturn taskReturn) {
        checkNull(source);
        checkNull(taskReturn);

        this.event = new BasicPublishedEvent(source);
        this.taskReturn = taskReturn;
    }

    @Override
    public Object getSource() {
        return event.getSource();
    }

    public NFTopAnalysisTaskReturn getTaskReturn() {
        return taskReturn;
    }

}
