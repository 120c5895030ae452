/*
 * Shows Mediatrace results in a document-modal dialog wrapping a MediatraceResultPanel. There are
 * constructors for a system flow, a NetFlow entry, an MSI flow, or an MSI flow combined with a
 * system flow. Each constructor sets the title and icon, builds the matching panel, sizes and
 * packs the dialog, and routes Escape and the window close control to close. Results arrive later
 * through setData, which forwards the model to the panel. Closing deletes the temporary Mediatrace
 * display filter, if one was given, and restores the previous filter before the panel closes.
 */
package com.melritix.lanet.client.ui.mediatrace;

import com.melritix.commons.util.Log4jUtils;
import com.melritix.lanet.client.core.netflow.controller.NFSystemController;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.client.ui.topology.system.NetflowSystemTopologyController;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.mediatrace.MediatraceModel;
import com.melritix.lanet.commons.core.mediatrace.MediatracePerTrafficRtpProfile;
import com.melritix.lanet.commons.core.mediatrace.MediatraceRequest;
import com.melritix.lanet.commons.core.mediatrace.MediatraceResponder;
import com.melritix.lanet.commons.core.msi.MsiFlow;
import com.melritix.lanet.commons.core.netflow.NFViewId;
import com.melritix.lanet.commons.core.netflow.filter.display.exception.EntryDoesNotExistException;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.ui.SDFIconsFactory;
import com.melritix.lanet.commons.ui.util.ApplyKeyListener;
import com.melritix.lanet.netflow.filters.display.NFDisplayFilterRepositorySet;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.swing.JDialog;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@SuppressWarnings("serial")
public class MediatraceResultDialog extends JDialog {

    private static final Logger LOGGER = LogManager.getLogger();

    private MediatraceResultPanel panel;
    private ClientServices clientServices;

    /**
     * Filter id restored on close; set only by the constructors that also take mediatraceFilter.
     */
    private UUID previouslySelectedFilter;
    /**
     * Temporary display filter; when null, close skips all filter handling.
     */
    private UUID mediatraceFilter;


    /**
     * System-flow constructor and the only one with eight parameters, which is why main's eight
     * null arguments resolve to it.
     */
    public MediatraceResultDialog(Window parent,
                                  ClientServices clientServices,
                                  NFSystemController nfSystemController,
                                  NetflowSystemTopologyController netflowSystemTopologyController,
                                  UUID previouslySelectedFilter,
                                  UUID mediatraceFilter,
                                  DeviceSerial deviceSerial,
                                  SystemFlow systemFlow) {

        super(parent, Dialog.ModalityType.DOCUMENT_MODAL);
        this.clientServices = clientServices;

        this.previouslySelectedFilter = previouslySelectedFilter;
        this.mediatraceFilter = mediatraceFilter;

        this.setTitle("Mediatrace");

        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

        panel = new MediatraceResultPanel(this, clientServices, nfSystemController, netflowSystemTopologyController, deviceSerial, systemFlow);
        getContentPane().add(panel);

        // pack sizes the window to its preferred size, so the dialog opens at 1050x400. Unlike the
        // selection dialog it stays resizable, but the 600x100 minimum keeps it from shrinking
        // further.
        this.setMinimumSize(new Dimension(600, 100));
        this.setPreferredSize(new Dimension(1050, 400));
        this.pack();

        // Added after the panel is in the content pane, then passed to ApplyKeyListener for the
        // dialog's components.
        EscKeyListener keyListener = new EscKeyListener();
        this.addKeyListener(keyListener);
        ApplyKeyListener.applyListenerToAllComponents(this, keyListener);
        // The window control takes the same path as Escape, so filter cleanup also runs when the
        // user closes the window.
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent we) {
                close();
            }
        });
    }


    /**
     * NetFlow entry path; both filter ids stay null, so close only closes the panel and disposes
     * the dialog.
     */
    public MediatraceResultDialog(Window parent,
                                  ClientServices clientServices,
                                  DeviceSerial initialDeviceSerial,
                                  NetFlowEntry entry) {
        super(parent, Dialog.ModalityType.DOCUMENT_MODAL);
        this.clientServices = clientServices;
        this.setTitle("Mediatrace");

        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

        panel = new MediatraceResultPanel(this, clientServices, initialDeviceSerial, entry);
        getContentPane().add(panel);

        this.setMinimumSize(new Dimension(600, 100));
        this.setPreferredSize(new Dimension(1050, 400));
        this.pack();

        EscKeyListener keyListener = new EscKeyListener();
        this.addKeyListener(keyListener);
        ApplyKeyListener.applyListenerToAllComponents(this, keyListener);
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent we) {
                close();
            }
        });
    }

    /**
     * MSI flow path; no display filters are involved here either.
     */
    public MediatraceResultDialog(Window parent,
                                  ClientServices clientServices,
                                  MsiFlow msiFlow,
                                  String protectedEndpointIp) {
        super(parent, Dialog.ModalityType.DOCUMENT_MODAL);
        this.clientServices = clientServices;
        this.setTitle("Mediatrace");

        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

        panel = new MediatraceResultPanel(this, clientServices, msiFlow, protectedEndpointIp);
        getContentPane().add(panel);

        this.setMinimumSize(new Dimension(600, 100));
        this.setPreferredSize(new Dimension(1050, 400));
        this.pack();

        EscKeyListener keyListener = new EscKeyListener();
        this.addKeyListener(keyListener);
        ApplyKeyListener.applyListenerToAllComponents(this, keyListener);
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent we) {
                close();
            }
        });
    }

    /**
     * Combines the MSI flow with the system-flow context and both filter ids, all forwarded to the
     * panel.
     */
    public MediatraceResultDialog(Window parent,
                                  ClientServices clientServices,
                                  MsiFlow msiFlow,
                                  String protectedEndpointIp,
                                  NFSystemController nfSystemController,
                                  NetflowSystemTopologyController netflowSystemTopologyController,
                                  UUID previouslySelectedFilter,
                                  UUID mediatraceFilter,
                                  DeviceSerial deviceSerial,
                                  SystemFlow systemFlow) {
        super(parent, Dialog.ModalityType.DOCUMENT_MODAL);
        this.clientServices = clientServices;
        this.previouslySelectedFilter = previouslySelectedFilter;
        this.mediatraceFilter = mediatraceFilter;

        this.setTitle("Mediatrace");

        setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());

        panel = new MediatraceResultPanel(this, clientServices, msiFlow, protectedEndpointIp, nfSystemController, netflowSystemTopologyController, deviceSerial, systemFlow);
        getContentPane().add(panel);

        this.setMinimumSize(new Dimension(600, 100));
        this.setPreferredSize(new Dimension(1050, 400));
        this.pack();

        EscKeyListener keyListener = new EscKeyListener();
        this.addKeyListener(keyListener);
        ApplyKeyListener.applyListenerToAllComponents(this, keyListener);
        addWindowListener(new WindowAdapter() {

            @Override
            public void windowClosing(WindowEvent we) {
                close();
            }
        });
    }


    /**
     * Filter handling runs first; the panel is closed and the dialog disposed afterwards in every
     * case.
     */
    public void close() {
        if (this.mediatraceFilter != null) {
            NFViewId viewId = NFViewId.getInstance(NFViewId.Type.SYSTEM);
            try {
                // The temporary filter is removed from a copy. The copy's definitions and filters
                // are then sent to the system view with the previous filter id, which may be null
                // here.
                NFDisplayFilterRepositorySet repoSet = clientServices.getNFDisplayFilterManager().getRepositorySetCopy();
                repoSet.getFilterRepository().deleteEntry(this.mediatraceFilter);

                clientServices.getNFDisplayFilterManager().updateFilterRepository(
                        viewId,
                        null,
                        this.previouslySelectedFilter,
                        repoSet.getDefinitionRepository().getEntryListCopy(),
                        repoSet.getFilterRepository().getEntryListCopy());
            } catch (EntryDoesNotExistException e) {
                // A filter that no longer exists is only logged at debug level, and closing still
                // goes ahead.
                LOGGER.debug("", e);
            }
        }

        panel.close();
        this.dispose();
    }


    /**
     * Same Escape handling as the selection dialog, except it calls close, which here includes the
     * filter cleanup.
     */
    class EscKeyListener implements KeyListener {

        @Override
        public void keyPressed(KeyEvent e) {
            if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
                close();
            }
        }

        @Override
        public void keyReleased(KeyEvent e) {
        }

        @Override
        public void keyTyped(KeyEvent e) {
        }
    }

    /**
     * Forwards the result model to the panel for display.
     */
    public void setData(MediatraceModel mediatraceModel) {
        panel.setData(mediatraceModel);
    }

    /**
     * Opens the dialog standalone with console logging and made-up data, with no client services
     * or controllers.
     */
    public static void main(String args[]) {
        Log4jUtils.configureConsoleAppender();

        // Fixed sample request whose timestamp is the current time.
        MediatraceRequest mediatraceRequest = new MediatraceRequest(
                1,
                System.currentTimeMillis(),
                "Success",
                3,
                1,
                1,
                1);

        List<MediatraceResponder> hopData = new ArrayList<>();
        // Builds five hops numbered 0 to 4, each with a test RTP profile from makeTest and a host
        // name derived from its index, such as hop-host-2.
        for (int i = 0; i < 5; i++) {
            MediatracePerTrafficRtpProfile mediatracePerTrafficRtpProfile = MediatracePerTrafficRtpProfile.makeTest(i);
            MediatraceResponder mediatraceResponder = new MediatraceResponder(
                    "Success",
                    "FA/1",
                    "FA/2",
                    i,
                    "hop-host-" + i,
                    "192.168.1." + i,
                    i,
                    mediatracePerTrafficRtpProfile);
            hopData.add(mediatraceResponder);
        }

        // Wraps the sample request and the five hops into one model, with zero for both long
        // fields.
        MediatraceModel mediatraceModel = new MediatraceModel(
                0L,
                0L,
                "Success",
                mediatraceRequest,
                hopData);


        // All arguments are null, so mediatraceFilter is null and close never reaches for the
        // absent client services.
        MediatraceResultDialog dialog = new MediatraceResultDialog(null, null, null, null, null, null, null, null);
        // main belongs to this class, so it can reach the private panel field directly.
        dialog.panel.setData(mediatraceModel);
        dialog.repaint();
        SDFGUIHelper.centerWindowOnParent(dialog);
        // The dialog is modal, so setVisible blocks here until it is closed.
        dialog.setVisible(true);
    }
}
