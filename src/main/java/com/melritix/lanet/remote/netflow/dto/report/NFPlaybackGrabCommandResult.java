/*
 * Carries the outcome of a playback grab: a device task return, an error flag, a list of errors
 * and a segment result. The constructor stores all four with no checks, so any of them may be
 * null, and the flag is taken from hasError rather than derived from the error list.
 */
package com.melritix.lanet.remote.netflow.dto.report;

import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.remote.netflow.dto.device.NFDeviceTaskReturn;
import com.melritix.lanet.remote.netflow.result.SegmentResult;

import java.util.List;

import net.jcip.annotations.Immutable;

@Immutable
public class NFPlaybackGrabCommandResult implements CommandResult {

	private final NFDeviceTaskReturn taskReturn;
	private final boolean error;
	private final List<Throwable> errorList;
	private final SegmentResult segmentResult;

	public NFPlaybackGrabCommandResult(boolean hasError, NFDeviceTaskReturn taskReturn, List<Throwable> errorList, SegmentResult segmentResult){
		this.taskReturn = taskReturn;
		this.error = hasError;
		this.errorList = errorList;
		this.segmentResult = segmentResult;
	}

	public boolean isError() {
		return this.error;
	}

	public List<Throwable> getErrorList() {
		return this.errorList;
	}

	public NFDeviceTaskReturn getTaskReturn() {
		return this.taskReturn;
	}

	public SegmentResult getSegmentResult() {
		return this.segmentResult;
	}
}
