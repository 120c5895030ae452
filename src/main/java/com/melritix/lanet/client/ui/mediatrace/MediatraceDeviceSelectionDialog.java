/*
 * Hosts the Mediatrace device selection panel in a document-modal dialog, built from a system flow
 * with related flows, a NetFlow entry, or an MSI flow with an IP address. Each constructor sets
 * the title and icon, adds the panel, packs, fixes the size and installs Escape and window-closing
 * handling. Escape and the window control both lead to closeAndCleanupFilter, which removes the
 * temporary Mediatrace display filter and restores the previously selected filter. close only
 * closes the panel and disposes the dialog.
 */
package com.melritix.lanet.client.ui.mediatrace;

import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.client.ui.topology.system.NetflowSystemTopologyController;
import com.melritix.lanet.commons.core.msi.MsiFlow;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.util.ApplyKeyListener;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.List;
import java.util.UUID;

import javax.swing.JDialog;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
public class MediatraceDeviceSelectionDialog extends JDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    private MediatraceDeviceSelectionPanel panel;
    private final ClientServices clientServices;

    /**
     * Filter to restore in the system view on dismissal; only the system-flow constructor sets it,
     * so it is null otherwise.
     */
    private UUID previouslySelectedFilter;
    /**
     * Temporary display filter to delete on dismissal; null unless the system-flow constructor
     * received one.
     */
    private UUID mediatraceFilter;

    public MediatraceDeviceSelectionDialog(Window parent,
                                           ClientServices clientServices,
                                           NFSystemController nfSystemController,
                                           NetflowSystemTopologyController netflowSystemTopologyController,
                                           SystemFlow systemFlow,
                                           List<SystemFlow> relatedSystemFlows,
                                           UUID previouslySelectedFilter,
                                           UUID mediatraceFilter) {

        // Document modality blocks input to the other windows of the parent's document while the
        // dialog is open.
        super(parent, Dialog.ModalityType.DOCUMENT_MODAL);
        this.setTitle("Execute Mediatrace Command");
        this.clientServices = clientServices;
        this.previouslySelectedFilter = previouslySelectedFilter;
        this.mediatraceFilter = mediatraceFilter;

        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

        panel = new MediatraceDeviceSelectionPanel(parent, this, clientServices, nfSystemController, netflowSystemTopologyController, systemFlow, relatedSystemFlows, previouslySelectedFilter, mediatraceFilter);
        getContentPane().add(panel);

        // Packing before setResizable(false) fixes the dialog at the panel's preferred size.
        this.pack();
        setResizable(false);

        addEscKeyListener();
    }

    public MediatraceDeviceSelectionDialog(Window parent,
                                           ClientServices clientServices,
                                           NetFlowEntry entry) {
        super(parent, Dialog.ModalityType.DOCUMENT_MODAL);
        this.setTitle("Execute Mediatrace Command");
        this.clientServices = clientServices;

        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

        panel = new MediatraceDeviceSelectionPanel(parent, this, clientServices, entry);
        getContentPane().add(panel);

        this.pack();
        setResizable(false);

        addEscKeyListener();

    }

    /**
     * Unlike the other two constructors, this one also centres the dialog through UiUtils.
     */
    public MediatraceDeviceSelectionDialog(Window parent,
                                           ClientServices clientServices,
                                           MsiFlow flow,
                                           String ipAddress) {
        super(parent, Dialog.ModalityType.DOCUMENT_MODAL);
        this.setTitle("Execute Mediatrace Command");
        this.clientServices = clientServices;

        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

        panel = new MediatraceDeviceSelectionPanel(parent, this, clientServices, flow, ipAddress);
        getContentPane().add(panel);

        this.pack();
        setResizable(false);
        UiUtils.centerWindow(this);

        addEscKeyListener();
    }

    /**
     * The listener is added to the dialog and also passed to ApplyKeyListener for its components.
     * This runs only after the panel has been added to the content pane.
     */
    private void addEscKeyListener() {
        EscKeyListener keyListener = new EscKeyListener();
        addKeyListener(keyListener);
        ApplyKeyListener.applyListenerToAllComponents(this, keyListener);
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent we) {
                closeAndCleanupFilter();
            }
        });
    }

    /**
     * Closes without touching display filters; closeAndCleanupFilter is the path that also removes
     * the temporary filter.
     */
    public void close() {
        panel.close();
        dispose();
    }

    /**
     * Works on a copy of the display filter repositories. The temporary filter is deleted from the
     * copy, and the copy's definitions and filters are then sent to the system view together with
     * the previous filter id. When previouslySelectedFilter is null, no update is sent and the
     * deletion stays in the copy.
     */
    public void closeAndCleanupFilter() {
        NFViewId viewId = NFViewId.getInstance(NFViewId.Type.SYSTEM);

        try {
            NFDisplayFilterRepositorySet repoSet = clientServices.getNFDisplayFilterManager().getRepositorySetCopy();
            if (mediatraceFilter != null) {
                repoSet.getFilterRepository().deleteEntry(mediatraceFilter);
            }

            if (previouslySelectedFilter != null) {
                clientServices.getNFDisplayFilterManager().updateFilterRepository(
                        viewId,
                        null,
                        previouslySelectedFilter,
                        repoSet.getDefinitionRepository().getEntryListCopy(),
                        repoSet.getFilterRepository().getEntryListCopy());
            }
        } catch (EntryDoesNotExistException e) {
            // A missing filter entry is only logged at debug level; the panel is still closed and
            // the dialog disposed.
            LOGGER.debug("", e);
        }

        panel.close();
        dispose();
    }

    class EscKeyListener implements KeyListener {

        @Override
        public void keyPressed(KeyEvent e) {
            // Compares the typed character with the Escape key code; the other two callbacks do
            // nothing.
            if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
                closeAndCleanupFilter();
            }
        }

        @Override
        public void keyReleased(KeyEvent e) {
        }

        @Override
        public void keyTyped(KeyEvent e) {
        }
    }
}
