// Stand-in for JIDE Dialogs' WizardDialog (commercial, not served by Maven Central): a dialog that
// steps through a PageList of wizard pages with BACK, NEXT, FINISH and CANCEL buttons. Written from the
// callers; the stepping itself is done by its WizardDialogPane.
package com.jidesoft.wizard;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;

import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.PageList;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.dialog.StandardDialogPane;

public class WizardDialog extends StandardDialog {

    public WizardDialog(Frame owner, boolean modal) {
        super(owner, modal);
    }

    public WizardDialog(Frame owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    public WizardDialog(Dialog owner, boolean modal) {
        super(owner, modal);
    }

    public WizardDialog(Dialog owner, String title, boolean modal) {
        super(owner, title, modal);
    }

    @Override
    protected StandardDialogPane createStandardDialogPane() {
        return new WizardDialogPane() {
            @Override
            public JComponent createBannerPanel() {
                return WizardDialog.this.createBannerPanel();
            }

            @Override
            public JComponent createContentPanel() {
                return WizardDialog.this.createContentPanel();
            }

            @Override
            public ButtonPanel createButtonPanel() {
                return WizardDialog.this.createButtonPanel();
            }

            @Override
            void closeWindow(boolean affirmed) {
                setDialogResult(affirmed ? RESULT_AFFIRMED : RESULT_CANCELLED);
                setVisible(false);
            }
        };
    }

    private WizardDialogPane getWizardPane() {
        return (WizardDialogPane) getStandardDialogPane();
    }

    public void setPageList(PageList pageList) {
        getWizardPane().setPageList(pageList);
    }

    public PageList getPageList() {
        return getWizardPane().getPageList();
    }

    public AbstractDialogPage getCurrentPage() {
        return getWizardPane().getCurrentPage();
    }

    /** Goes to the page with this title, if the current page allows closing. */
    public void setCurrentPage(String title) {
        AbstractDialogPage page = getWizardPane().getPageByTitle(title);
        if (page != null) {
            getWizardPane().goTo(page, null);
        }
    }

    /** Run by FINISH, once the current page allowed closing, instead of hiding the dialog. */
    public void setFinishAction(Action action) {
        getWizardPane().setFinishAction(action);
    }

    /** Run by CANCEL and Escape instead of hiding the dialog. */
    public void setCancelAction(Action action) {
        getWizardPane().setCancelAction(action);
    }

    @Override
    public JComponent createBannerPanel() {
        return null;
    }

    @Override
    public JComponent createContentPanel() {
        return getWizardPane().getWizardBody();
    }

    /**
     * Only BACK, NEXT, FINISH and CANCEL are built here; the JIDE WizardDialog also has a HELP
     * button in this panel, so pages that show, hide or enable HELP have no such button to act on
     * in this stub.
     */
    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        final JButton back = button("BACK", "< Back");
        final JButton next = button("NEXT", "Next >");
        final JButton finish = button("FINISH", "Finish");
        final JButton cancel = button("CANCEL", "Cancel");
        back.addActionListener(e -> getWizardPane().back(back));
        next.addActionListener(e -> getWizardPane().next(next));
        finish.addActionListener(e -> getWizardPane().finish(finish));
        cancel.addActionListener(e -> getWizardPane().cancel(cancel));
        panel.addButton(back, ButtonPanel.AFFIRMATIVE_BUTTON);
        panel.addButton(next, ButtonPanel.AFFIRMATIVE_BUTTON);
        panel.addButton(finish, ButtonPanel.AFFIRMATIVE_BUTTON);
        panel.addButton(cancel, ButtonPanel.CANCEL_BUTTON);
        setDefaultCancelAction(new AbstractAction("Cancel") {
            @Override
            public void actionPerformed(ActionEvent e) {
                getWizardPane().cancel(cancel);
            }
        });
        getRootPane().setDefaultButton(next);
        return panel;
    }

    private static JButton button(String name, String text) {
        JButton button = new JButton(text);
        button.setName(name);
        return button;
    }
}
