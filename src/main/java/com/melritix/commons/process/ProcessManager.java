/*
 * Thread-safe entry point for listing and killing operating system processes. The overloads let a
 * caller choose which properties to return, filter by property values or by task name, and kill a
 * process by ID, optionally with a timeout.
 */
package com.melritix.commons.process;

import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public interface ProcessManager {

  public List<ProcessInfo> getProcesses() throws ProcessException;

  public List<ProcessInfo> getProcesses(Map<ProcessPropertyType, String> filter) throws ProcessException;

  public List<ProcessInfo> getProcessesForName(String taskName) throws ProcessException;

  public List<ProcessInfo> getProcesses(List<ProcessPropertyType> propertyTypes) throws ProcessException;

  public List<ProcessInfo> getProcesses(List<ProcessPropertyType> propertyTypes, Map<ProcessPropertyType, String> filter) throws ProcessException;

  public List<ProcessInfo> getProcessesForName(List<ProcessPropertyType> propertyTypes, String taskName) throws ProcessException;

  public void killProcess(String processId) throws ProcessException;

  public void killProcess(String processId, long timeout) throws ProcessException;
}
