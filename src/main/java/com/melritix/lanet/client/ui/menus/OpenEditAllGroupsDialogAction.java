/*
 * Swing action labelled "Edit Groups" that opens the dialog for editing every group, but only
 * after the user is confirmed to hold the group-management capability. The stored container is
 * used only to find the parent window when the dialog is created.
 */
package com.melritix.lanet.client.ui.menus;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.groups.view.ui.EditAllGroupsDialog;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.commons.core.user.Capability;

import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class OpenEditAllGroupsDialogAction extends AbstractAction {

	private final Container component;
	private final ClientServices services;

	public OpenEditAllGroupsDialogAction(Container component, ClientServices services) {
		super("Edit Groups");
		ValidationUtils.checkNull(services);
		this.component = component;
		this.services = services;
	}

	@Override
	public void actionPerformed(ActionEvent ae) {
		// When the capability check fails, the action returns without building a dialog; the check
		// itself is delegated to ClientActions, with a null first argument.
		if (!services.getClientActions().requireCapabilities(null, Capability.GROUP_MANAGEMENT)) {
			return;
		}

		EditAllGroupsDialog dialog = EditAllGroupsDialog.createDialog(UiUtils.getParentWindow(this.component), true, services);
		SDFGUIHelper.centerWindowOnParent(dialog);
		dialog.setVisible(true);
	}
}
