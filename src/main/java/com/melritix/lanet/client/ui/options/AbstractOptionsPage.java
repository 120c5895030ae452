/*
 * Base for pages of a multiple-page options dialog. When lazyInitialize is called, the page builds
 * a gray header showing its title above a content component supplied by the subclass. Subclasses
 * report edits through enableApplyButton and disableApplyButton, which keep hasChange in step with
 * the Apply button events, and implement updateOptions to save.
 */
package com.melritix.lanet.client.ui.options;

import com.jidesoft.dialog.AbstractDialogPage;

import java.awt.BorderLayout;
import java.awt.Color;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

abstract class AbstractOptionsPage extends AbstractDialogPage {
    /**
     * Set by enableApplyButton and cleared by disableApplyButton; subclasses read it in
     * updateOptions to decide whether to save.
     */
    protected boolean hasChange = false;


    public AbstractOptionsPage(final String name) {
        super(name);
    }

    public AbstractOptionsPage(final String name, final Icon icon) {
        super(name, icon);
    }


    @Override
    public void lazyInitialize() {
        initComponents();
    }

    public void initComponents() {
        final JPanel headerPanel = new JPanel(new BorderLayout(4, 4));
        headerPanel.setBackground(Color.GRAY);
        final JLabel label = new JLabel(getTitle());
        label.setBorder(BorderFactory.createEmptyBorder(4, 6, 2, 0));
        label.setForeground(Color.WHITE);
        headerPanel.add(label, BorderLayout.BEFORE_FIRST_LINE);
        setLayout(new BorderLayout());
        add(headerPanel, BorderLayout.BEFORE_FIRST_LINE);
        add(createContentPane(), BorderLayout.CENTER);
    }

    /**
     * Rebuilds the whole page around a new component. removeAll runs first so the header is not
     * added twice.
     */
    protected void setContentPane(final JComponent c) {
        removeAll();
        final JPanel headerPanel = new JPanel(new BorderLayout(4, 4));
        headerPanel.setBackground(Color.GRAY);
        final JLabel label = new JLabel(getTitle());
        label.setBorder(BorderFactory.createEmptyBorder(4, 6, 2, 0));
        label.setForeground(Color.WHITE);
        headerPanel.add(label, BorderLayout.BEFORE_FIRST_LINE);
        setLayout(new BorderLayout());
        add(headerPanel, BorderLayout.BEFORE_FIRST_LINE);
        add(c, BorderLayout.CENTER);
    }

    protected abstract JComponent createContentPane();

    protected abstract void updateOptions();

    /**
     * Marks the page as changed and fires a button event naming APPLY for the dialog to act on.
     */
    public void enableApplyButton() {
        hasChange = true;
        this.fireButtonEvent(3301, "APPLY");
    }

    public void disableApplyButton() {
        hasChange = false;
        this.fireButtonEvent(3302, "APPLY");
    }

}
