package com.melritix.lanet.client.ui.replicableproperties;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 * Table model for replicable properties.  The table will have 3 columns: an "Edited" column, a Key column and a Value column.
 */
public class ReplicablePropertiesTableModel <K, V> extends AbstractTableModel {
	private final String[] COLUMN_NAMES;
	
	public static final int EDITED_COLUMN = 0;
	public static final int KEY_COLUMN = 1;
	public static final int VALUE_COLUMN = 2;
	
    private List<KeyValuePropertyDefinition<K, V>> mappings;
    
  	public ReplicablePropertiesTableModel(List<KeyValuePropertyDefinition<K, V>> mappings,
    		String keyLabel, String valueLabel) {
        if (mappings == null) {
            throw new IllegalArgumentException("mappings is null");
        }
        
        // Column 0 gets a blank header for the edited flag. A column index outside 0..2 makes
        // getColumnName throw ArrayIndexOutOfBoundsException.
        this.COLUMN_NAMES = new String[] {" ", keyLabel, valueLabel};
        
        // The caller's list is kept, not copied. Changes made through this model, including
        // clear(), reach the caller's list, and changes the caller makes directly fire no table
        // events.
        this.mappings = mappings;
    }
    
    /** {@inheritDoc} */
	@Override
    public String getColumnName(final int column) {
    	return COLUMN_NAMES[column];
    }
    
	/** {@inheritDoc} */
	@Override
    public int getColumnCount() {
        return COLUMN_NAMES.length;
    }

	/** {@inheritDoc} */
	@Override
    public int getRowCount() {
        return this.mappings.size();
    }

	/** {@inheritDoc} */
	@Override
    public Object getValueAt(final int rowIndex, final int columnIndex) {

        final KeyValuePropertyDefinition mappingDef = this.mappings.get(rowIndex);
        
        Object toReturn = null;
        
        switch(columnIndex) {
        case EDITED_COLUMN:
        	toReturn = Boolean.valueOf(mappingDef.isEdited());
    		break;

    	case KEY_COLUMN:
    		toReturn = mappingDef.getKey();
    		break;

    	case VALUE_COLUMN:
    		toReturn = mappingDef.getValue();
    		break;

    	default:
    		throw new IllegalArgumentException("cannot retrieve object for unsupported column index");
        }
        
        
        return toReturn;
    } // end getValueAt
    
	/** {@inheritDoc} */
	@Override
    public Class<?> getColumnClass(int c) {
        
		// All columns except the edited flag are just text formatted.  This display layer doesn't know or care about
		// the specific semantics of the underlying objects.
        
        switch(c) {
        case EDITED_COLUMN:
        	return Boolean.class;
        	
        default:
        	return Object.class;
        }
  
    } // end getColumnClass


    /**
     * Returns the KeyValuePropertyDefinition that is tied to the specified row.  It's necessary in the case where you
     * might sort and show the data differently than it exists in an underlying list.
     */
    public KeyValuePropertyDefinition getMappingDefinitionForRow(final int rowIndex) {
    	return this.mappings.get(rowIndex);
    }
    
    /**
     * Adds a new mappingDefinition in the model and notifies listeners that its been added.
     */
    public void addMappingDefintion(final KeyValuePropertyDefinition definition) {
    	// The size is read before the add, so it is the new row's index: with 3 rows, the new
    	// definition lands at index 3.
    	int newIndex = this.mappings.size();
    	this.mappings.add(definition);
    	this.fireTableRowsInserted(newIndex, newIndex);
    }
    
    /**
     * Removes the mappingDefinition from the model and notifies listeners that its been removed in the model.
     */
    public void removeMappingDefinition(final KeyValuePropertyDefinition definition) {
    	// The definition must already be in the list. Otherwise indexOf returns -1 and remove(-1)
    	// throws before any event fires. Matching uses equals, and only the first match is
    	// removed.
    	int index = this.mappings.indexOf(definition);
    	this.mappings.remove(index);
    	this.fireTableRowsDeleted(index, index);
    }
    
    /**
     * Replaces the oldDefinition in the model and notifies listeners that its been changed.
     */
    public void replaceMappingDefinition(final KeyValuePropertyDefinition oldDefinition,
    		final KeyValuePropertyDefinition newDefinition) {
    	// As with removal, oldDefinition must be present, since set(-1, ...) throws.
    	int rowIndex = this.mappings.indexOf(oldDefinition);
    	this.mappings.set(rowIndex, newDefinition);
    	this.fireTableRowsUpdated(rowIndex, rowIndex);
    }
    
    /**
     * Removes the edit flag from every row in the model.
     */
    public void setEditsConfirmed() {
    	for (KeyValuePropertyDefinition<K, V> definition : this.mappings) {
    		definition.setEdited(false);  
    	}
    	// Every row's flag may have changed, so one data-changed event is sent instead of an
    	// update per row.
    	this.fireTableDataChanged();
    }

    /**
     * Retrieves the key field for all rows in the table.
     * @return A list of all keys in the table.
     */
    public List<K> getKeys() {
    	// A new list in model order, so callers can change it without touching the model. An empty
    	// model gives an empty list.
    	List<K> keys = new ArrayList<K>();
    	K key = null;
    	
    	for (KeyValuePropertyDefinition<K, V> map : this.mappings) {
    		key = map.getKey();
    		keys.add(key);
    	}
    	
    	return keys;
    }
    
    /**
     * Clears the mapping definition list and notifies attached listeners.
     */
    public void clear() {
    	this.mappings.clear();
    	this.fireTableDataChanged();
    }
}
