/*
 * Opens the help topic "Router_NetFlow" through the shared help utility whenever the wrapped
 * button is clicked. The constructor attaches the listener to the button itself.
 */
package com.melritix.lanet.client.ui.bar;

import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;

public class NFHelpAction extends NFAction<JButton> implements ActionListener {

    public NFHelpAction(JButton btn, DeviceSerial deviceSerial) {
        super(btn, deviceSerial);
        btn.addActionListener(this);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        SdfHelpUtil.getInstance().showHelp("Router_NetFlow");
    }
}
