package com.melritix.lanet.client.ui.util;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.IOException;
import java.net.URL;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The application's built-in help. Help pages are HTML files on the class path under
 * {@value #HELP_RESOURCE_PATH}, one per help key ("SNMP_Screen" is "SNMP_Screen.html"), with
 * {@value #INDEX_PAGE} as the user guide's front page. Pages are shown in one shared help window,
 * so links between pages, including links into jars, are followed there.
 */
public final class SdfHelpUtil {

    private static final Logger LOGGER = LogManager.getLogger();

    /** Ends in a slash; a key is appended to it. */
    static final String HELP_RESOURCE_PATH = "/com/melritix/lanet/client/ui/help/";
    static final String INDEX_PAGE = "index";

    private static final SdfHelpUtil INSTANCE = new SdfHelpUtil();

    private JFrame helpFrame;
    private JEditorPane helpPane;

    private SdfHelpUtil() {
    }

    public static SdfHelpUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Returns the help page for the key, or null when there is none. A null or empty key names
     * the user guide's front page.
     */
    public URL getHelpUrl(String key) throws IOException {
        final String page = (key == null || key.trim().isEmpty()) ? INDEX_PAGE : key.trim();
        if (page.contains("/") || page.contains("\\") || page.contains("..")) {
            throw new IOException("invalid help key: " + key);
        }
        return SdfHelpUtil.class.getResource(HELP_RESOURCE_PATH + page + ".html");
    }

    /**
     * Shows the page for the topic in the help window. A topic without a page of its own opens the
     * front page; with no help installed at all the user is told so.
     */
    public void showHelp(final String topic) {
        if (!SwingUtilities.isEventDispatchThread()) {
            SwingUtilities.invokeLater(() -> showHelp(topic));
            return;
        }
        URL url = null;
        try {
            url = getHelpUrl(topic);
            if (url == null) {
                LOGGER.warn("no help page for topic: " + topic);
                url = getHelpUrl(INDEX_PAGE);
            }
        } catch (IOException e) {
            LOGGER.warn("bad help topic: " + topic + " (" + e.getMessage() + ")");
        }
        if (url == null) {
            JOptionPane.showMessageDialog(null, "Help is not available.", "Help", JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        showPage(url);
    }

    private void showPage(URL url) {
        if (helpFrame == null) {
            helpPane = new JEditorPane();
            helpPane.setEditable(false);
            helpPane.addHyperlinkListener(e -> {
                if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && e.getURL() != null) {
                    showPage(e.getURL());
                }
            });
            helpFrame = new JFrame("Help");
            helpFrame.getContentPane().add(new JScrollPane(helpPane), BorderLayout.CENTER);
            helpFrame.setSize(new Dimension(800, 600));
            SDFGUIHelper.centerWindow(helpFrame);
        }
        try {
            helpPane.setPage(url);
        } catch (IOException e) {
            LOGGER.warn("failed to load help page: " + url + " (" + e.getMessage() + ")");
            JOptionPane.showMessageDialog(helpFrame.isVisible() ? helpFrame : null,
                    "The help page could not be loaded.", "Help", JOptionPane.ERROR_MESSAGE);
            return;
        }
        helpFrame.setVisible(true);
        helpFrame.toFront();
    }
}
