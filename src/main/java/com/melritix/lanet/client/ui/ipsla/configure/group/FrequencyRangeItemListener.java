/*
 * Enables or disables the form's upper frequency field when the range checkbox changes, then
 * revalidates the whole form.
 */
package com.melritix.lanet.client.ui.ipsla.configure.group;

import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;

/**
 * Listens for 'Frequency Range' checkbox events
 *
 */
public class FrequencyRangeItemListener implements ItemListener {

    @Override
    public void itemStateChanged(ItemEvent e) {

        final Object source = e.getSource();
        if (source instanceof JComponent) {
            JComponent component = (JComponent) source;
            final Container parent = component.getParent();
            // The checkbox is added straight onto the form panel, so its parent is the form; a
            // source inside any other container is ignored.
            if (parent instanceof IpslaGroupScheduleForm) {
                IpslaGroupScheduleForm scheduleForm = (IpslaGroupScheduleForm) parent;
                scheduleForm.toggleFrequencyRangeCheckbox();
                scheduleForm.validateFieldsAndNotify();
            }
        }
    }
}
