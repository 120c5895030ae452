/*
 * Shows a login banner in a modal dialog and reports whether the user accepted it. showDialog
 * builds the dialog under a Frame or Dialog parent, shows it, and returns the dialog result. The
 * OK button sets that result to RESULT_AFFIRMED and Cancel sets it to RESULT_CANCELLED.
 * createContentPanel uses regular expressions to decide whether the banner holds HTML markup, then
 * renders it as HTML or as plain text in a read-only, scrollable pane.
 */
package com.melritix.lanet.client.ui.user;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.border.EmptyBorder;

public class LoginBannerDialog extends StandardDialog {

    /**
     * Banner text; the constructors reject null, so by the time the content is built it is either
     * empty or filled.
     */
    private String banner = null;

    public static int showDialog(final Window parent, final String title, final String banner) {
        final LoginBannerDialog dialog;

        // A Frame parent uses the Frame constructor; any other Window is cast to Dialog. That cast
        // throws ClassCastException for a Window that is neither type, while null passes it.
        if (parent instanceof Frame) {
            dialog = new LoginBannerDialog((Frame) parent, title, banner);
        } else {
            dialog = new LoginBannerDialog((Dialog) parent, title, banner);
        }
        if (dialog != null) {
            dialog.pack();
            dialog.setResizable(true);
            UiUtils.centerWindow(dialog);
            dialog.setVisible(true);
        }
        // Read after the modal setVisible call returns, so it holds whatever OK or Cancel set, or
        // whatever the dialog held if the window was closed another way.
        return dialog.getDialogResult();
    }

    private LoginBannerDialog(final Dialog parent, final String title, final String banner) {
        super(parent, title, true);

        if (banner == null) {
            throw new IllegalArgumentException("banner is null");
        }
        this.banner = banner;
    }

    private LoginBannerDialog(final Frame parent, final String title, final String banner) {
        super(parent, title, true);

        if (banner == null) {
            throw new IllegalArgumentException("banner is null");
        }
        this.banner = banner;
    }

    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    @Override
    public JComponent createContentPanel() {

        final JTextPane editPane = new JTextPane();
        final Dimension dialogDimension;

        if ((banner != null) && (!banner.isEmpty())) {

            // Markup is detected first, and only then is the outer html tag checked. For example,
            // 'Welcome <b>user</b>' matches the markup pattern but not the html pattern, so it is
            // wrapped as '<html>Welcome <b>user</b></html>'.
            if (scanFileForHTMLContent(banner)) {
                String bannerContent;
                if (scanForHtmlTag(banner)) {
                    bannerContent = banner;
                } else {
                    bannerContent = "<html>" + banner + "</html>";
                }

                editPane.setContentType("text/html");
                editPane.setText(bannerContent);

                dialogDimension = new Dimension(600, 420);
            } else {
                editPane.setContentType("text/plain");
                editPane.setText(banner);

                dialogDimension = new Dimension(600, 420);
            }

        } else {
            // An empty banner gives an empty plain-text pane in a smaller 320 by 180 viewport.
            editPane.setContentType("text/plain");
            dialogDimension = new Dimension(320, 180);
        }

        editPane.setBorder(new EmptyBorder(new Insets(10, 10, 10, 10)));
        editPane.setEditable(false);
        // Non-opaque so the pane shows the dialog background instead of a text-field fill.
        editPane.setOpaque(false);

        final JScrollPane scrollPanel = new JScrollPane(editPane);
        // The preferred size goes on the scroll pane, so a long banner scrolls inside this
        // viewport instead of growing the dialog when it is packed.
        scrollPanel.setPreferredSize(dialogDimension);

        return scrollPanel;
    }

    @Override
    public ButtonPanel createButtonPanel() {

        final ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        final Action okAction;
        final JButton okButton;
        panel.add(okButton = new JButton(okAction = new ActionBean().setName("OK").setActionListener(
                new ActionListener() {

                    @Override
                    public void actionPerformed(final ActionEvent event) {
                        setDialogResult(RESULT_AFFIRMED);
                        setVisible(false);
                        dispose();
                    }
                })), ButtonPanel.AFFIRMATIVE_BUTTON);
        final Action cancelAction;
        panel.add(new JButton(cancelAction = new ActionBean().setName("Cancel").setActionListener(
                new ActionListener() {
                    public void actionPerformed(final ActionEvent e) {
                        setDialogResult(RESULT_CANCELLED);
                        setVisible(false);
                        dispose();
                    }
                })), ButtonPanel.CANCEL_BUTTON);

        // OK is the default action, Cancel is the default cancel action, and the OK button gets
        // the initial focus.
        setDefaultAction(okAction);
        setDefaultCancelAction(cancelAction);
        setInitFocusedComponent(okButton);
        return panel;
    }

    private static boolean scanFileForHTMLContent(final String content) {
        // Any one of these openings counts as markup. '<[bB]' matches every tag that starts with
        // b, such as '<br>' or '<body', so any text containing '<b' is rendered as HTML.
        final String htmlTags = "<[hH]tml|</[hH]tml>|<[iI]mg|<[bB]|<[pP]>|<[bB][rR]>|<[uU]>|<[iI]>|<[cC]enter|<[eE][mM]|<[fF]ont|<[tT]able|<[dD]iv|</[dD]iv>";
        return scanForTag(content, htmlTags);
    }

    /**
     * Matches an opening or closing Html tag.
     */
    private static boolean scanForHtmlTag(final String content) {
        final String htmlTags = "<[hH]tml|</[hH]tml>";
        return scanForTag(content, htmlTags);
    }

    /**
     * parse for tag in content using regular expression
     */
    private static boolean scanForTag(final String content, final String patterns) {

        // The pattern is compiled on every call, and find() succeeds on the first match anywhere
        // in the text rather than requiring the whole string to match.
        final Pattern pattern = Pattern.compile(patterns);
        final Matcher matcher = pattern.matcher(content);

        return matcher.find();

    }
}
