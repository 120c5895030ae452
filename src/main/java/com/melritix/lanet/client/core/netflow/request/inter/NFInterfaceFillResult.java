/*
 * Collects NFInterfaceTaskReturn entries one at a time as a CommandResult, keeping them in
 * insertion order in a list that starts empty.
 */
package com.melritix.lanet.client.core.netflow.request.inter;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.remote.netflow.dto.CommandResult;
import com.melritix.lanet.commons.remote.netflow.dto.inter.NFInterfaceTaskReturn;

import java.util.ArrayList;
import java.util.List;

public class NFInterfaceFillResult implements CommandResult {

	List<NFInterfaceTaskReturn> taskReturns = new ArrayList<>();

	public void addTaskReturn(NFInterfaceTaskReturn taskReturn) {
		ValidationUtils.checkNull(taskReturn);
		taskReturns.add(taskReturn);
	}

	/**
	 * Returns the live backing list rather than a copy, so changes made by a caller show up in
	 * this result.
	 */
	public List<NFInterfaceTaskReturn> getTaskReturns() {
		return taskReturns;
	}
}
