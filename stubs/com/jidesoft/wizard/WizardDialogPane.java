// Stand-in for JIDE Dialogs' WizardDialogPane (commercial, not served by Maven Central): the body of a
// WizardDialog. Written from the callers: it holds the page list, shows one page at a time beside its
// left pane and steps through the pages on BACK/NEXT/FINISH/CANCEL, firing the page events
// (PAGE_CLOSING, which may veto, PAGE_CLOSED, PAGE_OPENED) with the pressed button as source.
package com.jidesoft.wizard;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.SwingConstants;

import com.jidesoft.dialog.AbstractDialogPage;
import com.jidesoft.dialog.PageEvent;
import com.jidesoft.dialog.PageList;
import com.jidesoft.dialog.StandardDialogPane;

public abstract class WizardDialogPane extends StandardDialogPane {

    private PageList pageList = new PageList();
    private final List<AbstractDialogPage> history = new ArrayList<>();
    private final List<AbstractDialogPage> added = new ArrayList<>();
    private AbstractDialogPage nextPage;
    private Action finishAction;
    private Action cancelAction;

    private final CardLayout cards = new CardLayout();
    private final JPanel pagesPanel = new JPanel(cards);
    private final JPanel leftPanel = new JPanel(new BorderLayout());
    private final JPanel leftHolder = new JPanel(new BorderLayout());
    private JPanel body;

    public void setPageList(PageList pages) {
        pageList = pages == null ? new PageList() : pages;
        for (int i = 0; i < pageList.getPageCount(); i++) {
            if (pageList.getPage(i) instanceof AbstractWizardPage) {
                ((AbstractWizardPage) pageList.getPage(i)).setOwner(this);
            }
        }
        history.clear();
        nextPage = null;
        if (getButtonPanel() != null) {
            showFirstPage();
        }
    }

    public PageList getPageList() {
        return pageList;
    }

    public AbstractDialogPage getCurrentPage() {
        return pageList.getCurrentPage();
    }

    /** The page with exactly this title, or null. */
    public AbstractDialogPage getPageByTitle(String title) {
        for (int i = 0; i < pageList.getPageCount(); i++) {
            if (pageList.getPage(i).getTitle().equals(title)) {
                return pageList.getPage(i);
            }
        }
        return null;
    }

    /** The page NEXT goes to from the current page, instead of the following one in the list. */
    public void setNextPage(AbstractDialogPage page) {
        nextPage = page;
    }

    void setFinishAction(Action action) {
        finishAction = action;
    }

    void setCancelAction(Action action) {
        cancelAction = action;
    }

    List<AbstractDialogPage> getEnabledPages() {
        List<AbstractDialogPage> pages = new ArrayList<>();
        for (int i = 0; i < pageList.getPageCount(); i++) {
            if (pageList.getPage(i).isPageEnabled()) {
                pages.add(pageList.getPage(i));
            }
        }
        return pages;
    }

    @Override
    public void initComponents() {
        super.initComponents();
        showFirstPage();
    }

    /** The left pane and the page cards, used as the dialog's content panel. */
    JComponent getWizardBody() {
        if (body == null) {
            body = new JPanel(new BorderLayout());
            leftHolder.add(leftPanel, BorderLayout.CENTER);
            leftHolder.add(new JSeparator(SwingConstants.VERTICAL), BorderLayout.EAST);
            body.add(leftHolder, BorderLayout.WEST);
            body.add(pagesPanel, BorderLayout.CENTER);
        }
        return body;
    }

    private void showFirstPage() {
        List<AbstractDialogPage> pages = getEnabledPages();
        if (!pages.isEmpty()) {
            goTo(pages.get(0), this);
        }
    }

    void back(Component source) {
        if (history.isEmpty()) {
            return;
        }
        goTo(history.get(history.size() - 1), source);
    }

    void next(Component source) {
        AbstractDialogPage current = getCurrentPage();
        if (current == null || !close(current, source)) {
            return;
        }
        AbstractDialogPage target = nextPage;
        if (target == null) {
            List<AbstractDialogPage> pages = getEnabledPages();
            int index = pages.indexOf(current);
            target = index + 1 < pages.size() ? pages.get(index + 1) : null;
        }
        if (target != null) {
            show(current, target, source);
        }
    }

    void finish(Component source) {
        AbstractDialogPage current = getCurrentPage();
        if (current != null && !close(current, source)) {
            return;
        }
        if (current != null) {
            current.firePageEvent(source, PageEvent.PAGE_CLOSED);
        }
        if (finishAction != null) {
            finishAction.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "FINISH"));
        } else {
            closeWindow(true);
        }
    }

    void cancel(Component source) {
        AbstractDialogPage current = getCurrentPage();
        if (current != null) {
            close(current, source);
        }
        if (cancelAction != null) {
            cancelAction.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, "CANCEL"));
        } else {
            closeWindow(false);
        }
    }

    /** Ends the wizard: the dialog hides, affirmed or not. */
    abstract void closeWindow(boolean affirmed);

    /** Leaves the current page for this one, if the current page allows closing. */
    void goTo(AbstractDialogPage target, Component source) {
        AbstractDialogPage current = getCurrentPage();
        if (current != null && current != target && !close(current, source)) {
            return;
        }
        show(current, target, source);
    }

    private boolean close(AbstractDialogPage page, Component source) {
        page.setAllowClosing(true);
        page.firePageEvent(source, PageEvent.PAGE_CLOSING);
        return page.allowClosing();
    }

    private void show(AbstractDialogPage current, AbstractDialogPage target, Component source) {
        int visited = history.indexOf(target);
        if (visited >= 0) {
            history.subList(visited, history.size()).clear();
        } else if (current != null && current != target) {
            history.add(current);
        }
        nextPage = null;
        pageList.setSelectedItem(target);
        if (current != null && current != target) {
            current.firePageEvent(source, PageEvent.PAGE_CLOSED);
        }
        if (!added.contains(target)) {
            target.initialize();
            pagesPanel.add(target, String.valueOf(System.identityHashCode(target)));
            added.add(target);
        }
        if (target instanceof AbstractWizardPage) {
            AbstractWizardPage page = (AbstractWizardPage) target;
            page.setOwner(this);
            if (getButtonPanel() != null) {
                page.removeButtonListener(getButtonPanel());
                page.addButtonListener(getButtonPanel());
            }
        }
        cards.show(pagesPanel, String.valueOf(System.identityHashCode(target)));
        leftPanel.removeAll();
        JComponent left = target instanceof AbstractWizardPage && WizardStyle.getStyle() == WizardStyle.JAVA_STYLE
                ? ((AbstractWizardPage) target).createLeftPane() : null;
        if (left != null) {
            leftPanel.add(left, BorderLayout.CENTER);
        }
        leftHolder.setVisible(left != null);
        if (target instanceof AbstractWizardPage) {
            ((AbstractWizardPage) target).setupWizardButtons();
        }
        target.firePageEvent(source, PageEvent.PAGE_OPENED);
        pagesPanel.revalidate();
        leftHolder.revalidate();
        repaint();
    }
}
