/*
 * Reacts to the life checkbox changing state. It finds the enclosing IpslaGroupScheduleForm
 * through the component's direct parent, toggles the form's life checkbox handling, and then
 * revalidates the form and notifies its observer.
 */
package com.melritix.lanet.client.ui.ipsla.configure.group;

import java.awt.Container;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JComponent;

public class LifeItemListener implements ItemListener {

    @Override
    public void itemStateChanged(final ItemEvent e) {
        final Object source = e.getSource();
        // Only a JComponent whose immediate parent is the form is handled; a component nested
        // deeper inside a sub-panel is ignored without effect.
        if (source instanceof JComponent) {
            final JComponent component = (JComponent) source;
            final Container parent = component.getParent();
            if (parent instanceof IpslaGroupScheduleForm) {
                final IpslaGroupScheduleForm scheduleForm = (IpslaGroupScheduleForm) parent;
                // Here the toggle runs before validation, the reverse of StartTimeOptionsListener.
                scheduleForm.toggleLifeCheckbox();
                scheduleForm.validateFieldsAndNotify();
            }
        }
    }
}
