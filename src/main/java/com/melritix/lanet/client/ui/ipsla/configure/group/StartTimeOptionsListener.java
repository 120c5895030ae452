/*
 * Handles actions from the start-time option controls. It locates the owning
 * IpslaGroupScheduleForm through the source's direct parent, revalidates the form and notifies its
 * observer, then updates which start-time components are active.
 */
package com.melritix.lanet.client.ui.ipsla.configure.group;

import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComponent;

public class StartTimeOptionsListener implements ActionListener {

    @Override
    public void actionPerformed(final ActionEvent e) {
        final Object source = e.getSource();
        if (source instanceof JComponent) {
            final JComponent component = (JComponent) source;
            final Container parent = component.getParent();
            // Sources not placed directly in the form, or that are not JComponents, are ignored.
            if (parent instanceof IpslaGroupScheduleForm) {
                final IpslaGroupScheduleForm scheduleForm = (IpslaGroupScheduleForm) parent;
                // Validation runs before the toggle here, unlike LifeItemListener, so the
                // notification reflects the state before toggleStartTimeComponents runs.
                scheduleForm.validateFieldsAndNotify();
                scheduleForm.toggleStartTimeComponents();
            }
        }
    }
}
