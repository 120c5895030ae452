/*
 * Edits the IP header compression setting of the selected mapping through a combo box offering
 * "None" and three CompressionHeaderIp types. Selecting a mapping loads the current setting into
 * the combo and lists the validation errors that belong to it. A user choice becomes a new
 * CompressionHeaderIp, or null for "None", sent to the editor as a change op. While
 * updatingFormCount is above zero, the combo is being set by code, and the item listener does not
 * turn that into a change.
 */
package com.melritix.lanet.client.ui.configure;

import com.melritix.commons.ui.Renderers;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationError;

import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CompressionHeaderIpTab extends DetailTab {

    private static final Logger LOGGER = LogManager.getLogger();

    private static final String TYPE_NONE = "None";

    private static final String REFERENCE_KEY = "Embedded.ConfigureDialog.CompressionHeaderIpTab";

    private GroupLayout layout;
    private JComboBox typeCombo;

    /**
     * Raised before and lowered in a finally block around each programmatic combo update, so an
     * exception cannot leave it above zero and block user edits.
     */
    private int updatingFormCount;

    public CompressionHeaderIpTab(ConfigEditor editor) {
        super(editor, REFERENCE_KEY);

        editor.addErrorListener(new ErrorListener());        
    }

    @Override
    public void setSelection(Mapping mapping) {
        super.setSelection(mapping);

        updateErrors();
        enableForm();
    }

    @Override
    public void clearSelection() {
        // The combo reset to "None" runs under the update guard, so clearing the selection does
        // not write a change into the config.
        disableForm(null);
        super.clearSelection();

        // With no mapping, updateErrors clears the error list.
        updateErrors();
    }

    private void enableForm() {
        // Re-evaluated on each selection; on devices whose OS type is not IOS, the combo stays
        // disabled and only shows the current value.
        typeCombo.setEnabled(editor.getConfigModel().getDeviceCapabilities().getOsType() == CiscoOsType.IOS);        
        // A mapping with no compression setting yields null, which updateForm shows as "None".
        updateForm(editor.getConfigModel().getCompressionHeaderIp(mapping));
        setInfoMessage(null);
    }

    /**
     * The message argument becomes the info message; clearSelection passes null, so no message is
     * shown.
     */
    private void disableForm(String message) {
        try {
            updatingFormCount++;

            typeCombo.setSelectedItem(TYPE_NONE);
            typeCombo.setEnabled(false);

            setInfoMessage(message);
        } finally {
            updatingFormCount--;
        }
    }

    @Override
    protected JPanel makeContentPane() {
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));

        JLabel typeLabel = new JLabel("IP Header Compression:");

        typeCombo = new JComboBox(new Object[] { TYPE_NONE, CompressionHeaderIp.Type.RTP, CompressionHeaderIp.Type.TCP,
                CompressionHeaderIp.Type.RTP_AND_TCP });
        typeCombo.setRenderer(Renderers.getLabeledListCellRenderer());
        typeCombo.setEnabled(false);
        typeCombo.setName("compressionHeaderIPTypeCombo");
        typeCombo.addItemListener(new ItemListener() {
            public void itemStateChanged(ItemEvent e) {
                // A user choice fires a DESELECTED and a SELECTED event; acting only on SELECTED
                // sends one change per choice.
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    if (updatingFormCount == 0) {
                        updateModel();
                    }
                }
            }
        });

        panel.add(typeLabel);
        panel.add(typeCombo);

        // Initialize coupled components
        typeLabel.setEnabled(editor.getConfigModel().getDeviceCapabilities().getOsType() == CiscoOsType.IOS);
        
        return panel;
    }

    private void updateForm(CompressionHeaderIp compressionHeaderIp) {
        try {
            updatingFormCount++;

            if (compressionHeaderIp == null) {
                typeCombo.setSelectedItem(TYPE_NONE);
            } else {
                typeCombo.setSelectedItem(compressionHeaderIp.getType());
            }
        } finally {
            updatingFormCount--;
        }
    }

    private void updateModel() {
        Object type = typeCombo.getSelectedItem();
        CompressionHeaderIp compressionHeaderIp;

        // "None" maps to a null setting, which the change op receives in place of a
        // CompressionHeaderIp.
        if (type.equals(TYPE_NONE)) {
            compressionHeaderIp = null;
        } else {
            compressionHeaderIp = new CompressionHeaderIp((CompressionHeaderIp.Type) type);
        }

        try {
            // A rejected change is logged and not rethrown; the combo is not reset here.
            editor.performChange(OP_FACTORY.makeChangeCompressionHeaderIpOp(mapping, compressionHeaderIp));
        } catch (InvalidChangeException ice) {
            LOGGER.error("failed to change compression header ip", ice);
        }
    }

    private void updateErrors() {
        if (mapping == null) {
            setErrorMessages(Collections.<String> emptyList());
        } else {
            List<String> messages = new ArrayList<>();

            // Keeps only errors whose source is a compression-header entity for the selected
            // mapping; errors of other kinds, or for other mappings, are skipped.
            for (ValidationError error : editor.getValidationErrors()) {
                EntityRef source = error.getSource();

                if (source.getType().equals(EntityRef.Type.COMPRESSION_HEADER_IP) && source.getMapping().equals(mapping)) {
                    messages.add(error.getErrorMessage());
                }
            }

            setErrorMessages(messages);
        }
    }

    /**
     * Any validation change rebuilds the whole error list from the editor's current errors.
     */
    private class ErrorListener implements ValidationChangeListener {
        public void validationChanged(ValidationChangeEvent e) {
            updateErrors();
        }
    }

    private class Updater implements PropertyChangeListener {
        public void propertyChange(PropertyChangeEvent evt) {
            if (updatingFormCount == 0) {
                updateModel();
            }
        }
    }

}
