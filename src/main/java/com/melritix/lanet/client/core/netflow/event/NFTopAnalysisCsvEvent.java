/*
 * Event that wraps the result of a CSV export grab for top analysis. Only the source is checked,
 * so the result may be null; hasResult reports this case. The other accessors read from the
 * result, so callers need hasResult to be true before using them.
 */
package com.melritix.lanet.client.core.netflow.event;

import static com.melritix.commons.util.ValidationUtils.checkNull;

import com.melritix.lanet.commons.util.pubsub.BasicPublishedEvent;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.remote.netflow.dto.report.NFTopAnalysisForCsvGrabCommandResult;

public class NFTopAnalysisCsvEvent implements ModelEvent{
    private final BasicPublishedEvent event;
    private NFTopAnalysisForCsvGrabCommandResult result;

    public NFTopAnalysisCsvEvent(Object source, NFTopAnalysisForCsvGrabCommandResult result) {
        checkNull(source);

        this.event = new BasicPublishedEvent(source);
        this.result = result;
    }

    @Override
    public Object getSource() {
        return event.getSource();
    }

    public boolean hasResult(){
        return result != null;
    }

    public String getExportUrlString(){
        // Returns the result's export URL, or null when the result has none.
        if (result.getExportUrl() != null){
            return result.getExportUrl();
        }

        return null;
    }

    public boolean hasError(){
        return result.isError();
    }

    public Throwable getThrowable(){
        // Only the first error is returned. An empty error list yields null.
        if (result.getErrorList().size() >= 1){
            return result.getErrorList().get(0);
        }

        return null;
    }

}
