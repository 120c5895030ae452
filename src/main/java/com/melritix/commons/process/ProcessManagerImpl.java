/*
 * Implements the process manager on top of a ProcessAccess, which does the actual listing and
 * killing. Listing methods choose the property set (every enum value by default) and an optional
 * equality filter, then delegate. A name lookup becomes a one-entry PROCESS_NAME filter. Killing
 * first asks the access to kill the process, then polls by process id until the process no longer
 * appears in the list or the wait budget runs out.
 */
package com.melritix.commons.process;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.ThreadUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
final class ProcessManagerImpl implements ProcessManager {
    
    /**
     * Every enum constant, used as the property set when the caller names none.
     */
    private static final List<ProcessPropertyType> ALL_PROPERTY_TYPES = Arrays.asList(ProcessPropertyType.values());
    /**
     * Longest single sleep between polls while waiting for a killed process to disappear.
     */
    private static final long KILL_WAIT_QUANTUM_MILLIS = 100;
    
    private final ProcessAccess processAccess;
    
    
    public ProcessManagerImpl(ProcessAccess processAccess) {
        if (processAccess == null) throw new IllegalArgumentException("processAccess is null");
        
        this.processAccess = processAccess;
    }

    
    @Override
    public List<ProcessInfo> getProcesses() throws ProcessException {
        // The null filter is passed through as is; WindowsProcessAccess builds no where clause for
        // it and lists every process.
        return processAccess.getProcesses(ALL_PROPERTY_TYPES, null);
    }
    
    @Override
    public List<ProcessInfo> getProcesses(Map<ProcessPropertyType, String> filter) throws ProcessException {
        return processAccess.getProcesses(ALL_PROPERTY_TYPES, filter);
    }
    
    @Override
    public List<ProcessInfo> getProcessesForName(String name) throws ProcessException {
        // A one-entry map PROCESS_NAME -> name serves as an exact-match filter.
        return processAccess.getProcesses(ALL_PROPERTY_TYPES, 
            CollectionUtils.toImmutableMap(ImmutablePair.makePair(ProcessPropertyType.PROCESS_NAME, name)));
    }
    
    @Override
    public List<ProcessInfo> getProcesses(List<ProcessPropertyType> propertyTypes) throws ProcessException {
        if (propertyTypes == null) throw new IllegalArgumentException("propertyTypes is null");
        if (propertyTypes.isEmpty()) throw new IllegalArgumentException("propertyTypes is empty");
        
        return processAccess.getProcesses(propertyTypes, null);
    }
    
    @Override
    public List<ProcessInfo> getProcesses(List<ProcessPropertyType> propertyTypes, 
            Map<ProcessPropertyType, String> filter) throws ProcessException {
        if (propertyTypes == null) throw new IllegalArgumentException("propertyTypes is null");
        if (propertyTypes.isEmpty()) throw new IllegalArgumentException("propertyTypes is empty");
        
        return processAccess.getProcesses(propertyTypes, filter);
    }
    
    @Override
    public List<ProcessInfo> getProcessesForName(List<ProcessPropertyType> propertyTypes, 
            String name) throws ProcessException {
        if (propertyTypes == null) throw new IllegalArgumentException("propertyTypes is null");
        if (name == null) throw new IllegalArgumentException("name is null");
        
        return processAccess.getProcesses(propertyTypes, 
            CollectionUtils.toImmutableMap(ImmutablePair.makePair(ProcessPropertyType.PROCESS_NAME, name)));
    }
    
    @Override
    public void killProcess(String processId) throws ProcessException {
        if (processId == null) throw new IllegalArgumentException("processId is null");

        // With Long.MAX_VALUE as the budget, elapsed can never exceed it, so this waits with no
        // timeout until the process is gone.
        killProcess(processId, Long.MAX_VALUE);
    }
    
    @Override
    public void killProcess(String processId, long maxWaitMillis) throws ProcessException {
        if (processId == null) throw new IllegalArgumentException("processId is null");

        processAccess.killProcess(processId);

        // The wait is timed from after the kill request returns, so the time spent on the kill
        // call itself does not count against the budget.
        final long now = System.currentTimeMillis();
        while (isProcessExists(processId)) {
            final long elapsed = System.currentTimeMillis() - now;
            if (elapsed > maxWaitMillis) {
                throw new ProcessException("killed process did not die");
            }
            // Sleeps the smaller of the remaining budget and the quantum, then checks again; e.g.
            // maxWaitMillis 250 with elapsed 200 sleeps 50 ms. The exception is thrown only when a
            // check finds the process still present after the budget has passed.
            ThreadUtils.sleepUninterruptibly(Math.min(maxWaitMillis - elapsed, KILL_WAIT_QUANTUM_MILLIS));
        }
    }
    
    /**
     * True when a listing that asks only for PROCESS_ID, filtered on that id, returns at least one
     * process.
     */
    private boolean isProcessExists(String processId) throws ProcessException {
        if (processId == null) throw new IllegalArgumentException("processId is null");
        
        return !getProcesses(Arrays.asList(ProcessPropertyType.PROCESS_ID), 
            CollectionUtils.toImmutableMap(ImmutablePair.makePair(ProcessPropertyType.PROCESS_ID, processId))
        ).isEmpty();
    }
    
}
