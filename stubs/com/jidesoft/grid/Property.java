// Stand-in for JIDE Grids' Property (commercial, not served by Maven Central): one row of a
// PropertyTable: a named, described, categorised value of a given type, shown as name (column 0)
// and value (column 1), with editor/converter contexts and property change events.
package com.jidesoft.grid;

import com.jidesoft.converter.ConverterContext;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class Property extends AbstractExpandableRow {

    private final PropertyChangeSupport changeSupport = new PropertyChangeSupport(this);
    private String name;
    private String description;
    private Class<?> type;
    private String category;
    private boolean editable = true;
    private boolean hidden;
    private EditorContext editorContext;
    private ConverterContext converterContext;
    private final List<String> dependingProperties = new ArrayList<>();

    protected Property(String name, String description) {
        this(name, description, String.class, null);
    }

    protected Property(String name, String description, Class<?> type, String category) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.category = category;
    }

    public abstract Object getValue();

    public abstract void setValue(Object value);

    public boolean hasValue() {
        return getValue() != null;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Class<?> getType() {
        return type;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isHidden() {
        return hidden;
    }

    /** Hidden properties are left out of the PropertyTableModel rows. */
    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public EditorContext getEditorContext() {
        return editorContext;
    }

    public void setEditorContext(EditorContext editorContext) {
        this.editorContext = editorContext;
    }

    public ConverterContext getConverterContext() {
        return converterContext;
    }

    public void setConverterContext(ConverterContext converterContext) {
        this.converterContext = converterContext;
    }

    /**
     * Names a property whose row depends on this one (its editability or value follows this
     * value), so the table redraws it whenever this value changes.
     */
    public void addDependingProperty(String propertyName) {
        if (propertyName != null && !dependingProperties.contains(propertyName)) {
            dependingProperties.add(propertyName);
        }
    }

    public List<String> getDependingProperties() {
        return Collections.unmodifiableList(dependingProperties);
    }

    public void addPropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        changeSupport.removePropertyChangeListener(listener);
    }

    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue) {
        changeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    @Override
    public Object getValueAt(int columnIndex) {
        // Column 0 shows the property's name itself, and this stub keeps no separate display name,
        // unlike JIDE's Property, whose getDisplayName can differ from the name and is what the
        // name column shows.
        return columnIndex == 0 ? getName() : getValue();
    }

    @Override
    public void setValueAt(Object value, int columnIndex) {
        if (columnIndex == 1) {
            setValue(value);
        }
    }

    @Override
    public boolean isCellEditable(int columnIndex) {
        return columnIndex == 1 && isEditable();
    }

    @Override
    public Class<?> getCellClassAt(int columnIndex) {
        return columnIndex == 0 ? String.class : getType();
    }
}
