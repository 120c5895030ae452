package com.melritix.lanet.client.core.netflow.flex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Handles events from the header table.
 */
public class FlexFlowTableHeaderListener extends MouseAdapter {

    /** The table. */
    private FlexFlowTable table;
    
    /** The column persister. */
    private FlexFlowTableColumnPersister columnPersister;
    
    /** The flow technology save type. */
    private String targetFlowTechnology;

    /**
     * Ctor
     * @param table
     * @param columnPersister
     * @param flowTechnologyTypeName
     */
    public FlexFlowTableHeaderListener(FlexFlowTable table,
            FlexFlowTableColumnPersister columnPersister, String flowTechnologyTypeName) {

        // A null or empty technology name turns off saving of the sort column.
        this.table = table;
        this.columnPersister = columnPersister;
        this.targetFlowTechnology = flowTechnologyTypeName;
    }

    /**
     * Called on event.
     *
     * @param e The mouse event.
     */
    @Override
    public void mouseClicked(MouseEvent e)
    {
    	//make sure we have a target before saving
    	if(targetFlowTechnology == null || targetFlowTechnology.isEmpty())
    	{
    		return;
    	}
    	
        // Only the first entry is persisted as the saved sort column and direction. LinkedHashMap
        // keeps insertion order, so that entry is the first one returned by getSortOrders.
        LinkedHashMap<String, Boolean> sortOrders = table.getSortOrders();
        Iterator<Map.Entry<String, Boolean>> iterator = sortOrders.entrySet().iterator();
        
        if (iterator.hasNext()) {
            Map.Entry<String, Boolean> firstEntry = iterator.next();
            columnPersister.setSavedSortColumnWithDirection(targetFlowTechnology, firstEntry.getKey(), firstEntry.getValue());
        }
    }
    
    /**
     * Sets the flow technology under which the sort column is saved.
     */
    public void setTargetFlowTechnology(String flowTechnologyName) {
    	// Passing null or an empty string stops later clicks from saving.
    	this.targetFlowTechnology = flowTechnologyName;
    }
}
