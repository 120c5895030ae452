/*
 * Swing action for a node-connection export dialog. When fired, it takes the path typed in the
 * location field and builds an ExportNodeConnTask with the remote configuration parameters. It
 * runs that task under a progress window owned by the parent window, then disposes the dialog. A
 * password is passed only while the password field is enabled.
 */
package com.melritix.lanet.server.management.nodeini;

import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.server.management.service.ManagementServices;
import com.melritix.lanet.server.management.ui.action.ManagementAction;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JDialog;
import javax.swing.JTextField;

public class ExportNodeConnAction extends ManagementAction {

    private final JTextField exportLocationField;
    private final JDialog exportDialog;
    private final RemoteConfParams remoteConfParams;
    private final JTextField passwordTextField;

    public ExportNodeConnAction(final ManagementServices services, JDialog exportDialog, JTextField exportLocationField, RemoteConfParams remoteConfParams, JTextField passwordTextField) {
        super(services);
        // All four references are checked before any is stored, because actionPerformed and export
        // use them without further checks.
        ValidationUtils.checkNull(exportDialog, "exportDialog cannot be null");
        ValidationUtils.checkNull(exportLocationField, "exportLocationField cannot be null");
        ValidationUtils.checkNull(remoteConfParams, "remoteConfParams cannot be null");
        ValidationUtils.checkNull(passwordTextField, "passwordTextField cannot be null");

        this.exportDialog = exportDialog;
        this.exportLocationField = exportLocationField;
        this.remoteConfParams = remoteConfParams;
        this.passwordTextField = passwordTextField;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Routing the text through File normalizes it: for example, /tmp//out/ becomes /tmp/out.
        // Empty text stays an empty path.
        File exportFile = new File(exportLocationField.getText());
        export(exportFile.getPath());
        // Reached only if runWithProgressWindow returns normally. If that call throws, the dialog
        // stays open.
        exportDialog.dispose();
    }

    private void export(String path) {
        ManagementServices services = getServices();
        Window parent = services.getParentWindow();
        ExportNodeConnTask exportTask = null;
        // The field's enabled state, not its content, picks the constructor. An enabled but empty
        // field passes an empty password, and text in a disabled field is ignored.
        if (passwordTextField.isEnabled()) {
            exportTask = new ExportNodeConnTask(services, path, remoteConfParams, passwordTextField.getText());
        } else {
            exportTask = new ExportNodeConnTask(services, path, remoteConfParams);
        }
        UiUtils.runWithProgressWindow(exportTask, parent, "Exporting Node Connection File.");
    }
}
