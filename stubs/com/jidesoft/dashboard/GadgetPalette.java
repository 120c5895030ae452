// Stand-in for JIDE Dashboard's GadgetPalette (commercial, not served by Maven Central): a button per
// gadget of a GadgetManager. Choosing a gadget shows its description panel (icon, name, Add, Done),
// or, when there is none, adds a component of the gadget to the active dashboard at once.
package com.jidesoft.dashboard;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.AbstractButton;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import com.jidesoft.swing.JideButton;

public class GadgetPalette extends JPanel {

    private final GadgetManager gadgetManager;
    private final GadgetPaletteInstaller installer;
    private final JPanel buttons = new JPanel();
    private JPanel description;

    public GadgetPalette(GadgetManager gadgetManager, GadgetPaletteInstaller installer) {
        super(new BorderLayout());
        this.gadgetManager = gadgetManager;
        this.installer = installer;
        buttons.setLayout(new BoxLayout(buttons, BoxLayout.Y_AXIS));
        for (Gadget gadget : gadgetManager.getGadgets()) {
            AbstractButton button = createButton(gadget);
            button.addActionListener(e -> choose(gadget, button));
            buttons.add(button);
        }
        add(buttons, BorderLayout.CENTER);
    }

    public void setButtonLayout(LayoutManager layout) {
        buttons.setLayout(layout);
        buttons.revalidate();
    }

    public AbstractButton createButton(Gadget gadget) {
        JideButton button = new JideButton(gadget.getName(), gadget.getIcon());
        button.setName(gadget.getKey());
        button.setToolTipText(gadget.getName());
        return button;
    }

    /**
     * The description of the gadget whose button is given: [0] its icon, [1] its name, [2] an Add
     * button and [3] a Done button that hides the palette.
     */
    protected JPanel createDescriptionPanel(Component component) {
        AbstractButton gadgetButton = (AbstractButton) component;
        JPanel panel = new JPanel();
        panel.add(new JLabel(gadgetButton.getIcon()));
        panel.add(new JLabel(gadgetButton.getText()));
        JideButton add = new JideButton("Add");
        add.addActionListener(e -> addToActiveDashboard(gadgetManager.getGadget(gadgetButton.getName())));
        JideButton done = new JideButton("Done");
        done.addActionListener(e -> installer.togglePalette(this));
        panel.add(add);
        panel.add(done);
        return panel;
    }

    private void choose(Gadget gadget, AbstractButton button) {
        if (description != null) {
            remove(description);
        }
        description = createDescriptionPanel(button);
        if (description != null) {
            add(description, BorderLayout.SOUTH);
        } else {
            addToActiveDashboard(gadget);
        }
        revalidate();
        repaint();
    }

    private void addToActiveDashboard(Gadget gadget) {
        Dashboard dashboard = gadgetManager.getActiveDashboard();
        if (gadget != null && dashboard != null) {
            gadgetManager.createGadgetComponent(gadget, dashboard, 0);
        }
    }
}
