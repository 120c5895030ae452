package com.melritix.lanet.client.ui.ipsla.configure;

import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.client.ui.ipsla.configure.group.IpslaGroupScheduleFormObserver;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSla;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.EntityValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.GenericEntityValidator;
import com.melritix.lanet.commons.domain.qos.IpSlaConstants;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.DefaultFormatter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Base for panels that edit either one IpSla or one IpSlaGroupSchedule. Selecting one kind always
 * clears the other, so at most one is being edited at a time.
 */
public abstract class IpSlaSettingsPanel extends JPanel {
    private static final Logger LOGGER = LogManager.getLogger();

    protected static final EntityValidator entityValidator = new GenericEntityValidator();

    protected IpSlaEntriesPanel parent;

    protected IpSla selectedIpsla;

    protected IpSlaGroupSchedule selectedGroupSchedule;

    /**
     * Nesting depth of programmatic form loads. While it is above zero, ModelUpdater ignores
     * widget events so that loading values never writes them back into the model. A counter is
     * used so that nested loads stay suppressed until the outermost one ends.
     */
    protected int updatingFormCount;

    private List<String> errorMessages = new ArrayList<String>();

    protected ModelUpdater updater = new ModelUpdater();

    protected final Validator<String> HOSTNAME_CIDR_VALIDATOR = new RegexValidator(
            "([a-zA-Z0-9\\-]{1,63}(\\.([a-zA-Z0-9\\-]{1,63}))*)" + "|(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}(\\/([1-9]|([12][0-9])|(3[012])))?)");

    protected DefaultFormatter dhcpCircuitIdFormatter = Formatters.getStringFormatter(
            entityValidator.getIpSlaDhcpCircuitIdValidator(), true);

    protected DefaultFormatter dhcpRemoteIdFormatter = Formatters.getStringFormatter(
            entityValidator.getIpSlaDhcpRemoteIdValidator(), true);

    protected DefaultFormatter sourcePortFormatter = Formatters.getIntegerFormatter(entityValidator
            .getIpSlaOptionalPortValidator());

    protected DefaultFormatter destPortFormatter = Formatters.getIntegerFormatter(entityValidator
            .getIpSlaRequirePortValidator());

    public IpSlaSettingsPanel(IpSlaEntriesPanel parent) {
        this.parent = parent;
    }

    /**
     * Called by the parent panel when the selected {@link IpSla} changes.
     *
     * @param entry The newly selected {@link IpSla}.
     */
    public void setSelected(IpSla entry) {
        // Clearing the group schedule makes isEditingIpSla and performChange target only this
        // entry.
        selectedIpsla = entry;
        selectedGroupSchedule = null;
    }

    /**
     * Called by the parent panel when the selected {@link IpSlaGroupSchedule} changes.
     *
     * @param groupSchedule The newly selected {@link IpSlaGroupSchedule}.
     */
    public void setSelected(IpSlaGroupSchedule groupSchedule) {
        selectedGroupSchedule = groupSchedule;
        selectedIpsla = null;
    }

    /**
     * Set the current set of error messages, firing a property change
     * if they differ from the previous ones.
     *
     * @param messages List of error messages
     */
    protected void setErrorMessages(List<String> messages) {
        // The given list is stored by reference, so callers should not change it afterwards. The
        // event is fired before the field is assigned, so listeners receive the previous list as
        // the old value.
        List<String> oldMessages = this.errorMessages;

        if (!oldMessages.equals(messages)) {
            firePropertyChange("errorMessages", this.errorMessages, messages);
            this.errorMessages = messages;
        }
    }

    /**
     * Return the current list of error messages.
     * Subclasses should not update this list, call <code>setErrorMessages</code> instead.
     * @see #setErrorMessages(List)
     *
     * @return List of error messages
     */
    public List<String> getErrorMessages() {
        return errorMessages;
    }

    /**
     * @return true if all of the contents fields are valid, false otherwise.
     */
    protected abstract boolean validateFields();

    /**
     * Update the underlying {@link IpSlaConfigure} to include the changes to the
     * currently selected {@link IpSla} or {@link IpSlaGroupSchedule}.
     */
    protected abstract void updateModel();

    /** Load the current entry detail for the settings panel. */
    protected abstract void loadDetail();

    /**
     * Called by the parent panel when the contents of the models changes.
     */
    public void updateForm() {
        try {
            // Incremented before reloading so the widget events raised by loadDetail are ignored.
            // The finally block guarantees the decrement even if loading throws; otherwise the
            // panel would never push edits again.
            updatingFormCount++;
            if (isEditingIpSla()) {
                String id = selectedIpsla.getId();
                // The entry is fetched again by id because the parent's model may have replaced
                // the object. If the id is gone, the selection becomes null, nothing is loaded and
                // the panel stops editing an IpSla. A selected group schedule is not reloaded
                // here.
                selectedIpsla = parent.getIpSlaEntry(id);
                if (selectedIpsla != null) {
                    loadDetail();
                }
            }
        } finally {
            updatingFormCount--;
        }
    }

    /**
     * Performs the necessary notifications after making a change.
     */
    private void performChange() {
        // An IpSla selection takes priority. When nothing is selected, no notification is sent.
        if (isEditingIpSla()) {
            parent.replaceIpSla(selectedIpsla, this);
        } else if (selectedGroupSchedule != null) {
            parent.replaceIpSlaGroupSchedule(this, selectedGroupSchedule);
        }
    }

    /** Clears the currently selected entry. */
    protected void clearPanel() {
        selectedIpsla = null;
        selectedGroupSchedule = null;
        removeAll();
        repaint();
    }

    /**
     * Returns true if an {@link IpSla} entry is selected, false otherwise.
     *
     * @return True if entry selected, false otherwise.
     */
    public boolean isEditingIpSla() {
        if (selectedIpsla != null) {
            return true;
        }
        return false;
    }

    /**
     * Perform a simple validation check to see if the port string is within the valid range of a
     * port value.
     *
     * @param portString Port string to validate.
     * @return True if the port is valid, false otherwise.
     */
    public boolean isValidPort(String portString) {
        // The range is DEST_PORT_MIN to DEST_PORT_MAX inclusive. Null, empty, padded or
        // non-numeric text makes Integer.valueOf throw NumberFormatException, which yields false.
        boolean isValidPort = true;
        try {
            int port = Integer.valueOf(portString).intValue();
            if ((port < IpSlaConstants.DEST_PORT_MIN.intValue() || port > IpSlaConstants.DEST_PORT_MAX.intValue())) {
                isValidPort = false;
            }
        } catch (NumberFormatException nfe) {
            isValidPort = false;
        }

        return isValidPort;
    }

    /**
     * Responsible for detecting changes made to various widgets and updating the model.
     */
    protected class ModelUpdater implements ActionListener, DocumentListener, ItemListener, ChangeListener,
            PropertyChangeListener, IpslaGroupScheduleFormObserver {
        @Override
        public void actionPerformed(ActionEvent e) {
            update();
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            update();
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            update();
        }

        @Override
        public void changedUpdate(DocumentEvent e) {
            update();
        }

        @Override
        public void itemStateChanged(ItemEvent e) {
            update();
        }

        @Override
        public void stateChanged(ChangeEvent e) {
            update();
        }

        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            update();
        }

        private void update() {
            // The result of validateFields is ignored, so the model is updated and the parent
            // notified even when fields are invalid. The tree is repainted even during form loads.
            if (updatingFormCount == 0) {
                validateFields();
                updateModel();
                performChange();
            }

            parent.repaintTree();
        }

        @Override
        public void formChanged() {
            update();
        }
    }
}
