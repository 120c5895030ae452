package com.melritix.lanet.remote.netflow.dto.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResultImpl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Represents the result of a TOPn analysis for CSV grab command.
 */
@Immutable
public class NFTopAnalysisForCsvGrabCommandResult implements CommandResult, NFErrorResult, Serializable {

    private final NFErrorResult errorResult;
    private final String exportUrl;

    /**
     * The URL isn't checked, so even a no-error instance may hold null.
     */
    private NFTopAnalysisForCsvGrabCommandResult(String exportUrl) {
        this.exportUrl = exportUrl;
        errorResult = NFErrorResultImpl.newNoErrorInstance();
    }

    /**
     * Error instance: the URL is null and the error state comes from the given list.
     */
    private NFTopAnalysisForCsvGrabCommandResult(List<Throwable> errorList) {
        ValidationUtils.checkNull(errorList);
        this.exportUrl = null;
        errorResult = NFErrorResultImpl.newErrorInstance(errorList);
    }

    /**
     * Creates a new instance of this command result.
     *
     * @param exportUrl The exportUrl.
     */
    public static NFTopAnalysisForCsvGrabCommandResult newInstance(String exportUrl) {
        return new NFTopAnalysisForCsvGrabCommandResult(exportUrl);
    }

    /**
     * Creates a new error instance of this command result.
     *
     * @param error The error.
     */
    public static NFTopAnalysisForCsvGrabCommandResult newErrorInstance(Throwable error) {
        ValidationUtils.checkNull(error);

        List<Throwable> errorList = new ArrayList<>();

        errorList.add(error);

        return new NFTopAnalysisForCsvGrabCommandResult(errorList);
    }

    /**
     * Gets the exportUrl.
     *
     * @return The exportUrl.
     */
    public String getExportUrl() {
        // Null on an error instance.
        return exportUrl;
    }

    @Override
    public boolean isError() {
        return errorResult.isError();
    }

    @Override
    public List<Throwable> getErrorList() {
        return errorResult.getErrorList();
    }
}
