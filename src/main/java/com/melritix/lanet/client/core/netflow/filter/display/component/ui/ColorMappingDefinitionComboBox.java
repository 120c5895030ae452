/*
 * A combo box for ColorMappingDefinition items that installs its own editor and list renderer and
 * keeps a separate list of ListDataListeners; the editor reads that list to announce edits made to
 * the selected definition.
 */
package com.melritix.lanet.client.core.netflow.filter.display.component.ui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JComboBox;
import javax.swing.event.ListDataListener;

public class ColorMappingDefinitionComboBox extends JComboBox {

    /**
     * Copy-on-write, so listeners can be added or removed while the editor iterates.
     */
    private List<ListDataListener> listDataListeners = new CopyOnWriteArrayList<>();

    public ColorMappingDefinitionComboBox() {
        super();
        setEditor(new ColorMappingDefinitionComboBoxEditor(this));
        setRenderer(new ColorMappingDefinitionListCellRenderer());
    }

    public void addListDataListener(ListDataListener listDataListener) {
        if (listDataListener != null) {
            listDataListeners.add(listDataListener);
        }
    }

    /**
     * Null arguments are ignored here, as in addListDataListener.
     */
    public void removeListDataListener(ListDataListener listDataListener) {
        if (listDataListener != null) {
            listDataListeners.remove(listDataListener);
        }
    }

    /**
     * Returns a snapshot that cannot be modified; registrations made later do not appear in it.
     */
    protected List<ListDataListener> getListDataListeners() {
        return Collections.unmodifiableList(new ArrayList<>(listDataListeners));
    }
 }
