/*
 * Guards and performs the removal of one node. It refuses the local node, asks the user to confirm
 * twice, and only then removes the node and its remoting certificate through
 * ThreadManagement.performInThread, reporting the outcome in a dialog. It holds no state: callers
 * pass the node id, its info, the parent window and both managers on each call.
 */
package com.melritix.lanet.server.management.ui.nodes;

import com.melritix.commons.concurrent.ThreadManagement;
import com.melritix.commons.ex.NoSuchObjectException;
import com.melritix.lanet.commons.node.NodeId;
import com.melritix.lanet.commons.node.NodeInfo;
import com.melritix.lanet.commons.node.NodeManager;
import com.melritix.lanet.commons.ui.SdfUiUtils;
import com.melritix.lanet.server.core.security.remoting.RemotingCertServerManager;

import java.awt.Window;

import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class RemoveNodeHandler {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Static methods only; the class is never instantiated.
     */
    private RemoveNodeHandler() {}


    public static void handleRemoveNodeWarnings
            (final NodeId nodeIdToRemove, final NodeInfo nodeInfoToRemove,
             final Window parent,
             final NodeManager nodeManager,  final RemotingCertServerManager certManager) {
        // The local-node check compares the id with the manager's local node id. nodeInfoToRemove
        // must be non-null, because its name is read for every confirmation and result message.
        boolean isLocalNode = nodeManager.getLocalNodeId().equals(nodeIdToRemove);
        if (isLocalNode) {
            JOptionPane.showMessageDialog(parent, "You are not allowed to remove the Local node.",
                    "Cannot Remove Local Node", JOptionPane.ERROR_MESSAGE);
            return;
        }

        String removeWarningMsg =
        String.format("WARNING:\n" +
                "Removing a node will remove all devices currently monitored by that node\n" +
                "and any topology settings related to those devices. It may be a tedious\n" +
                "and arduous process to re-setup the node if removed accidentally.\n\n" +
                      "Are you sure you want to remove the node '%s'?\n",nodeInfoToRemove.getName());

        // Yes and No are custom option labels with No preselected, so a quick confirmation keeps
        // the node.
        int result = JOptionPane.showOptionDialog
                (parent,
                        removeWarningMsg, "WARNING: Attempting to Remove Node",
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null,
                        new Object[]{"Yes", "No"}, "No");

        // showOptionDialog returns the index of the chosen label, so 0 is Yes, while -1 means the
        // dialog was closed without a choice.
        final int yesoption = 0;
        if (-1 == result || result != yesoption) {
            return;
        }

        // A second confirmation; choosing No or closing it aborts the same way as the first.
        result = JOptionPane.showOptionDialog(parent,
                        String.format("Are you sure you want to remove the node?\n" +
                                "The node '%s' will be removed after this message.",nodeInfoToRemove.getName()), "WARNING: Attempting to Remove Node",
                        JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null,
                        new Object[]{"Yes", "No"}, "No");
        if (-1 == result || result != yesoption) {
            return;
        }

        // Removal runs inside ThreadManagement.performInThread rather than in the caller's flow;
        // its result dialogs are shown on the event dispatch thread.
        ThreadManagement.performInThread(new Runnable() {

            @Override
            public void run() {

                try {
                    // remove the node and its certificate
                    nodeManager.removeNode(nodeIdToRemove);
                    // The certificate is removed only after removeNode returns normally; if
                    // removeNode throws, the certificate is left in place.
                    certManager.removeNodeCertificate(nodeIdToRemove);
                    SdfUiUtils.showMessage(parent, "Remove Node", "Successfully removed the node: '" + nodeInfoToRemove.getName() + "'",
                                                  JOptionPane.INFORMATION_MESSAGE);
                } catch (NoSuchObjectException nsoe) {
                    // Each failure type is logged with its stack trace and mapped to its own
                    // message. The general Exception catch must stay last so the specific catches
                    // can match first.
                    LOGGER.error("", nsoe);
                    SdfUiUtils.showMessage(parent, "Remove Node Failed", "The node could not be removed because it " +
                            "could not be found.", JOptionPane.ERROR_MESSAGE);
                } catch (IllegalStateException ise) {
                    LOGGER.error("", ise);
                    SdfUiUtils.showMessage(parent, "Remove Node Failed", "The node could not be removed because " +
                            "either it is the last local node, or it is a remote node which is currently connected.",
                JOptionPane.ERROR_MESSAGE);
                } catch (Exception e) {
                    LOGGER.error("", e);
                    SdfUiUtils.showMessage(parent, "Remove Node Failed", "An error occurred while trying to remove node.\n" +
                            "Please see the log for more details.", JOptionPane.ERROR_MESSAGE);
                }
            }

        });
    }



}
