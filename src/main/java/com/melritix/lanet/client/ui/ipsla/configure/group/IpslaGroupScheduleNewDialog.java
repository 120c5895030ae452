/*
 * A dialog for creating one new IP SLA group schedule. It seeds a schedule with a freshly derived
 * id and default frequency and life values, and hands it to an IpslaGroupScheduleForm that sits in
 * an overlay with an info button. When OK is pressed it submits the edited schedule to
 * IpSlaConfigure. The form reports changes through an IpslaGroupScheduleNewFormObserver, which
 * calls setFormValid or setFormInvalid here to enable or disable OK. Both buttons route to
 * actionPerformed, which disposes the dialog.
 */
package com.melritix.lanet.client.ui.ipsla.configure.group;

import com.jidesoft.popup.JidePopup;
import com.jidesoft.swing.DefaultOverlayable;
import com.jidesoft.swing.JideButton;
import com.melritix.lanet.client.ui.ipsla.configure.IpSlaConfigure;
import com.melritix.lanet.commons.core.deviceconfig.model.change.InvalidChangeException;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpSlaGroupSchedule;
import com.melritix.lanet.commons.core.ipsla.IpSlaUtils;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IpslaGroupScheduleNewDialog extends JDialog implements ActionListener {

    private static final Logger LOGGER = LogManager.getLogger();
    private final static String TITLE = "New IP SLA Group Schedule";
    /**
     * Supplies the existing group ids used to derive the new id, and receives the finished
     * schedule when OK is pressed.
     */
    private final IpSlaConfigure ipslaConfigure;
    private final JButton okButton = new JButton("OK");
    private final JButton cancelButton = new JButton("Cancel");
    /**
     * Built in initComponents; actionPerformed reads the edited schedule from it, so it exists
     * before either button can fire.
     */
    private IpslaGroupScheduleForm newGroupForm;

    /**
     * It creates a new Dialog.
     *  @param parent not used.
     * @param ipslaConfigure manage config IP SLA tool.
     */
    public IpslaGroupScheduleNewDialog(final Window parent, final IpSlaConfigure ipslaConfigure) {
        // Closing through the window frame disposes the dialog without submitting anything, just
        // as Cancel does.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.ipslaConfigure = ipslaConfigure;
        initComponents();
    }

    private void initComponents() {

        setResizable(false);
        setTitle(TITLE);

        // The dialog handles both buttons itself; actionPerformed tells them apart by comparing
        // the event source with okButton.
        this.okButton.addActionListener(this);
        this.cancelButton.addActionListener(this);

        // new IP SLA group schedule entry
        final String unusedGroupId = IpSlaUtils.getNextNumberInSequence(ipslaConfigure.getGroupScheduleIds());
        IpSlaGroupSchedule groupSchedule = new IpSlaGroupSchedule(unusedGroupId, 60, new ArrayList<>());
        // set Frequency and life default values
        groupSchedule = groupSchedule.setFrequency("60");
        groupSchedule = groupSchedule.setLife("3600");
        this.newGroupForm = new IpslaGroupScheduleForm(groupSchedule, ipslaConfigure, true);
        // The observer ties the form's validation result back to this dialog's OK button.
        this.newGroupForm.setFormObserver(new IpslaGroupScheduleNewFormObserver(this.newGroupForm, this));
        this.newGroupForm.init();
        this.newGroupForm.setBorder(BorderFactory.createCompoundBorder(
                BorderFactory.createTitledBorder(new EtchedBorder(), "Group Schedule", TitledBorder.LEADING, TitledBorder.ABOVE_TOP),
                BorderFactory.createEmptyBorder(2, 2, 2, 2)
        ));
        // The overlay pins the info button to the form's top-right corner without taking layout
        // space; pressing it toggles the form's schedule info popup.
        final DefaultOverlayable groupScheduleOverlay = new DefaultOverlayable(this.newGroupForm);
        final JideButton infoButton = new JideButton(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/ipsla_schedule_info.png"));
        final JidePopup infoPopup = newGroupForm.createScheduleInfoPopup();
        infoButton.addActionListener(new IpslaScheduleInfoButtonListener(infoPopup));
        groupScheduleOverlay.addOverlayComponent(infoButton, SwingConstants.NORTH_EAST);

        // One column and two rows with a 10 pixel gap: the overlaid form spans the first row, and
        // OK and Cancel share one right-aligned cell in the second.
        final MigLayout mainLayout = new MigLayout("", "[]", "[]10[]");
        setLayout(mainLayout);
        add(groupScheduleOverlay, "span");
        add(okButton, "align right, split 2, span 2");
        add(cancelButton, "align right");
        pack();
    }

    /**
     * Called by the form observer when the form reports no errors.
     */
    public void setFormValid() {
        this.okButton.setEnabled(true);
    }

    /**
     * Called by the form observer when the form reports at least one error, so an invalid schedule
     * cannot be submitted.
     */
    public void setFormInvalid() {
        this.okButton.setEnabled(false);
    }

    /**
     * Any event whose source is not OK is treated as Cancel. On OK, the edited schedule is passed
     * to addIpSlaGroupSchedule with this dialog as the first argument. An InvalidChangeException
     * is only logged as a warning, and the dialog is disposed in every case, so a rejected
     * schedule is not kept for another attempt.
     */
    @Override public void actionPerformed(final ActionEvent e) {
        if (e.getSource() == this.okButton) {
            try {
                this.ipslaConfigure.addIpSlaGroupSchedule(this, this.newGroupForm.getGroupSchedule());
            } catch (InvalidChangeException ex) {
                LOGGER.warn("Failed to add new ipsla group schedule.", ex);
            }
        }
        this.dispose();
    }
}
