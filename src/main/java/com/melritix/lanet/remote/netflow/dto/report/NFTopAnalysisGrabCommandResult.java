package com.melritix.lanet.remote.netflow.dto.report;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResult;
import com.melritix.lanet.commons.remote.netflow.dto.NFErrorResultImpl;
import com.melritix.lanet.netflow.filters.display.ResolvedNFDisplayFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.jcip.annotations.Immutable;

/**
 * Represents the result of a TOPn analysis grab command.
 */
@Immutable
public class NFTopAnalysisGrabCommandResult implements CommandResult, NFErrorResult, Serializable {

    private final ResolvedNFDisplayFilter displayFilter;
    private final NFTopAnalysisTaskReturn taskReturn;
    private final boolean isInterrupted;
    private final NFErrorResult errorResult;

    /**
     * Both objects are required here, so a no-error result never returns null from their getters.
     */
    private NFTopAnalysisGrabCommandResult(ResolvedNFDisplayFilter displayFilter, NFTopAnalysisTaskReturn taskReturn, boolean isInterrupted) {
        ValidationUtils.checkNull(displayFilter);
        ValidationUtils.checkNull(taskReturn);
        this.displayFilter = displayFilter;
        this.taskReturn = taskReturn;
        this.isInterrupted = isInterrupted;
        errorResult = NFErrorResultImpl.newNoErrorInstance();
    }

    /**
     * An error instance reports isInterrupted as true. Callers checking only that flag will treat
     * errors as interrupted grabs. Filter and task are null.
     */
    private NFTopAnalysisGrabCommandResult(List<Throwable> errorList) {
        ValidationUtils.checkNull(errorList);
        this.displayFilter = null;
        this.taskReturn = null;
        this.isInterrupted = true;
        errorResult = NFErrorResultImpl.newErrorInstance(errorList);
    }

    /**
     * Creates a new instance of this command result.
     *
     * @param displayFilter The display filter of the result.
     * @param taskReturn    The task returned by the grab command.
     * @param isInterrupted Set to <code>true</code> when the result has been interrupted.
     */
    public static NFTopAnalysisGrabCommandResult newInstance(ResolvedNFDisplayFilter displayFilter, NFTopAnalysisTaskReturn taskReturn, boolean isInterrupted) {
        return new NFTopAnalysisGrabCommandResult(displayFilter, taskReturn, isInterrupted);
    }

    /**
     * Creates a new error instance of this command result.
     *
     * @param error The error.
     */
    public static NFTopAnalysisGrabCommandResult newErrorInstance(Throwable error) {
        ValidationUtils.checkNull(error);

        List<Throwable> errorList = new ArrayList<>();

        errorList.add(error);

        return new NFTopAnalysisGrabCommandResult(errorList);
    }

    /**
     * Tells if the grab has been interrupted or not.
     *
     * @return <code>true</code> if the grab has been interrupted, <code>false</code> otherwise.
     */
    public boolean isInterrupted() {
        // Also true for every error instance, not only for grabs that were cut short.
        return isInterrupted;
    }

    /**
     * Gets the display filter of the result.
     *
     * @return The display filter of the result.
     */
    public ResolvedNFDisplayFilter getDisplayFilter() {
        // Null on an error instance.
        return displayFilter;
    }

    /**
     * Gets the task returned by the grab command.
     *
     * @return The task returned by the grab command.
     */
    public NFTopAnalysisTaskReturn getTaskReturn() {
        // Null on an error instance.
        return taskReturn;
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
