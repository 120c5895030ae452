/*
 * Bridges an IpslaGroupScheduleForm and the new-schedule dialog. Each time the form signals a
 * change, the form's current error map decides whether the dialog's OK button is enabled or
 * disabled.
 */
package com.melritix.lanet.client.ui.ipsla.configure.group;

import com.melritix.commons.util.ValidationUtils;

import java.util.Map;

public class IpslaGroupScheduleNewFormObserver implements IpslaGroupScheduleFormObserver {

    private final IpslaGroupScheduleForm groupScheduleForm;
    private final IpslaGroupScheduleNewDialog newDialog;

    /**
     * Both references are required; ValidationUtils.checkNull rejects either one when it is null.
     */
    public IpslaGroupScheduleNewFormObserver(final IpslaGroupScheduleForm groupScheduleForm, final IpslaGroupScheduleNewDialog newDialog) {
        ValidationUtils.checkNull(groupScheduleForm);
        ValidationUtils.checkNull(newDialog);
        this.groupScheduleForm = groupScheduleForm;
        this.newDialog = newDialog;
    }

    /**
     * The error map is re-read on every change, so the button state always follows the latest
     * validation. An empty map enables OK, and any entry, even a single field error, disables it.
     */
    @Override public void formChanged() {
        final Map<IpslaGroupScheduleFormFields, String> formErrors = this.groupScheduleForm.getFormErrors();
        if (formErrors.isEmpty()) {
            this.newDialog.setFormValid();
        } else {
            this.newDialog.setFormInvalid();
        }
    }
}
