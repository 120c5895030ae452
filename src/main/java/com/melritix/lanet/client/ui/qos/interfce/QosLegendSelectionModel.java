package com.melritix.lanet.client.ui.qos.interfce;

import com.jidesoft.swing.TristateCheckBox;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds a tristate state for each leaf legend, keyed by its path collection, so key lookups depend
 * on the path's equals and hashCode. Non-leaf rows have no entry.
 */
public class QosLegendSelectionModel<K extends QosBaseLegend> {
    private Map<Collection<String>, Integer> legendSelectionMap =
            new HashMap<Collection<String>, Integer>();
    
    private List<LegendSelectionListener> listeners = new ArrayList<LegendSelectionListener>();

    /**
     * Every leaf starts selected.
     */
    public QosLegendSelectionModel(List<K> legends) {
        for (K legend : legends) {
            if (legend.getIsLeaf()) {
                legendSelectionMap.put(legend.getPath(), TristateCheckBox.STATE_SELECTED);
            }
        }
    }
    
    /**
     * Adds tri-state selection for all children under the given node. If the node is a leaf, adds
     * tri-state selection to the leaf itself.
     * @param legendRow
     */
    public void addLegendSelection(QosBaseLegendRow<K> legendRow) {
        // Recurses down to the leaves. Each nested call also fires, so listeners get one event per
        // visited row.
        if (legendRow.getChildren() == null || legendRow.getChildren().size() == 0) {
            legendSelectionMap.put(legendRow.getLegend().getPath(), 
                                   TristateCheckBox.STATE_SELECTED);
        } else {
            for (Object o : legendRow.getChildren()) {
                QosBaseLegendRow<K> child = (QosBaseLegendRow<K>) o;
                addLegendSelection(child);
            }
        }
        
        fireLegendSelectionChanged();
    }
    
    /**
     * Removes tri-state selection for all children under the given node. If the node is a leaf, removes
     * tri-state selection from the leaf itself.
     * @param legendRow
     */
    public void removeLegendSelection(QosBaseLegendRow<K> legendRow) {
        // Writes 0 as the deselected state for each leaf below this row.
        if (legendRow.getChildren() == null || legendRow.getChildren().size() == 0) {
            legendSelectionMap.put(legendRow.getLegend().getPath(), 0);
        } else {
            for (Object o : legendRow.getChildren()) {
                QosBaseLegendRow<K> child = (QosBaseLegendRow<K>) o;
                removeLegendSelection(child);
            }
        }
                
        fireLegendSelectionChanged();
    }

    /**
     * Sets all legends on the tree to be selected.
     */
    public void selectAllLegends() {
        // Putting to an existing key leaves the key set unchanged, so it is fine to update the map
        // while iterating its keys.
        for (Collection<String> key : legendSelectionMap.keySet()) {
            legendSelectionMap.put(key, TristateCheckBox.STATE_SELECTED);
        }
        
        fireLegendSelectionChanged();
    }

    /**
     * Sets all legends on the tree to be deselected.
     */
    public void deselectAllLegends() {
        for (Collection<String> key : legendSelectionMap.keySet()) {
            legendSelectionMap.put(key, 0);
        }
        
        fireLegendSelectionChanged();
    }
    
    /**
     * @see TristateCheckBox for valid values.
     * @param legend
     * @return
     */
    public int getSelectionState(K legend) {
        // A path with no entry reads as selected, the same state new leaves are given.
        Integer state = legendSelectionMap.get(legend.getPath());
        if (state == null) {
            state = TristateCheckBox.STATE_SELECTED;
        }
        
        return state;
    }

    /**
     * @see TristateCheckBox for valid values.
     * @param legend
     * @param selection
     * @return
     */
    public int setSelectionState(K legend, Integer selection) {
        // Returns the previous state. The path must already have an entry, or unboxing the null
        // result throws.
        Integer state = legendSelectionMap.put(legend.getPath(), selection);
        return state;
    }
    
    /**
     * Clean up all legends that no longer exist and add selections for all new legends.
     * @param legends
     */
    public void updateLegendSelection(List<K> legends) {
        // Keeps the states of leaves that are still present, drops entries whose path is gone, and
        // adds new leaves as selected. Listeners are not notified.
        List<Collection<String>> leafList = new ArrayList<Collection<String>>();
        for (K legend : legends) {
            if (legend.getIsLeaf()) {
                leafList.add(legend.getPath());
            }
        }
        
        Map<Collection<String>, Integer> temp = new HashMap<Collection<String>, Integer>();
        // Iterating a copy lets entries be removed from legendSelectionMap inside the loop.
        temp.putAll(legendSelectionMap);
        for (Collection<String> path : temp.keySet()) {
            // Known paths are removed from leafList, so only new paths are left in it. A path
            // listed twice stays once and is reset to selected.
            if (leafList.contains(path)) {
                leafList.remove(path);
            } else {
                legendSelectionMap.remove(path);
            }
        }
        
        temp.clear();
        for (Collection<String> path : leafList) {
            legendSelectionMap.put(path, TristateCheckBox.STATE_SELECTED);
        }
    }
    
    public void addLegendSelectionListener(LegendSelectionListener listener)
    {
        listeners.add(listener);
    }
    
    public void removeLegendSelectionListener(LegendSelectionListener listener)
    {
        listeners.remove(listener);
    }
    
    public void removeAllLegendSelectionListeners()
    {
        listeners.clear();
    }
    
    public void fireLegendSelectionChanged()
    {
        for (LegendSelectionListener listener : listeners) {
            // Each listener gets its own event built on legendSelectionMap itself.
            listener.legendSelectionChanged(new LegendSelectionEvent(this, legendSelectionMap));
        }
    }
}
