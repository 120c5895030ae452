package com.melritix.lanet.client.core.netflow.flex;

import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;

import java.util.Comparator;
import java.util.List;

/**
 * The <code>FlexFlowTableColumnSorter</code> class provides a {@link Comparator} implementation that sorts template fields according to their
 * relative position in the saved Flex Flow table column order. Must be provided with the targeted flow technology name.
 * 
 */
public class FlexFlowTableColumnSorter implements Comparator<FlexFlowTemplateField> {
    
    private FlexFlowTableColumnPersister columnPersistor;
    private String targetFlowTechnology;
    
    public FlexFlowTableColumnSorter(FlexFlowTableColumnPersister columnPersistor, String targetFlowTechnology) {
        this.columnPersistor = columnPersistor;
        this.targetFlowTechnology = targetFlowTechnology;
    }
    
    /**
     * Takes effect on the next compare call, so it should not be changed while a sort is running.
     */
    public void setTargetFlowTechnology(String flowTechnologyName) {
        this.targetFlowTechnology = flowTechnologyName;
    }

    /**
     * Fields found in the saved order sort by their position there. Fields missing from it sort
     * after all found fields and compare equal to each other, so a stable sort keeps their current
     * order. The saved order is read from preferences again on every call.
     */
    @Override
    public int compare(FlexFlowTemplateField o1, FlexFlowTemplateField o2) {
        List<String> savedColumnOrder = columnPersistor.getSavedColumnOrder(targetFlowTechnology);
        if (savedColumnOrder == null) {
            return 0;
        }
        String viewName1 = o1.getViewName();
        String viewName2 = o2.getViewName();
        int fieldIndex1 = savedColumnOrder.indexOf(viewName1);
        int fieldIndex2 = savedColumnOrder.indexOf(viewName2);
        if (fieldIndex1 == -1 && fieldIndex2 != -1) {
            // Element 1 wasn't in the sorted list but element 2 was in the sorted list
            return 1;
        } else if (fieldIndex1 != -1 && fieldIndex2 == -1) {
            // Element 1 was in the sorted list but element 2 wasn't in the sorted list
            return -1;
        }
        // Return a value based on the relative positions of element1 or element2
        int result = 0;
        if (fieldIndex1 < fieldIndex2) {
            result = -1;
        } else if (fieldIndex1 > fieldIndex2) {
            result = 1;
        }
        return result;
    }
    

}
