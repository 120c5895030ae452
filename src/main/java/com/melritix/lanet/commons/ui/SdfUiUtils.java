/*
 * Static Swing helpers for building toolbar and hyperlink-style buttons, equalizing preferred
 * sizes, expanding trees, showing modal text and message dialogs, selecting text on focus, and
 * binding Escape to a close action. The message helpers lay out the text in a wrapping text area
 * 480 pixels wide and compare its height with that of a single line. That result decides whether
 * JOptionPane gets the plain string or the wrapping area. The Window overload of
 * showModalTextDialog dispatches on the parent's runtime type to the Frame or Dialog overloads,
 * which build identical StandardDialog subclasses. The parent-lookup methods just delegate to
 * UiUtils.
 */
package com.melritix.lanet.commons.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.JideButton;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.util.Enumeration;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolTip;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Utilities class for manipulation of UI elements.
 */

public final class SdfUiUtils {

    /**
     * The private constructor blocks instantiation; every member is static.
     */
    private SdfUiUtils() {
    }

    /**
     * Builds an icon-only button: the action still supplies icon, tooltip and behaviour, but the
     * text is cleared and the mnemonic reset to 0, so no label and no Alt shortcut appear. A null
     * action throws IllegalArgumentException before any button is made.
     */
    public static JButton makeToolBarButton(Action action) {
        if (action == null) {
            throw new IllegalArgumentException("action is null");
        }
        JButton button = new JButton(action);
        // Clearing the text after construction overrides the NAME the JButton copied from the
        // action.
        button.setText(null);
        button.setMnemonic(0);
        return button;
    }

    /**
     * Makes two passes: the first finds the largest preferred width and height independently, the
     * second gives every component that same Dimension. For example, preferred sizes 80x20 and
     * 60x30 both become 80x30. With no arguments nothing changes; a null element throws
     * NullPointerException in the first loop.
     */
    public static void matchLargestPreferredDimensions(Component... components) {
        // Get the largest preferred size of the components
        int maxWidth = 0;
        int maxHeight = 0;
        for (Component c : components) {
            Dimension size = c.getPreferredSize();
            maxWidth = Math.max(maxWidth, size.width);
            maxHeight = Math.max(maxHeight, size.height);
        }

        // Assign the preferred size
        Dimension size = new Dimension(maxWidth, maxHeight);
        for (Component c : components) {
            c.setPreferredSize(size);
        }
    }

    /**
     * Equalizes only the width; each component keeps its own preferred height. For example, 80x20
     * and 60x30 become 80x20 and 80x30, each with its own new Dimension.
     */
    public static void matchLargestPreferredWidths(Component... components) {
        // Get the largest preferred width of the components
        int maxWidth = 0;
        for (Component c : components) {
            Dimension size = c.getPreferredSize();
            maxWidth = Math.max(maxWidth, size.width);
        }

        // Assign the preferred size
        for (Component c : components) {
            // The height is read again here, before the size is replaced, so it is the component's
            // current preferred height.
            Dimension size = new Dimension(maxWidth, c.getPreferredSize().height);
            c.setPreferredSize(size);
        }
    }

    /**
     * Acts only when the model root is a DefaultMutableTreeNode; any other root leaves the tree
     * unchanged. It walks the nodes depth-first and expands the path to each one; nodes of other
     * types are skipped, and expandPath has no effect on leaves.
     */
    public static void expandAll(JTree tree) {
        TreeNode root = (TreeNode) tree.getModel().getRoot();
        if (root instanceof DefaultMutableTreeNode) {
            DefaultMutableTreeNode mutableRoot = (DefaultMutableTreeNode) root;
            Enumeration e = mutableRoot.depthFirstEnumeration();
            while (e.hasMoreElements()) {
                TreeNode node = (TreeNode) e.nextElement();
                if (node instanceof DefaultMutableTreeNode) {
                    DefaultMutableTreeNode mutableNode = (DefaultMutableTreeNode) node;
                    TreePath path = new TreePath(mutableNode.getPath());
                    tree.expandPath(path);
                }
            }
        }
    }

    public static JideButton createHyperlinkButton(Action action) {
        // The anonymous subclass overrides createToolTip so that this button's tooltips are
        // MultiLineToolTip instances bound to it.
        JideButton button = new JideButton(action) {
            @Override
            public JToolTip createToolTip() {
                MultiLineToolTip tip = new MultiLineToolTip();
                tip.setComponent(this);
                return tip;
            }
        };
        // Text and tooltip are copied explicitly from the action. A null action throws
        // NullPointerException here, and a non-String value under NAME or SHORT_DESCRIPTION throws
        // ClassCastException.
        button.setText((String) action.getValue(Action.NAME));
        button.setToolTipText((String) action.getValue(Action.SHORT_DESCRIPTION));

        button.setButtonStyle(JideButton.HYPERLINK_STYLE);
        button.setOpaque(false);
        button.setHorizontalAlignment(SwingConstants.LEADING);
        button.setRequestFocusEnabled(true);
        button.setFocusable(true);
        button.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        // The icon is cleared so the hyperlink shows text only, even when the action carries an
        // icon.
        button.setIcon(null);

        return button;
    }


    /**
     * Any Window that is neither a Frame nor a Dialog, and a null parent, gets a dialog with no
     * owner.
     */
    public static void showModalTextDialog(java.awt.Window parent, final String title, final String content) {
        // delegate to the proper signature
        if (parent instanceof Frame) {
            showModalTextDialog((Frame) parent, title, content);
        } else if (parent instanceof Dialog) {
            showModalTextDialog((Dialog) parent, title, content);
        } else {
            // The cast selects the Frame overload; an uncast null would be ambiguous between the
            // Frame and Dialog overloads.
            showModalTextDialog((Frame) null, title, content);
        }
    }

    /**
     * Shows the content in a read-only, word-wrapped, 12-point monospaced text area with an
     * always-visible vertical scrollbar, inside a resizable 600x400 modal dialog positioned by
     * UiUtils.centerWindow. Returning null from createBannerPanel omits the banner.
     */
    public static void showModalTextDialog(Frame parent, final String title, final String content) {
        StandardDialog dialog = new StandardDialog(parent, title, true) {
            public JComponent createBannerPanel() {
                return null;
            }

            public JComponent createContentPanel() {
                JPanel panel = new JPanel(new BorderLayout());
                panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

                JTextArea textArea = new JTextArea(content);
                textArea.setEditable(false);
                textArea.setLineWrap(true);
                textArea.setWrapStyleWord(true);
                textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

                JScrollPane textPane = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

                panel.add(textPane, BorderLayout.CENTER);

                return panel;
            }

            public ButtonPanel createButtonPanel() {
                ButtonPanel panel = new ButtonPanel();
                panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

                JButton closeButton = new JButton(new ActionBean().setName("Close").setActionListener(
                        new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                // This hides the enclosing dialog, which lets the blocking
                                // setVisible(true) call below return.
                                setVisible(false);
                            }
                        }));

                panel.add(closeButton, ButtonPanel.CANCEL_BUTTON);

                return panel;
            }
        };
        dialog.setSize(600, 400);
        dialog.setResizable(true);
        UiUtils.centerWindow(dialog);
        // Because the dialog is modal, this call blocks until the Close button hides it; the
        // dispose that follows releases the dialog's window resources.
        dialog.setVisible(true);
        dialog.dispose();
    }

    /**
     * Same as the Frame overload except the owner is a Dialog, so any layout or sizing change must
     * be made in both.
     */
    public static void showModalTextDialog(Dialog parent, final String title, final String content) {
        StandardDialog dialog = new StandardDialog(parent, title, true) {
            public JComponent createBannerPanel() {
                return null;
            }

            public JComponent createContentPanel() {
                JPanel panel = new JPanel(new BorderLayout());
                panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

                JTextArea textArea = new JTextArea(content);
                textArea.setEditable(false);
                textArea.setLineWrap(true);
                textArea.setWrapStyleWord(true);
                textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));

                JScrollPane textPane = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

                panel.add(textPane, BorderLayout.CENTER);

                return panel;
            }

            public ButtonPanel createButtonPanel() {
                ButtonPanel panel = new ButtonPanel();
                panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

                JButton closeButton = new JButton(new ActionBean().setName("Close").setActionListener(
                        new ActionListener() {
                            public void actionPerformed(ActionEvent e) {
                                setVisible(false);
                            }
                        }));

                panel.add(closeButton, ButtonPanel.CANCEL_BUTTON);

                return panel;
            }
        };
        dialog.setSize(600, 400);
        dialog.setResizable(true);
        UiUtils.centerWindow(dialog);
        dialog.setVisible(true);
        dialog.dispose();
    }

    /**
     * The text area copies the background, foreground and font of the parent, or of a fresh JPanel
     * when the parent is null, so that it matches the dialog around it. It is made non-editable
     * and non-focusable so it acts as a label.
     */
    private static void showMessageImpl(final java.awt.Window parent, final String title, final String message, final int type) {
        // Non-editable text area used to wrap long messages
        JTextArea messageBox = new JTextArea();
        messageBox.setLineWrap(true);
        messageBox.setWrapStyleWord(true);
        messageBox.setOpaque(false);
        if (parent != null) {
            messageBox.setBackground(parent.getBackground());
            messageBox.setForeground(parent.getForeground());
            messageBox.setFont(parent.getFont());
        } else {
            JPanel temp = new JPanel();
            messageBox.setBackground(temp.getBackground());
            messageBox.setForeground(temp.getForeground());
            messageBox.setFont(temp.getFont());
            temp = null;
        }
        messageBox.setEditable(false);
        messageBox.setFocusable(false);

        // Measure the height of a single line
        messageBox.setText("Temp");
        messageBox.setSize(480, 100);

        int singleLineSize = messageBox.getPreferredSize().height;

        // Adjust the size
        messageBox.setText(message);
        // The width must be fixed at 480 before the preferred size is read, so that the preferred
        // height reflects wrapping at that width; a message that wraps to three lines ends up
        // taller than singleLineSize.
        messageBox.setSize(480, 100);
        messageBox.setSize(messageBox.getPreferredSize());

        Component owner = parent;
        // The isShowing check comes first because getLocationOnScreen throws when the component is
        // not showing. A showing parent whose screen location differs from getLocation() is
        // dropped, and the dialog is shown without an owner.
        if (owner != null && owner.isShowing() && !owner.getLocationOnScreen().equals(owner.getLocation())) {
            owner = null;
        }

        // The test is exact equality, so any message that wraps or contains line breaks goes to
        // the text-area branch.
        if (messageBox.getSize().height == singleLineSize) {
            JOptionPane.showMessageDialog(owner, message, title, type);
        } else {
            JOptionPane.showMessageDialog(owner, messageBox, title, type);
        }
    }

    /**
     * On the event dispatch thread the dialog is shown directly and the call blocks. From any
     * other thread the call is queued with invokeLater and returns at once, without waiting for
     * the dialog.
     */
    public static void showMessage(final java.awt.Window parent, final String title, final String message, final int type) {
        if (SwingUtilities.isEventDispatchThread()) {
            showMessageImpl(parent, title, message, type);
        } else {
            // Show Swing message dialog in EDT
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    showMessageImpl(parent, title, message, type);
                }
            });
        }
    }

    /**
     * Uses the same measuring and owner rules as showMessageImpl, but shows a YES_NO_OPTION
     * confirmation and returns the JOptionPane result code. It runs on the calling thread, with no
     * event-dispatch-thread hand-off.
     */
    public static int showConfirmationMessage(final java.awt.Window parent, final String title, final String message, final int type) {
        // Non-editable text area used to wrap long messages
        JTextArea messageBox = new JTextArea();
        messageBox.setLineWrap(true);
        messageBox.setWrapStyleWord(true);
        messageBox.setOpaque(false);
        if (parent != null) {
            messageBox.setBackground(parent.getBackground());
            messageBox.setForeground(parent.getForeground());
            messageBox.setFont(parent.getFont());
        } else {
            JPanel temp = new JPanel();
            messageBox.setBackground(temp.getBackground());
            messageBox.setForeground(temp.getForeground());
            messageBox.setFont(temp.getFont());
            temp = null;
        }
        messageBox.setEditable(false);
        messageBox.setFocusable(false);

        // Measure the height of a single line
        messageBox.setText("Temp");
        messageBox.setSize(480, 100);

        int singleLineSize = messageBox.getPreferredSize().height;

        // Adjust the size
        messageBox.setText(message);
        messageBox.setSize(480, 100);
        messageBox.setSize(messageBox.getPreferredSize());

        java.awt.Component owner = parent;

        if (owner != null && owner.isShowing() && !owner.getLocationOnScreen().equals(owner.getLocation())) {
            owner = null;
        }

        if (messageBox.getSize().height == singleLineSize) {
            return JOptionPane.showConfirmDialog(owner, message, title, JOptionPane.YES_NO_OPTION, type);
        } else {
            return JOptionPane.showConfirmDialog(owner, messageBox, title, JOptionPane.YES_NO_OPTION, type);
        }
    }

    public static java.awt.Window getParentWindow(java.awt.Container component) {
        return UiUtils.getParentWindow(component);
    }

    public static java.awt.Frame getParentFrame(java.awt.Container component) {
        return UiUtils.getParentFrame(component);
    }

    /**
     * On every focus gain, selects the field's entire text. Deferring the selection with
     * invokeLater runs it after the pending events, once the current focus event has been handled.
     * The field is passed to ValidationUtils.checkNull before the listener is added.
     */
    public static void setupAutoTextSelection(final JTextComponent textField) {
        ValidationUtils.checkNull(textField);
        textField.addFocusListener(new FocusAdapter() {
            public void focusGained(FocusEvent e) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The length is read when the selection runs, so text changed after the
                        // listener was added is still fully selected.
                        textField.select(0, textField.getText().length());
                    }
                });
            }
        });
    }

    public static java.awt.Dialog getParentDialog(java.awt.Container component) {
        return UiUtils.getParentDialog(component);
    }

    /**
     * Registers Escape in the root pane's WHEN_IN_FOCUSED_WINDOW input map, so it fires whichever
     * component in the dialog has focus. The key maps to the "DISPOSE" entry, whose action
     * disposes the dialog. Every overload uses the same "DISPOSE" key, so the last call on a
     * window replaces earlier bindings.
     */
    public static void setEscAsCloseAction(final JDialog dialog) {
        ValidationUtils.checkNull(dialog);

        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "DISPOSE");
        ActionMap actionMap = dialog.getRootPane().getActionMap();

        actionMap.put("DISPOSE", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                dialog.dispose();
            }
        });
    }

    /**
     * Same binding, but the caller's action runs in place of dispose; the entry keeps the name
     * "DISPOSE" whatever that action does.
     */
    public static void setEscAsCloseAction(final JDialog dialog, Action closeAction) {
        ValidationUtils.checkNull(dialog);
        ValidationUtils.checkNull(closeAction);

        dialog.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "DISPOSE");
        ActionMap actionMap = dialog.getRootPane().getActionMap();

        actionMap.put("DISPOSE", closeAction);
    }

    /**
     * The JFrame counterpart: Escape anywhere in the focused frame disposes the frame.
     */
    public static void setEscAsCloseAction(final JFrame frame) {
        ValidationUtils.checkNull(frame);

        frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "DISPOSE");
        ActionMap actionMap = frame.getRootPane().getActionMap();

        actionMap.put("DISPOSE", new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                frame.dispose();
            }
        });
    }

    /**
     * The JFrame counterpart with a caller-supplied action stored under the shared "DISPOSE" key.
     */
    public static void setEscAsCloseAction(final JFrame frame, Action closeAction) {
        ValidationUtils.checkNull(frame);
        ValidationUtils.checkNull(closeAction);

        frame.getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "DISPOSE");
        ActionMap actionMap = frame.getRootPane().getActionMap();

        actionMap.put("DISPOSE", closeAction);
    }
}
