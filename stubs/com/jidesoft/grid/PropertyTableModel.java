// Stand-in for JIDE Grids' PropertyTableModel (commercial, not served by Maven Central): the tree
// table model of a PropertyTable. Properties with a category are shown under a row per category;
// hidden properties are left out. Value edits are told to the model's PropertyChangeListeners
// under the property's name.
package com.jidesoft.grid;

import com.jidesoft.converter.ObjectConverterManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PropertyTableModel<T extends Property> extends TreeTableModel<T> implements PropertyChangeListener {

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private final String[] columnNames;
    private List<T> originalProperties = new ArrayList<>();
    private boolean propertyFired;

    public PropertyTableModel() {
        this(new ArrayList<>());
    }

    public PropertyTableModel(List<T> properties) {
        this(properties, new String[]{"Property", "Value"});
    }

    public PropertyTableModel(List<T> properties, String[] columnNames) {
        this.columnNames = columnNames;
        setOriginalProperties(properties);
    }

    public void setOriginalProperties(List<? extends T> properties) {
        for (T property : originalProperties) {
            property.removePropertyChangeListener(this);
        }
        originalProperties = new ArrayList<>(properties);
        for (T property : originalProperties) {
            property.addPropertyChangeListener(this);
        }
        reloadProperties();
    }

    /** Rebuilds the rows from the properties, grouping them by category. */
    @SuppressWarnings("unchecked")
    public void reloadProperties() {
        // Rows always keep the given property order, grouped under category rows in order of first
        // appearance; this stub has no way to switch to JIDE's sorted or uncategorized ordering.
        Map<String, CategoryProperty> categories = new LinkedHashMap<>();
        List<Property> rows = new ArrayList<>();
        for (T property : originalProperties) {
            if (property.isHidden()) {
                continue;
            }
            String category = property.getCategory();
            if (category == null || category.isEmpty()) {
                rows.add(property);
            } else {
                CategoryProperty categoryRow = categories.get(category);
                if (categoryRow == null) {
                    categoryRow = new CategoryProperty(category);
                    categoryRow.setExpanded(true);
                    categories.put(category, categoryRow);
                    rows.add(categoryRow);
                }
                categoryRow.addChild(property);
            }
        }
        setOriginalRows((List<T>) (List<?>) rows);
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public String getColumnName(int column) {
        return columnNames[column];
    }

    public T getPropertyAt(int rowIndex) {
        return getRowAt(rowIndex);
    }

    /** The property of that name, searched through the whole tree, or null. */
    public T getProperty(String name) {
        return find(getRoot(), name);
    }

    @SuppressWarnings("unchecked")
    private T find(Expandable parent, String name) {
        List<?> children = parent.getChildren();
        for (Object child : children) {
            if (child instanceof Property && !(child instanceof CategoryProperty) && name.equals(((Property) child).getName())) {
                return (T) child;
            }
            T found = child instanceof Expandable ? find((Expandable) child, name) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    public void setValueAt(Object value, int rowIndex, int columnIndex) {
        T property = getPropertyAt(rowIndex);
        if (property == null) {
            return;
        }
        Object old = property.getValue();
        propertyFired = false;
        if (columnIndex == 1 && value instanceof String && property.getConverterContext() != null) {
            // as JIDE's cell editors do, edited text is read through the property's converter
            value = ObjectConverterManager.fromString((String) value, property.getType(), property.getConverterContext());
        }
        super.setValueAt(value, rowIndex, columnIndex);
        if (!propertyFired) {
            changeSupport.firePropertyChange(property.getName(), old, property.getValue());
        }
    }

    @Override
    public EditorContext getEditorContextAt(int rowIndex, int columnIndex) {
        T property = getPropertyAt(rowIndex);
        return columnIndex == 1 && property != null && property.getEditorContext() != null
                ? property.getEditorContext() : super.getEditorContextAt(rowIndex, columnIndex);
    }

    /** A value change of one of the properties, passed on under the property's name. */
    @Override
    public void propertyChange(PropertyChangeEvent event) {
        propertyFired = true;
        Property property = (Property) event.getSource();
        changeSupport.firePropertyChange(property.getName(), event.getOldValue(), event.getNewValue());
        int row = getRowIndex(property);
        if (row >= 0) {
            fireTableRowsUpdated(row, row);
        }
        for (String dependingName : property.getDependingProperties()) {
            T depending = getProperty(dependingName);
            int dependingRow = depending == null ? -1 : getRowIndex(depending);
            if (dependingRow >= 0) {
                fireTableRowsUpdated(dependingRow, dependingRow);
            }
        }
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(propertyName, listener);
    }

    public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /** The row that groups the properties of one category. */
    private static final class CategoryProperty extends Property {
        CategoryProperty(String category) {
            super(category, category);
            setEditable(false);
        }

        @Override
        public Object getValue() {
            return null;
        }

        @Override
        public void setValue(Object value) {
            throw new UnsupportedOperationException("a category has no value");
        }
    }
}
