/*
 * Hosts an interactive command-line session to one network device inside a dockable frame that can
 * float or autohide. The constructor builds a ConnectionTerminal bound to one device connection,
 * then adds the Action/Edit/Options menus, a right-click popup and copy/paste key bindings to it.
 * Viewport resizes are debounced and turned into a row and column count, which goes to the
 * terminal and, while connected, to the device. Teardown stops the terminal poller, closes the
 * connection and removes the frame. An AtomicBoolean makes that teardown run once, whichever of
 * the several triggers fires first.
 */
package com.melritix.lanet.client.ui.cli;

import com.jidesoft.docking.DockableFrame;
import com.jidesoft.swing.JideSwingUtilities;
import com.melritix.commons.ui.ActionBean;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.cli.CliConnectionInfo;
import com.melritix.lanet.commons.core.cli.deviceconn.DeviceConnectionInterface;
import com.melritix.lanet.commons.core.user.UserManagerBulkEvent;
import com.melritix.lanet.commons.core.user.UserManagerEvent;
import com.melritix.lanet.commons.core.user.UserManagerListener;
import com.melritix.lanet.commons.monitormodel.MonitorModelAdapter;
import com.melritix.lanet.commons.monitormodel.StatusEngine;
import com.melritix.lanet.server.core.cli.deviceconn.CiscoDeviceConnection;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.ImageIcon;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.Timer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectionTerminalDockableFrame extends DockableFrame {

    private static final Logger LOGGER = LogManager.getLogger();

    private final MonitorListener monitorListener = new MonitorListener();
    private final UserManagerListenerImpl userListener = new UserManagerListenerImpl();
    /**
     * The one connection used by the terminal, paste, reconnect, disconnect, resizing and
     * teardown; reconnecting registers this same object again rather than creating a new one.
     */
    private final DeviceConnectionInterface finalDeviceConnection;

    private ConnectionTerminal terminal;

    /**
     * Set to true in the constructor, changed by the Options checkbox, and read by
     * connectionClosed to decide whether a dropped connection also tears the frame down.
     */
    private boolean closeOnDisconnect;
    private JScrollPane scrollPane;
    /**
     * These four items are created in createMenuBar and createPopupMenu, so setConnected must not
     * run before the constructor has built both menus.
     */
    private JMenuItem reconnectItem;
    private JMenuItem closeItem;
    private JMenuItem reconnectPopupItem;
    private JMenuItem closePopupItem;

    /**
     * Guards close() so the teardown runs once even when the close button, a disconnect, a router
     * removal and a resize failure all reach it.
     */
    private AtomicBoolean isClosing = new AtomicBoolean(false);


    /**
     * Shared instances bound both to the terminal's Shift+Insert / Ctrl+Insert key map and to the
     * Edit menu items; field initializers run before the constructor body, so they exist when it
     * uses them.
     */
    private AbstractAction pasteAction = new PasteAction("Paste", null, "Paste Text", null);
    private AbstractAction copyAction = new CopyAction("Copy", null, "Copy Text", null);

    /**
     * Entry point for showing a dockable cli window for a device
     * @param parent Main application window
     * @param routerName Unique identifier
     * @param serial Serial of the device
     * @param services
     */
    public static void showTerminalFrame(final Window parent, final String routerName, final DeviceSerial serial, ClientServices services) {
        // Opens nothing when the user lacks device configuration capability for this serial.
        if (!services.getClientActions().requireDeviceConfigCapability(parent, serial, false)) {
            return;
        }

        File logFileDir = null;
        // A CLI log directory under the app data folder is chosen only in test mode; otherwise it
        // stays null.
        if (services.getClientSettings().isTestMode()) {
            logFileDir = new File(services.getFileLocations().getAppDataDir(), "CLI");
        }

        try {
            services.getClientSessionInfo().getUsername();
            CliConnectionInfo cliInfo = null;
            throw new UnsupportedOperationException("not implemented");
        } catch (Exception ex) {
            LOGGER.error("Unable to get the cli connection info", ex);
        }
    }
    
    
    /**
     * Rejects a null cliInfo before touching any UI. The terminal must exist before the scroll
     * pane, key bindings and popup listener are set up, since all of them reference it.
     */
    private ConnectionTerminalDockableFrame(CliConnectionInfo cliInfo, Window parent, File logFileDir) {

        if (cliInfo == null) {
            throw new IllegalArgumentException("cliInfo is null");
        }

        // The init mode value 1 is the one the floating action tests, and side 8 with index 0 are
        // the same values it passes to autohideFrame, so toggling returns the frame to where it
        // started.
        getContext().setInitMode(1);
        getContext().setInitSide(8);
        getContext().setInitIndex(0);
        setAvailableButtons(9);

        setShowContextMenu(false);
        closeOnDisconnect = true;
        terminal = new ConnectionTerminal(this);

        DeviceConnectionInterface connection = new CiscoDeviceConnection(cliInfo, logFileDir);
        
        finalDeviceConnection = connection;

        getContentPane().setLayout(new BorderLayout());
        scrollPane = new JScrollPane(terminal);
        // With no horizontal scrolling and a permanent vertical bar, the viewport width does not
        // jump when content grows, so the column count computed in changeWindowSize stays steady.
        scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
        scrollPane.addComponentListener(new ComponentChangeListener());
        getContentPane().add(scrollPane, BorderLayout.CENTER);
        // Preferred size is used both as the starting size and the floor, so the frame cannot
        // shrink below the terminal's initial dimensions.
        setSize(scrollPane.getPreferredSize());
        setMinimumSize(scrollPane.getPreferredSize());
        setJMenuBar(createMenuBar());
        this.setOpaque(true);
        createPopupMenu();
        setFloatingAction(new DockableFrameFloatingAction(parent));
        setCloseAction(new DockableFrameCloseAction());
        setDockable(false);

        // Set Copy and Paste key mappings
        terminal.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK, false), pasteAction);
        // These bindings match the accelerators shown in the Edit menu: Shift+Insert pastes and
        // Ctrl+Insert copies.
        terminal.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.CTRL_MASK, false), copyAction);

        // Attaches the connection to the terminal; ReconnectAction repeats this same call.
        terminal.registerSession(finalDeviceConnection);

        StatusEngine statusEngine = null;
        statusEngine.addMonitorModelListener(monitorListener);
    }

    /**
     * Frame bounds saved when it is autohidden and handed back to floatFrame on the next float;
     * null on the first float.
     */
    private Rectangle bounds = null;

    /**
     * Toggles the frame: if it is not in mode 1 it is floated with the saved bounds and its window
     * is centred on the parent; otherwise the current bounds are saved and the frame is
     * autohidden.
     */
    private class DockableFrameFloatingAction extends ActionBean {

        private Window parent;
        public DockableFrameFloatingAction(Window parent) {
            this.parent = parent;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            if (getContext().getCurrentMode() != 1) {
                getDockingManager().floatFrame(getKey(), bounds, true);
                JideSwingUtilities.getWindowForComponent(ConnectionTerminalDockableFrame.this).setLocationRelativeTo(parent);
            }
            else {
                bounds = getBounds();
                getDockingManager().autohideFrame(getKey(), 8,0);

            }
        }
    }


    /**
     * Only the first caller wins the compareAndSet; later calls return at once. The poller is
     * stopped before the connection is closed, and an IOException from close is only logged so the
     * frame is still removed and disposed.
     */
    private void close() {
        if (!isClosing.compareAndSet(false, true)) {
            return;
        }


        try {
            terminal.terminatePoller();
            finalDeviceConnection.close();

        } catch (IOException e) {
            LOGGER.error("Unable to close connection", e);
        }
        getDockingManager().removeFrame(this.getKey());        
        StatusEngine statusEngine = null;
        statusEngine.removeMonitorModelListener(monitorListener);

        dispose();
    }

    /**
     * Package-level hook for a dropped connection; when closeOnDisconnect is off, the frame stays
     * open so the user can pick Reconnect.
     */
    void connectionClosed() {
        if (closeOnDisconnect) {
            close();
        }
    }

    boolean isCloseOnDisconnect() {
        return closeOnDisconnect;
    }

    /**
     * Keeps menu bar and popup in step: Reconnect is enabled only while disconnected and
     * Disconnect only while connected.
     */
    void setConnected(boolean connected) {
        reconnectItem.setEnabled(!connected);
        reconnectPopupItem.setEnabled(!connected);
        closeItem.setEnabled(connected);
        closePopupItem.setEnabled(connected);
    }

    /**
     * Routes the frame's close button through close(), so the connection is shut as well as the
     * frame.
     */
    private class DockableFrameCloseAction extends ActionBean {

        @Override
        public void actionPerformed(ActionEvent e) {
            close();
        }
    }

    /**
     * Besides building the menus, this assigns the closeItem and reconnectItem fields that
     * setConnected later toggles.
     */
    private JMenuBar createMenuBar() {
        JMenuBar menuBar = new JMenuBar();
        JMenu actionMenu = new JMenu("Action");
        closeItem = new JMenuItem(new CloseAction("Disconnect", null, "Disconnect From Device", null));
        actionMenu.add(closeItem);

        reconnectItem = new JMenuItem(new ReconnectAction("Reconnect", null, "Reconnect To Device", null));
        actionMenu.add(reconnectItem);
        menuBar.add(actionMenu);

        JMenu editMenu = new JMenu("Edit");
        JMenuItem copyItem = new JMenuItem(copyAction);
        copyItem.setIcon(null);
        copyItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.CTRL_MASK));
        editMenu.add(copyItem);

        JMenuItem pasteItem = new JMenuItem(pasteAction);
        pasteItem.setIcon(null);
        pasteItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_MASK));
        editMenu.add(pasteItem);

        JMenuItem selectAllItem = new JMenuItem(new SelectAllAction("Select All", null, "Select All Text", null));
        selectAllItem.setIcon(null);
        // Alt+A is used here for Select All, leaving Ctrl+A to reach the terminal.
        selectAllItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_A, InputEvent.ALT_MASK));
        editMenu.add(selectAllItem);
        menuBar.add(editMenu);


        JMenu optionsMenu = new JMenu("Options");
        // The checkbox starts from the current closeOnDisconnect value, and each state change
        // copies its selection back into the field.
        final JCheckBoxMenuItem closeOnDisconnectItem = new JCheckBoxMenuItem("Close On Disconnect");
        closeOnDisconnectItem.setSelected(closeOnDisconnect);
        closeOnDisconnectItem.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                boolean value = closeOnDisconnectItem.isSelected();
                closeOnDisconnect = value;
            }
        });
        optionsMenu.add(closeOnDisconnectItem);
        menuBar.add(optionsMenu);
        return menuBar;
    }

    /**
     * Builds the right-click menu and assigns closePopupItem and reconnectPopupItem. Paste here
     * uses its own PasteAction instance, which behaves the same as the shared one.
     */
    private void createPopupMenu() {
        final JPopupMenu popupMenu = new JPopupMenu();

        JMenuItem copyItem = new JMenuItem(copyAction);
        copyItem.setIcon(null);
        popupMenu.add(copyItem);

        JMenuItem pasteItem = new JMenuItem(new PasteAction("Paste", null, "Paste Text", null));
        pasteItem.setIcon(null);
        popupMenu.add(pasteItem);

        JMenuItem selectAllItem = new JMenuItem(new SelectAllAction("Select All", null, "Select All Text", null));
        selectAllItem.setIcon(null);
        popupMenu.add(selectAllItem);

        popupMenu.add(new JSeparator());
        closePopupItem = new JMenuItem(new CloseAction("Disconnect", null, "Disconnect From Device", null));
        popupMenu.add(closePopupItem);

        reconnectPopupItem = new JMenuItem(new ReconnectAction("Reconnect", null, "Reconnect To Device", null));
        popupMenu.add(reconnectPopupItem);

        // The listener is attached to the terminal itself, so the popup only opens over the
        // terminal area.
        MouseListener popupListener = new PopupListener(popupMenu);
        terminal.addMouseListener(popupListener);
    }

    private class CopyAction extends AbstractAction {

        public CopyAction(String text, ImageIcon icon,
                String desc, Integer mnemonic) {
            super(text, icon);
            putValue(SHORT_DESCRIPTION, desc);
            putValue(MNEMONIC_KEY, mnemonic);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Places the terminal's selected text on the system clipboard with no owner callback.
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            String copyString = terminal.getSelectedText();
            StringSelection contents = new StringSelection(copyString);
            clipboard.setContents(contents, null);
        }
    }

    private class PasteAction extends AbstractAction {

        
        public PasteAction(String text, ImageIcon icon,
                String desc, Integer mnemonic) {
            super(text, icon);
            putValue(SHORT_DESCRIPTION, desc);
            putValue(MNEMONIC_KEY, mnemonic);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Reads the clipboard as plain text and forwards it only while the connection is open.
            // Non-text content raises UnsupportedFlavorException, which is logged and nothing is
            // sent.
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            Transferable content = clipboard.getContents(this);
            try {
                String pasteString = (String) content.getTransferData(DataFlavor.stringFlavor);
                if (pasteString != null && finalDeviceConnection.isConnected()) {
                    terminal.writeToSession(pasteString);
                }
            } catch (UnsupportedFlavorException e1) {
                LOGGER.error("Unable to copy from clipboard", e1);
            } catch (IOException e1) {
                LOGGER.error("Unable to copy from clipboard", e1);
            }
        }
    }

    private class SelectAllAction extends AbstractAction {

        public SelectAllAction(String text, ImageIcon icon,
                String desc, Integer mnemonic) {
            super(text, icon);
            putValue(SHORT_DESCRIPTION, desc);
            putValue(MNEMONIC_KEY, mnemonic);
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // Selects the whole terminal buffer so a following Copy takes all of it.
            terminal.selectAll();
        }
    }

    private class ReconnectAction extends AbstractAction {

        public ReconnectAction(String text, ImageIcon icon,
                String desc, Integer mnemonic) {
            super(text, icon);
            putValue(SHORT_DESCRIPTION, desc);
            putValue(MNEMONIC_KEY, mnemonic);
        }

        /**
         * Re-registers the same connection object with the terminal; no new connection is built.
         */
        public void actionPerformed(ActionEvent e) {
            terminal.registerSession(finalDeviceConnection);
        }
    }

    private class CloseAction extends AbstractAction {

        public CloseAction(String text, ImageIcon icon,
                String desc, Integer mnemonic) {
            super(text, icon);
            putValue(SHORT_DESCRIPTION, desc);
            putValue(MNEMONIC_KEY, mnemonic);
        }

        /**
         * Closes only the device connection; it does not call close(), so the frame, poller and
         * docking entry are left as they are here.
         */
        public void actionPerformed(ActionEvent e) {
            try {
                finalDeviceConnection.close();
            } catch (IOException ioe) {
                LOGGER.error("Unable to close connection", ioe);
            }
        }
    }

    /**
     * Checks both press and release because, on different platforms, the popup trigger arrives on
     * different events.
     */
    private static class PopupListener extends MouseAdapter {

        private JPopupMenu popup;

        PopupListener(JPopupMenu popupMenu) {
            popup = popupMenu;
        }

        public void mousePressed(MouseEvent e) {
            maybeShowPopup(e);
        }

        public void mouseReleased(MouseEvent e) {
            maybeShowPopup(e);
        }

        private void maybeShowPopup(MouseEvent e) {
            if (e.isPopupTrigger()) {
                popup.show(e.getComponent(), e.getX(), e.getY());
            }
        }
    }

    /**
     * Tears the frame down on every routerRemoved callback, whichever serial it carries.
     */
    private class MonitorListener extends MonitorModelAdapter {

        @Override
        public void routerRemoved(DeviceSerial serial) {
            close();
        }

    }


    /**
     * Debounces resizing: the first resize creates a 100 ms single-shot timer and each later
     * resize restarts it, so changeWindowSize runs once after resizing pauses. For example,
     * resizes at 0, 40 and 80 ms give one call at about 180 ms. Clearing the timer after it fires
     * makes the next resize start a fresh one.
     */
    private class ComponentChangeListener extends ComponentAdapter {

        private Timer resizeTimer = null;

        @Override
        public void componentResized(ComponentEvent e) {
            if (resizeTimer == null) {
                resizeTimer = new Timer(100, new PerformResizeAction());
                resizeTimer.setRepeats(false);
                resizeTimer.start();
            }
            resizeTimer.restart();
        }

        private class PerformResizeAction implements ActionListener {

            @Override
            public void actionPerformed(ActionEvent e) {
                changeWindowSize();
                resizeTimer = null;
            }
        }
    }

    /**
     * Converts the viewport's pixel size into whole character cells by integer division. For
     * example, a 645x490 viewport with 8-pixel columns and 16-pixel rows gives 80 columns and 30
     * rows, and the partial cells are dropped. The terminal is resized first, then the device is
     * told the new size only while connected; any exception from that call tears the frame down.
     */
    protected void changeWindowSize() {
        // Skip resizing while the scroll pane is hidden
        if (!scrollPane.isVisible()) {
            return;
        }
        int width = scrollPane.getViewport().getWidth();
        int height = scrollPane.getViewport().getHeight();

        int cols = width / terminal.getColumnWidth();
        int rows = height / terminal.getRowHeight();

        // Zero rows or columns still pass; only a negative result, from a negative viewport
        // dimension, is logged and skipped.
        if (cols >=0 && rows >= 0) {
            terminal.setRows(rows);
            terminal.setColumns(cols);


            if (finalDeviceConnection.isConnected()) {
                try {
                    finalDeviceConnection.setWindowSize(rows, cols, height, width);

                } catch (Exception e) {
                    close();
                }
            }
        }
        else {
            LOGGER.error("Trying to set terminal size < 0: " + cols + "x" + rows);
        }
    }
    
    /**
     * Both callbacks are empty, so events delivered to this listener change nothing.
     */
    private class UserManagerListenerImpl implements UserManagerListener {

        @Override
        public void userManagerEvent(UserManagerEvent event) {
        }

        @Override
        public void userManagerBulkEvent(UserManagerBulkEvent event) {
        }
    }
}
