/*
 * Funnels every text, spinner and date box edit on a group schedule form into one call that copies
 * the fields into the schedule and notifies the form's observer. The form creates one instance and
 * attaches it to its editable fields.
 */
package com.melritix.lanet.client.ui.ipsla.configure.group;

import com.melritix.commons.util.ValidationUtils;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 *
 * The form field listener for {@link IpslaGroupScheduleForm}
 *
 */
public class IpslaGroupScheduleFieldListener implements ActionListener, DocumentListener, ChangeListener {

    private final IpslaGroupScheduleForm scheduleForm;

    public IpslaGroupScheduleFieldListener(IpslaGroupScheduleForm scheduleForm) {
        ValidationUtils.checkNull(scheduleForm);
        this.scheduleForm = scheduleForm;
    }

    @Override
    public void insertUpdate(DocumentEvent e) {
        scheduleForm.validateFieldsAndNotify();
    }

    @Override
    public void removeUpdate(DocumentEvent e) {
        scheduleForm.validateFieldsAndNotify();
    }

    /**
     * Attribute changes, which plain text fields do not normally report, are handled the same way
     * so that no edit path is missed.
     */
    @Override
    public void changedUpdate(DocumentEvent e) {
        scheduleForm.validateFieldsAndNotify();
    }

    @Override
    public void stateChanged(ChangeEvent e) {
        scheduleForm.validateFieldsAndNotify();
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        scheduleForm.validateFieldsAndNotify();
    }
}
