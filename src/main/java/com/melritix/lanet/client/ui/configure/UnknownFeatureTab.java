/*
 * Shows the unknown features of the selected mapping in a list and keeps that list in step with
 * edits made through the editor. Selecting a mapping builds a new list model from a copy of that
 * mapping's unknown features. Clearing the selection swaps in a shared empty model and disables
 * the list. A single listener on the editor passes each change event to whichever feature model is
 * currently shown, and that model applies add and remove operations for its own mapping.
 */
package com.melritix.lanet.client.ui.configure;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveUnknownFeatureOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListModel;

@SuppressWarnings("serial")
public class UnknownFeatureTab extends DetailTab {
  private static final String REFERENCE_KEY = "Embedded.ConfigureDialog.UnknownFeatureTab";

  private JList featureList;
  /**
   * Shared empty model reused on every clear, so an unselected list shows nothing without building
   * a new model each time.
   */
  private final ListModel emptyListModel = new DefaultListModel();

  public UnknownFeatureTab(ConfigEditor editor) {
    super(editor, REFERENCE_KEY);
    // One listener serves the tab and passes changes on to whichever model is shown.
    editor.addConfigChangeListener(new ConfigChangeListener() {
      @Override
      public void configChanged(ConfigChangeEvent e) {
        // A model that has been replaced is no longer reached here, so only the model on screen
        // receives events.
        ListModel model = featureList.getModel();
        if (model instanceof UnknownFeatureListModel) {
          ((UnknownFeatureListModel)model).listener.configChanged(e);
        }
      }
    });
  }

  @Override
  public void setSelection(Mapping mapping) {
    super.setSelection(mapping);
    // A null mapping is rejected by the model's constructor; clearSelection is the path to an
    // empty tab.
    featureList.setModel(new UnknownFeatureListModel(mapping));
    featureList.setEnabled(true);
  }

  @Override
  public void clearSelection() {
    super.clearSelection();
    featureList.setModel(emptyListModel);
    featureList.setEnabled(false);
  }

  @Override
  protected JPanel makeContentPane() {
    JPanel panel = new JPanel();
    GroupLayout layout = new GroupLayout(panel);
    layout.setAutoCreateGaps(true);
    panel.setLayout(layout);

    JLabel label = new JLabel("Unknown feature actions:");
    featureList = new JList();
    JScrollPane scrolledList = new JScrollPane(featureList);
    // Fixed preferred size; the horizontal group below pins the scroll pane to it, so the pane
    // does not stretch sideways.
    scrolledList.setPreferredSize(new Dimension(250, 100));

    featureList.setCellRenderer(new DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(JList list,
                                                    Object value,
                                                    int index,
                                                    boolean isSelected,
                                                    boolean cellHasFocus) {
        JLabel label = (JLabel)super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Every shown model holds UnknownFeature elements and the empty model holds none, so this
        // cast always sees an UnknownFeature.
        label.setText(((UnknownFeature)value).getText());
        return label;
      }
    });
    featureList.setEnabled(false);
    featureList.setName("unknownUnknownFeatureActionsList");

    layout.setHorizontalGroup(layout.createParallelGroup().
                                addComponent(label).
                                addComponent(scrolledList, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE));
    layout.setVerticalGroup(layout.createSequentialGroup().
                              addComponent(label).
                              addComponent(scrolledList));

    return panel;
  }

  private class UnknownFeatureListModel extends AbstractListModel {
    private Mapping mapping;
    private List<UnknownFeature> features;
    private final Listener listener = new Listener();

    public UnknownFeatureListModel(Mapping mapping) {
      if (mapping == null) {
        throw new IllegalArgumentException("mapping is null");
      }
      this.mapping = mapping;
      // Copies the features at selection time; later edits reach this copy only through the
      // listener below.
      this.features = new ArrayList<UnknownFeature>(editor.getConfigModel().getUnknownFeatures(mapping));
    }

    @Override
    public int getSize() {
      return features.size();
    }

    @Override
    public Object getElementAt(int index) {
      return features.get(index);
    }

    private class Listener implements ConfigChangeListener {
      @Override
      public void configChanged(ConfigChangeEvent e) {
        ChangeOp change = e.getChange();
        if (change instanceof AddUnknownFeatureOp) {
          AddUnknownFeatureOp op = (AddUnknownFeatureOp)change;
          // Changes to other mappings are ignored, so each model tracks only its own mapping.
          if (op.getMapping().equals(mapping)) {
            UnknownFeature feature = op.getUnknownFeature();
            // New features are appended; with three already listed, the new one gets index 3 and
            // the event covers 3 to 3.
            int index = features.size();
            features.add(index, feature);
            fireIntervalAdded(UnknownFeatureListModel.this, index, index);
          }
        } else if (change instanceof RemoveUnknownFeatureOp) {
          RemoveUnknownFeatureOp op = (RemoveUnknownFeatureOp)change;
          if (op.getMapping().equals(mapping)) {
            // indexOf matches by equals and finds the first equal entry; -1 means the feature is
            // not in this copy, so nothing is removed and no event fires.
            int index = features.indexOf(op.getUnknownFeature());
            if (index != -1) {
              features.remove(index);
              fireIntervalRemoved(UnknownFeatureListModel.this, index, index);
            }
          }
        }
      }
    }
  }
}
