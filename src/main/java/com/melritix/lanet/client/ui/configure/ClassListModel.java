/*
 * Swing list model of the class names in a ConfigEditor's model, kept sorted and in step with the
 * editor. The constructor copies and sorts the names, then registers a listener. That listener
 * applies add, remove and rename operations to the list in place and fires the matching list
 * events; other operations are ignored. getRenderer hands out a ClassListCellRenderer. The inner
 * CellRenderer instead paints classes with unknown elements in red and adds a color icon per name.
 */
package com.melritix.lanet.client.ui.configure;

import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.comparator.PriorityComparator;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.colors.ClassListCellRenderer;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.ColorIcon;
import com.melritix.lanet.commons.core.colors.ColorsService;
import com.melritix.lanet.commons.core.colors.LiveActionColorUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenameClassOp;
import com.melritix.lanet.commons.core.ip.util.Utils;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

class ClassListModel extends AbstractListModel {

    /**
     * Both the first sort and each later insertion use this one shared comparator, so the list
     * stays in the order that getInsertionIndex works against.
     */
    private static final Comparator<Object> classComparator = new PriorityComparator(Utils.getPrimaryCollator(), "class-default");

    private static final Color UNKNOWN_FOREGROUND = Color.RED;
    private static final Color UNKNOWN_SELECTED_BACKGROUND = Color.RED;

    private final ConfigEditor editor;
    private final List<String> classes;
    private final ClassListCellRenderer renderer;
    private final ColorsService colorsService;

    public ClassListModel(ConfigEditor editor, ClientServices services) {
        ValidationUtils.checkNull(editor);
        ValidationUtils.checkNull(services);
        this.editor = editor;
        // The model keeps its own copy of the names; after this it changes only through the
        // listener below.
        this.classes = new ArrayList<>(editor.getConfigModel().getClassNames());
        Collections.sort(this.classes, classComparator);
        // From here on, each add, remove and rename on the editor updates classes and notifies any
        // JList views.
        editor.addConfigChangeListener(new Listener());
        this.renderer = new ClassListCellRenderer(editor, services.getCSPColorsService());
        this.colorsService = services.getCSPColorsService();
    }

    @Override
    public int getSize() {
        return classes.size();
    }

    @Override
    public Object getElementAt(int index) {
        return classes.get(index);
    }

    public ListCellRenderer getRenderer() {
        return renderer;
    }

    private class Listener implements ConfigChangeListener {

        @Override
        public void configChanged(ConfigChangeEvent e) {
            ChangeOp change = e.getChange();
            if (change instanceof AddClassOp) {
                String name = ((AddClassOp)change).getClazz().getName();
                // For example, with classes [a, c], adding "b" gives index 1, the list becomes [a,
                // b, c] and rows 1 to 1 are reported as added.
                int index = CollectionUtils.getInsertionIndex(classes, name, classComparator);
                classes.add(index, name);
                fireIntervalAdded(ClassListModel.this, index, index);
            } else if (change instanceof RemoveClassOp) {
                String name = ((RemoveClassOp)change).getClassName();
                // The class is found by exact string equality with the name carried by the op.
                int index = classes.indexOf(name);
                classes.remove(index);
                fireIntervalRemoved(ClassListModel.this, index, index);
            } else if (change instanceof RenameClassOp) {
                RenameClassOp op = (RenameClassOp)change;
                String oldName = op.getOldName();
                String newName = op.getNewName();
                int oldIndex = classes.indexOf(oldName);
                classes.remove(oldIndex);
                // The insertion index is computed after the old name is removed. For example,
                // renaming a to d in [a, b, c] gives [b, c] and then index 2, so the list becomes
                // [b, c, d].
                int newIndex = CollectionUtils.getInsertionIndex(classes, newName, classComparator);
                classes.add(newIndex, newName);
                // the renamed class may have moved, so refresh the entire contents
                fireContentsChanged(ClassListModel.this, 0, classes.size() - 1);
            }
        }

    }

    @SuppressWarnings("unused")
    private class CellRenderer extends DefaultListCellRenderer {

        @Override
        public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
            JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            Icon colorIcon = null;
            if (value instanceof String) {
                String s = (String) value;
                ConfigModel model = editor.getConfigModel();
                // hasClass is checked first, so getClass is only called for names the model holds.
                if (model.hasClass(s) && model.getClass(s).isHasUnknownElement()) {
                    // A selected row shows the unknown state as a red background; an unselected
                    // row shows it as red text.
                    if (isSelected) {
                        label.setBackground(UNKNOWN_SELECTED_BACKGROUND);
                    } else {
                        label.setForeground(UNKNOWN_FOREGROUND);
                    }
                }
                // The color icon is added for every String value, whether or not the class has
                // unknown elements.
                Color color = LiveActionColorUtils.getColor(colorsService, (String)value);
                colorIcon = new ColorIcon(color);
            }
            if (colorIcon != null) {
                label.setIcon(colorIcon);
            }
            return label;
        }

    }

}
