/*
 * Platform-specific back end that lists processes matching a property filter and kills a process
 * by its ID.
 */
package com.melritix.commons.process;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
interface ProcessAccess {

	public List<ProcessInfo> getProcesses(List<ProcessPropertyType> propertyTypes, Map<ProcessPropertyType, String> filter) throws ProcessException;

	public void killProcess(String processId) throws ProcessException;
}
