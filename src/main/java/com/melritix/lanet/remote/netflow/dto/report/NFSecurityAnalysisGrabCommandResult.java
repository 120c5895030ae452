/*
 * Reports a security analysis grab in one of two shapes, built by static factories over private
 * constructors. A normal result holds the display filter, the task return and an interrupted flag,
 * together with a no-error NFErrorResult. An error result holds one Throwable in an error list and
 * a null filter and task return, and it is always marked interrupted. isError and getErrorList
 * delegate to whichever NFErrorResult was stored.
 */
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

@Immutable
public class NFSecurityAnalysisGrabCommandResult implements CommandResult, NFErrorResult, Serializable {

	private final ResolvedNFDisplayFilter displayFilter;
	private final NFSecurityAnalysisTaskReturn taskReturn;
	private final boolean isInterrupted;
	private final NFErrorResult errorResult;


	/**
	 * Both the filter and the task return go through ValidationUtils.checkNull; the interrupted
	 * flag is taken as given.
	 */
	private NFSecurityAnalysisGrabCommandResult(ResolvedNFDisplayFilter displayFilter, NFSecurityAnalysisTaskReturn taskReturn, boolean isInterrupted){
		ValidationUtils.checkNull(displayFilter);
		ValidationUtils.checkNull(taskReturn);
		this.displayFilter = displayFilter;
		this.taskReturn = taskReturn;
		this.isInterrupted = isInterrupted;
		this.errorResult = NFErrorResultImpl.newNoErrorInstance();
	}

	private NFSecurityAnalysisGrabCommandResult(List<Throwable> errorList){
		ValidationUtils.checkNull(errorList);
		this.displayFilter = null;
		this.taskReturn = null;
		// Error instances report interrupted, so isInterrupted alone does not tell an error apart
		// from an interrupted normal run.
		this.isInterrupted = true;
		this.errorResult = NFErrorResultImpl.newErrorInstance(errorList);
	}

	public static NFSecurityAnalysisGrabCommandResult newInstance(ResolvedNFDisplayFilter displayFilter, NFSecurityAnalysisTaskReturn taskReturn, boolean isInterrupted) {
		return new NFSecurityAnalysisGrabCommandResult(displayFilter, taskReturn, isInterrupted);
	}

	public static NFSecurityAnalysisGrabCommandResult newErrorInstance(Throwable error) {
		ValidationUtils.checkNull(error);
		// Wraps the single error in a new one-element list for NFErrorResultImpl.newErrorInstance.
		final List<Throwable> errorList = new ArrayList<Throwable>();
		errorList.add(error);
		return new NFSecurityAnalysisGrabCommandResult(errorList);
	}

	public boolean isInterrupted(){
		return this.isInterrupted;
	}

	/**
	 * Null for instances built by newErrorInstance.
	 */
	public ResolvedNFDisplayFilter getDisplayFilter(){
		return this.displayFilter;
	}

	public NFSecurityAnalysisTaskReturn getTaskReturn(){
		return this.taskReturn;
	}

	@Override
	public boolean isError() {
		return this.errorResult.isError();
	}

	@Override
	public List<Throwable> getErrorList() {
		return this.errorResult.getErrorList();
	}
}
