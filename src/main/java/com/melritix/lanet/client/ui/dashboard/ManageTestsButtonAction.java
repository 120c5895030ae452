/*
 * A Swing action, labeled with the manage-tests menu string, that opens the IP SLA management
 * dialog for one fixed device.
 */
package com.melritix.lanet.client.ui.dashboard;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.ui.actions.IpslaClientActions;
import com.melritix.lanet.client.ui.menus.MenuStrings;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class ManageTestsButtonAction extends AbstractAction {
    private final IpslaClientActions clientActions;
    private final DeviceSerial serial;

    /**
     * Both arguments must be non-null. No owner window is kept, so the dialog is opened with a
     * null parent.
     */
    public ManageTestsButtonAction(IpslaClientActions clientActions, DeviceSerial serial) {
        super(MenuStrings.IpSla.MANAGE_TESTS);
        ValidationUtils.checkNull(clientActions);
        ValidationUtils.checkNull(serial);
        this.clientActions = clientActions;
        this.serial = serial;
    }

    public void actionPerformed(ActionEvent e) {
        clientActions.showManageIpSlaDlg(null, serial);
    }
}
