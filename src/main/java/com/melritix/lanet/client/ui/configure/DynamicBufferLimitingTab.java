package com.melritix.lanet.client.ui.configure;

import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddDblOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveDblOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Dbl;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Tab used to specify Dynamic Buffer Limiting (DBL) for a class.
 */
public class DynamicBufferLimitingTab extends DetailTab {
    private static final Logger LOGGER = LogManager.getLogger();

    private static final String REFERENCE_KEY = "Embedded.ConfigureDialog.DynamicBufferLimitingTab";

    /** Used to ignore any changes when the form is updating. */
    private int updatingFormCount;

    /** Control for specifying whether or not to enable DBL for the selected class. */
    private JCheckBox enableDblCheck;

    /** Shows information about DBL availability for the selection. */
    private JLabel infoTextField;

    /**
     * Constructor.
     * @param editor the editor used to modify the configuration
     */
    public DynamicBufferLimitingTab(ConfigEditor editor) {
        // The superclass constructor has already called makeContentPane, so enableDblCheck and
        // infoTextField exist from here on.
        super(editor, REFERENCE_KEY);
        // Added on top of the rename listener registered by DetailTab.
        editor.addConfigChangeListener(new ConfigChangeListenerImpl());
    }

    /**
     * Clears the selection.
     */
    public void clearSelection() {
        this.mapping = null;
        enableDblCheck.setEnabled(false);
    }

    /**
     * Sets the mapping to configure. 
     * @param mapping the mapping to configure
     */
    public void setSelection(Mapping mapping) {
        // Keeps the action listener from turning the programmatic checkbox changes below into add
        // or remove operations.
        updatingFormCount++;

        // A DBL entry in the model for this mapping means DBL is on.
        final boolean dblEnabled = editor.getConfigModel().getDbl(mapping) != null;

        enableDblCheck.setEnabled(true);
        enableDblCheck.setSelected(dblEnabled);

        // Unlike DetailTab.setSelection, this assigns the mapping without a null check.
        this.mapping = mapping;
        // For an inbound service policy the checkbox is disabled and the reason is shown.
        // Otherwise it stays enabled.
        if (editor.getConfigModel().isPolicyInboundServicePolicy(mapping.getPolicyName())) {
            enableDblCheck.setEnabled(false);
            infoTextField.setText("Can't add DBL to a policy unless bandwidth or shaping is applied first.");
        } else {
            enableDblCheck.setEnabled(true);
            infoTextField.setText("DBL can only be configured on the Cisco Catalyst 4500 Series Switch.");
        }

        updatingFormCount--;
    }

    @Override
    protected JPanel makeContentPane() {
        final ActionListener listener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // Only reacts when no form update is running, which in practice means user clicks.
                if (updatingFormCount == 0) {
                    try {
                        // The checkbox state after the click decides whether to add or remove DBL
                        // for the current mapping.
                        final Dbl dbl = new Dbl(mapping);
                        if (enableDblCheck.isSelected()) {
                            editor.performChange(OP_FACTORY.makeAddDblOp(dbl));
                        } else {
                            editor.performChange(OP_FACTORY.makeRemoveDblOp(dbl));
                        }
                    } catch (InvalidChangeException e) {
                        // A rejected change is logged and the checkbox is put back to its prior state.
                        LOGGER.error("Failed to add/remove DBL.", e);
                        enableDblCheck.setSelected(!enableDblCheck.isSelected());
                    }
                }
            }
        };

        enableDblCheck = new JCheckBox("Enable Dynamic Buffer Limiting");
        enableDblCheck.addActionListener(listener);

        infoTextField = new JLabel();
        infoTextField.setForeground(Color.BLUE);

        final JPanel panel = new JPanel(new BorderLayout());
        panel.setBorder(BorderFactory.createEmptyBorder());
        // Left-aligned, with 5-pixel horizontal and 10-pixel vertical gaps.
        final JPanel innerPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 10));
        innerPanel.add(enableDblCheck);
        panel.add(innerPanel, BorderLayout.NORTH);
        panel.add(infoTextField, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Listens for ConfigChange events sent by the editor.  
     */
    private class ConfigChangeListenerImpl implements ConfigChangeListener {
        @Override
        public void configChanged(ConfigChangeEvent e) {
            // If a DBL entry was added or removed then refresh the selection, otherwise ignore it.
            if (mapping != null && (e.getChange() instanceof AddDblOp || e.getChange() instanceof RemoveDblOp)) {
                // Re-reads the DBL state from the model, so the checkbox follows any add or
                // remove, whichever tab made it.
                setSelection(mapping);
            }
        }
    }
}
