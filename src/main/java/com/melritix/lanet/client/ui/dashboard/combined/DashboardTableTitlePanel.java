/*
 * Builds the row above a dashboard table: an optional hyperlink-style title, one sort combo box
 * per sort-option list, and an optional filter check box. Each control forwards its changes to
 * registered DashboardTitlePanelListener objects. A combo change reports the selections of all
 * combos together. The two public constructors adapt a table configuration or a chart
 * configuration to one private constructor. The chart form passes empty sort data and no filter,
 * so it shows only the title.
 */
package com.melritix.lanet.client.ui.dashboard.combined;

import com.jidesoft.swing.JideButton;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateConfiguration;
import com.melritix.lanet.commons.core.nfstore.flex.templateconfiguration.FlexFlowTemplateField;
import com.melritix.lanet.commons.core.tech.flow.flexfields.InfoElementId;
import com.melritix.lanet.commons.ui.dashboard.combined.DashboardTableConfiguration;
import com.melritix.lanet.commons.ui.dashboard.combined.FlexTableFilter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class DashboardTableTitlePanel extends JPanel {
  private static final Font TABLE_TITLE_FONT = new Font("Verdana", Font.BOLD, 13);
  /**
   * Kept in creation order, so each selection report lists one id per combo in the same order as
   * the sort-option lists.
   */
  private ArrayList<JComboBox<InfoElementId>> comboBoxes = new ArrayList<>();
  private ArrayList<DashboardTitlePanelListener> listeners = new ArrayList<>();
  private Map<InfoElementId, String> nameMap;
  private JideButton titleButton;

  public DashboardTableTitlePanel(String title, DashboardTableConfiguration tableConfig,
                                  final FlexFlowTemplateConfiguration allFields) {
    this(title, tableConfig.getDisplayNames(), tableConfig.getAllSortOptions(), tableConfig.getDefaultSortOptions(),
        tableConfig.getFilter(), allFields);
  }

  public DashboardTableTitlePanel(String title, DashboardChartConfiguration chartConfig,
                                  final FlexFlowTemplateConfiguration allFields) {
    this(title, new HashMap<InfoElementId, String>(), new ArrayList<List<InfoElementId>>(),
        new ArrayList<InfoElementId>(), null, allFields);
  }

  /**
   * defaultSortOptions must have at least as many entries as allSortOptions, because the i-th
   * default is selected in the i-th combo; a shorter list throws IndexOutOfBoundsException.
   */
  private DashboardTableTitlePanel(String title, final Map<InfoElementId, String> nameMap, List<List<InfoElementId>>
      allSortOptions, List<InfoElementId> defaultSortOptions, FlexTableFilter tableFilter,
                                   final FlexFlowTemplateConfiguration allFields) {
    this.nameMap = nameMap;

    setLayout(new MigLayout("insets 5 0 5 0"));
    setBackground(Color.WHITE);
    // A null title leaves titleButton null. getTitle then returns null and setTitleClickable does
    // nothing.
    if (title != null) {
      titleButton = new JideButton(title);
      titleButton.setFont(TABLE_TITLE_FONT);
      titleButton.setButtonStyle(JideButton.HYPERLINK_STYLE);
      add(titleButton);
      titleButton.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent e) {
          // Rollover doubles as the clickable flag set by setTitleClickable, so clicks are ignored
          // while it is off.
          if (titleButton.isRolloverEnabled()) {
            for (DashboardTitlePanelListener listener : listeners) {
              listener.titleClicked();
            }
          }
        }
      });
    }

    int i = 0;
    for (List<InfoElementId> optionsList : allSortOptions) {
      JComboBox<InfoElementId> comboBox = new JComboBox<>(optionsList.toArray(new InfoElementId[optionsList.size()]));
      InfoElementId sortOption = defaultSortOptions.get(i++);
      // Selected before the item listener is added, so the default does not notify anyone.
      comboBox.setSelectedItem(sortOption);
      comboBox.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          // The event's own state is ignored and the full list is rebuilt from all combos. A
          // change, which can fire for both the old and the new item, therefore always reports a
          // complete selection. For example, with combos showing A and B, picking C in the second
          // reports [A, C].
          ArrayList<InfoElementId> selectedOptions = new ArrayList<>();
          for (JComboBox<InfoElementId> combo : comboBoxes) {
            InfoElementId infoElementId = (InfoElementId) (combo.getSelectedItem());
            selectedOptions.add(infoElementId);
          }
          for (DashboardTitlePanelListener listener : listeners) {
            listener.optionsSelected(selectedOptions);
          }
        }
      });
      comboBox.setRenderer(new DefaultListCellRenderer() {
        @Override
        public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
          // Display text comes from nameMap first, then from the field's view name in allFields.
          // If neither has the id, the default renderer's text stays.
          JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
          InfoElementId infoElementId = (InfoElementId) value;
          if (nameMap.containsKey(infoElementId)) {
            label.setText(nameMap.get(infoElementId));
          }
          else {
            FlexFlowTemplateField flexFlowTemplateField = allFields.getFlexFlowTemplateField(infoElementId);
            if (flexFlowTemplateField != null) {
              String displayName = flexFlowTemplateField.getViewName();
              label.setText(displayName);
            }
          }
          return label;
        }
      });
      add(comboBox);
      comboBoxes.add(comboBox);
    }

    // The check box starts unchecked. Only later state changes are reported, as true when it
    // becomes selected and false when cleared.
    FlexTableFilter filter = tableFilter;
    if (filter != null) {
      JCheckBox checkBox = new JCheckBox(filter.getFilterName());
      checkBox.setBackground(Color.WHITE);
      checkBox.addItemListener(new ItemListener() {
        public void itemStateChanged(ItemEvent e) {
          boolean selected = (e.getStateChange() == ItemEvent.SELECTED);
          for (DashboardTitlePanelListener listener : listeners) {
            listener.filterStateChanged(selected);
          }
        }
      });
      add(checkBox);
    }
  }

  public void setTitleClickable(boolean flag) {
    if (titleButton != null) {
      titleButton.setRolloverEnabled(flag);
    }
  }

  public String getTitle() {
    if (titleButton != null) {
      return titleButton.getText();
    }
    else {
      return null;
    }
  }

  /**
   * Duplicates are not filtered here, so a listener added twice is notified twice.
   */
  public void addListener(DashboardTitlePanelListener listener) {
    listeners.add(listener);
  }

  public void removeListener(DashboardTitlePanelListener listener) {
    listeners.remove(listener);
  }

}
