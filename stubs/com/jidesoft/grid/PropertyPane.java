// Stand-in for JIDE Grids' PropertyPane (commercial, not served by Maven Central): a PropertyTable in
// a scroll pane, with an optional tool bar (expand all / collapse all) above it and an optional
// description area below it showing the selected property's description.
package com.jidesoft.grid;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import java.awt.BorderLayout;

public class PropertyPane extends JPanel {

    private final PropertyTable table;
    private final JToolBar toolBar = new JToolBar();
    private final JTextArea description = new JTextArea(3, 20);
    private final JScrollPane descriptionPane = new JScrollPane(description);

    public PropertyPane(PropertyTable table) {
        super(new BorderLayout());
        this.table = table;
        // This stub's tool bar holds only the expand-all and collapse-all buttons, whereas JIDE's
        // PropertyPane tool bar also has buttons that switch the table between the categorized and
        // the alphabetical view.
        JButton expand = new JButton("Expand All");
        expand.addActionListener(e -> table.expandAll());
        JButton collapse = new JButton("Collapse All");
        collapse.addActionListener(e -> table.collapseAll());
        toolBar.setFloatable(false);
        toolBar.add(expand);
        toolBar.add(collapse);
        description.setEditable(false);
        description.setLineWrap(true);
        description.setWrapStyleWord(true);
        descriptionPane.setBorder(BorderFactory.createTitledBorder(""));
        table.getSelectionModel().addListSelectionListener(e -> showDescription());
        add(toolBar, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(descriptionPane, BorderLayout.SOUTH);
    }

    private void showDescription() {
        Row row = table.getRowAt(table.getSelectedRow());
        Property property = row instanceof Property ? (Property) row : null;
        ((javax.swing.border.TitledBorder) descriptionPane.getBorder()).setTitle(property == null ? "" : property.getName());
        description.setText(property == null || property.getDescription() == null ? "" : property.getDescription());
        descriptionPane.repaint();
    }

    public void setShowToolBar(boolean show) {
        toolBar.setVisible(show);
    }

    public void setShowDescription(boolean show) {
        descriptionPane.setVisible(show);
        revalidate();
    }
}
