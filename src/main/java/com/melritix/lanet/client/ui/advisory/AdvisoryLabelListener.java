/*
 * Makes an alert's title act as a link. A click opens the advisory dialog with this advisory
 * selected. Hovering swaps the label text to blue underlined HTML, and the plain title returns
 * when the pointer leaves.
 */
package com.melritix.lanet.client.ui.advisory;

import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.CSPAdvisoryManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.advisory.Advisory;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

public class AdvisoryLabelListener extends MouseAdapter  {

    private final ClientServices clientServices;
    private final Advisory advisory;

    public AdvisoryLabelListener(ClientServices clientServices, Advisory advisory) {
        ValidationUtils.checkNull(advisory);
        ValidationUtils.checkNull(clientServices);
        this.clientServices = clientServices;
        this.advisory = advisory;
    }

    @Override
    public void mouseClicked(MouseEvent e) {
        CSPAdvisoryManager advisoryManager = clientServices.getAdvisoryManager();
        // The dialog is fetched from the advisory manager each time the label is clicked.
        AdvisoryDialog dialog = advisoryManager.getAdvisoryDialog();
        dialog.showDialogWithAdvisory(advisory);
    }

    @Override
    public void mouseEntered(MouseEvent e) {
        // The event source is cast to JLabel, so this listener must be attached only to labels, as
        // the alert factory does.
        JLabel label = (JLabel) e.getSource();
        label.setText("<HTML><U><FONT COLOR=BLUE>" + advisory.getTitle() + "</FONT><U></HTML>");
    }

    @Override
    public void mouseExited(MouseEvent e) {
        JLabel label = (JLabel) e.getSource();
        label.setText(advisory.getTitle());
    }
}
