package com.melritix.lanet.client.ui.dashboard.jide.gadgets;

import com.jidesoft.dashboard.Gadget;
import com.jidesoft.dashboard.GadgetComponent;
import com.jidesoft.swing.JideSplitButton;
import com.melritix.commons.propnode.PropNode;
import com.melritix.lanet.client.core.service.ClientServices;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

/**
 * A dashboard widget: a title bar with a collapse button, the title and the time of the last data
 * update, above a content pane holding the widget's own components. As in a JFrame, components
 * added to the widget itself, its layout and removeAll all go to the content pane.
 * <p>
 * Subclasses start their data in startPolling, release it in dispose, and save their settings by
 * adding them to the node export returns, under the name getGadgetName gives.
 */
public abstract class CollapsiblePaneGadget extends JPanel implements GadgetComponent {

    private static final long serialVersionUID = 1L;

    private static final String COLLAPSE_TEXT = "\u25bc";
    private static final String EXPAND_TEXT = "\u25b6";

    protected final ClientServices services;
    private final Gadget gadget;

    private final JPanel contentPane = new JPanel(new BorderLayout());
    private final JLabel titleLabel = new JLabel();
    private final JLabel updateLabel = new JLabel();
    private final JButton expandButton = new JButton(COLLAPSE_TEXT);
    /** False while the constructor builds the frame, so those components go to the widget itself. */
    private boolean contentPaneCheckingEnabled;
    private boolean collapsed;
    private boolean maximized;

    protected CollapsiblePaneGadget(Gadget gadget, ClientServices services) {
        super(new BorderLayout());
        if (gadget == null) {
            throw new IllegalArgumentException("gadget is null");
        }
        this.gadget = gadget;
        this.services = services;

        expandButton.setBorderPainted(false);
        expandButton.setContentAreaFilled(false);
        expandButton.setFocusPainted(false);
        expandButton.setToolTipText("Collapse");
        expandButton.addActionListener(e -> setCollapsed(!collapsed));

        final JPanel titleBar = new JPanel(new BorderLayout(5, 0));
        titleBar.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, java.awt.Color.LIGHT_GRAY));
        titleBar.add(expandButton, BorderLayout.WEST);
        titleBar.add(titleLabel, BorderLayout.CENTER);
        titleBar.add(updateLabel, BorderLayout.EAST);

        add(titleBar, BorderLayout.NORTH);
        add(contentPane, BorderLayout.CENTER);
        setBorder(BorderFactory.createLineBorder(java.awt.Color.GRAY));
        setTitle(gadget.getName());
        contentPaneCheckingEnabled = true;
    }

    @Override
    public Gadget getGadget() {
        return gadget;
    }

    /** The panel holding the widget's own components. */
    public JPanel getContentPane() {
        return contentPane;
    }

    @Override
    protected void addImpl(Component comp, Object constraints, int index) {
        if (contentPaneCheckingEnabled) {
            contentPane.add(comp, constraints, index);
        } else {
            super.addImpl(comp, constraints, index);
        }
    }

    @Override
    public void setLayout(LayoutManager manager) {
        if (contentPaneCheckingEnabled) {
            contentPane.setLayout(manager);
        } else {
            super.setLayout(manager);
        }
    }

    @Override
    public void remove(Component comp) {
        if (comp != null && comp.getParent() == contentPane) {
            contentPane.remove(comp);
        } else {
            super.remove(comp);
        }
    }

    @Override
    public void removeAll() {
        if (contentPaneCheckingEnabled) {
            contentPane.removeAll();
        } else {
            super.removeAll();
        }
    }

    public String getTitle() {
        return titleLabel.getText();
    }

    public void setTitle(String title) {
        titleLabel.setText(title);
        titleLabel.setToolTipText(title);
    }

    /** Sets the title from the widget's current settings; by default the gadget's name. */
    public void setTitle() {
        setTitle(gadget.getName());
    }

    /** Shows the time of the latest data update in the title bar. */
    public void setUpdateMessage() {
        final DateFormat format = new SimpleDateFormat("HH:mm:ss");
        updateLabel.setText("Updated " + format.format(new Date()));
    }

    /** Clicking it collapses or expands the content pane. */
    public AbstractButton getExpandButton() {
        return expandButton;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    private void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        contentPane.setVisible(!collapsed);
        expandButton.setText(collapsed ? EXPAND_TEXT : COLLAPSE_TEXT);
        expandButton.setToolTipText(collapsed ? "Expand" : "Collapse");
        revalidate();
        repaint();
    }

    /**
     * A maximized widget shows its content, cannot be collapsed and may grow past the gadget
     * maximum size; restoring it brings the limit and the collapse button back.
     */
    public void setMaximized(boolean maximized) {
        this.maximized = maximized;
        if (maximized && collapsed) {
            setCollapsed(false);
        }
        expandButton.setEnabled(!maximized);
        setMaximumSize(maximized ? new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE) : GadgetConstants.MAX_SIZE);
        revalidate();
    }

    public boolean isMaximized() {
        return maximized;
    }

    /** Starts the widget's data; a widget that gets its data pushed just waits for it. */
    public void startPolling() {
        updateLabel.setText("Waiting for data...");
    }

    /** Releases what the widget holds; by default its content. */
    public void dispose() {
        contentPane.removeAll();
    }

    /** The name under which the widget's settings are saved and found again. */
    public String getGadgetName() {
        return gadget.getKey();
    }

    /**
     * Adds a child node for this widget under the parent, holding its name and whether it is
     * collapsed; subclasses add their own settings to the node returned.
     */
    public PropNode export(PropNode parentNode, int childNodeId) {
        final PropNode node = parentNode.addChild("widget" + childNodeId);
        node.putString("gadgetName", getGadgetName());
        node.putString("isMinimized", Boolean.toString(collapsed));
        return node;
    }

    /**
     * Chooses the split button's item with the text, as a click on it would; an unknown text
     * changes nothing.
     */
    protected void selectItem(JideSplitButton button, String itemText) {
        for (int i = 0; i < button.getItemCount(); i++) {
            final JMenuItem item = button.getItem(i);
            if (item != null && item.getText() != null && item.getText().equals(itemText)) {
                item.doClick();
                return;
            }
        }
    }
}
