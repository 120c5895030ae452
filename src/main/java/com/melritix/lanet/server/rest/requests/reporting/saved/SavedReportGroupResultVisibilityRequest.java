/*
 * Request carrying a report id and a result visibility, where visibility text that
 * ResultVisibilityStringer rejects with ConversionException falls back to PRIVATE instead of
 * failing. The constructor and the setter share that same conversion, so the field holds the
 * converted enum rather than the text.
 */
package com.melritix.lanet.server.rest.requests.reporting.saved;

import com.melritix.commons.ex.ConversionException;
import com.melritix.lanet.server.core.resultstore.ResultVisibility;
import com.melritix.lanet.server.core.resultstore.ResultVisibilityStringer;

public class SavedReportGroupResultVisibilityRequest {

    private ResultVisibility visibility;
    private String reportId;

    /**
     * The empty form defaults to PRIVATE and leaves reportId null.
     */
    public SavedReportGroupResultVisibilityRequest(){
        this.visibility = ResultVisibility.PRIVATE;
    }

    public SavedReportGroupResultVisibilityRequest(String visibility, String id){
        ResultVisibilityStringer resultVisibilityStringer = new ResultVisibilityStringer();

        try{
            this.visibility = resultVisibilityStringer.fromString(visibility);
        }catch(ConversionException e){
            this.visibility = ResultVisibility.PRIVATE;
        }

        this.reportId = id;
    }

    public ResultVisibility getVisibility(){
        return visibility;
    }

    /**
     * Takes a string while the getter returns the enum, so a value that fromString rejects with
     * ConversionException reads back as PRIVATE.
     */
    public void setVisibility(String visibilityString){
        ResultVisibilityStringer resultVisibilityStringer = new ResultVisibilityStringer();

        try{
            this.visibility = resultVisibilityStringer.fromString(visibilityString);
        }catch(ConversionException e){
            this.visibility = ResultVisibility.PRIVATE;
        }
    }

    public String getReportId(){
        return this.reportId;
    }

    public void setReportId(String reportIdString){
        this.reportId = reportIdString;
    }
}
