/*
 * Extends the JIDE dashboard tab pane with its own toolbar buttons, a duplicate-free record of tab
 * titles, and a dialog for naming new dashboards. The constructor reuses the stock palette toggle
 * for a relabelled Show/Hide Palette button. It also installs a change listener that closes the
 * palette and disables that button while no tabs exist. tabTitlesMap is keyed by tab index and
 * shared by tab renaming, the New button, the name dialog and the public add/remove methods; it is
 * what keeps titles unique. The New button runs the modal dialog, which sets isCancelled before
 * the button reads it.
 */
package com.melritix.lanet.client.ui.dashboard.jide;

import com.jidesoft.dashboard.DashboardTabbedPane;
import com.jidesoft.dashboard.GadgetManager;
import com.jidesoft.dashboard.GadgetPalette;
import com.jidesoft.swing.JideButton;
import com.jidesoft.swing.TabEditingEvent;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.commons.core.report.ReportViewConstants;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
  * Custom Dashboard Tabbed Pane based on @{@link DashboardTabbedPane}.
*/
public class CustomDashboardTabbedPane extends DashboardTabbedPane {
	private final JideButton newDashboardButton;
	private final JideButton showPaletteButton;
	/**
	 * Maps tab index to title and is consulted to reject titles already in use. Entries are never
	 * re-keyed here when tabs close, so callers must keep keys in step with tab positions.
	 */
	private final Map<Integer, String> tabTitlesMap = new HashMap<Integer, String>();
	/**
	 * Maximum title length, enforced both when a tab is renamed and by the dialog's text field
	 * document.
	 */
	private final static int DASHBOARD_TITLE_LENGTH_LIMIT = 25;
	private final JLabel loadingTextLabel;	
	/**
	 * Set by showDialogBox and its OK/Cancel actions, then read by the New button once the modal
	 * dialog returns.
	 */
	private boolean isCancelled;

	public CustomDashboardTabbedPane(final GadgetManager gadgetManager) {
		super(gadgetManager);
		this.loadingTextLabel = new JLabel("   Loading dashboard widgets...");
		this.newDashboardButton = this.createNewDashboardButton();
		// Calls the superclass toolbar factory directly, bypassing the override below that empties
		// it. That way the stock palette button at index 1 still exists and its first action
		// listener can be reused.
		final JideButton paletteButton = (JideButton) super.createToolBarComponent().getComponent(1);
		this.showPaletteButton = this.createShowPaletteButton(paletteButton.getActionListeners()[0]);
				 
		// Keeps palette visibility and the palette button in step with the tab count. With no
		// tabs, the palette is closed and the button is disabled with the Show label; otherwise
		// the palette is opened and the button reads Hide.
		this.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				if(CustomDashboardTabbedPane.this.getTabCount() == 0) {
					if(CustomDashboardTabbedPane.this.isPaletteVisible()) {
						CustomDashboardTabbedPane.this.togglePalette(CustomDashboardTabbedPane.this);
					}
					if(CustomDashboardTabbedPane.this.showPaletteButton.getText().equals("Hide Palette")) {
						CustomDashboardTabbedPane.this.showPaletteButton.setText("Show Palette");
					}
					CustomDashboardTabbedPane.this.showPaletteButton.setEnabled(false);
				} else {
					if(!CustomDashboardTabbedPane.this.isPaletteVisible()) {
						CustomDashboardTabbedPane.this.togglePalette(CustomDashboardTabbedPane.this);
						if(CustomDashboardTabbedPane.this.showPaletteButton.getText().equals("Show Palette")) {
						CustomDashboardTabbedPane.this.showPaletteButton.setText("Hide Palette");
						}
					}
					CustomDashboardTabbedPane.this.showPaletteButton.setEnabled(true);
				}
				// Two toggles in a row leave the visibility chosen above unchanged while putting
				// the palette through one more close-and-reopen (or open-and-close) cycle.
				CustomDashboardTabbedPane.this.togglePalette(CustomDashboardTabbedPane.this);
				CustomDashboardTabbedPane.this.togglePalette(CustomDashboardTabbedPane.this);
			}
		});
		
		this.loadingTextLabel.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);
		this.loadingTextLabel.setForeground(Color.WHITE);
	}

	/**
	 * Accepts the edited title only if it is unused, non-empty and at most 25 characters;
	 * otherwise the old title is put back. For example, renaming to an existing tab's title or to
	 * a 26-character name restores the previous title. The tab title, dashboard title and
	 * dashboard key are all set to the result, so keys stay equal to the visible titles.
	 */
	@Override
	public void editingStopped(TabEditingEvent e) {
		String newTabTitle = "";
		if(!tabTitlesMap.containsValue(e.getNewTitle()) && !e.getNewTitle().isEmpty() && e.getNewTitle().length() <= DASHBOARD_TITLE_LENGTH_LIMIT) {
			// Drops the old title's entry before storing the new one under the tab index, so the
			// map keeps one title per tab.
			removeTabTitle(e.getOldTitle());
			tabTitlesMap.put(e.getTabIndex(), e.getNewTitle());
			newTabTitle = e.getNewTitle();
		} else {
			newTabTitle = e.getOldTitle();
		}
		setTitleAt(e.getTabIndex(), newTabTitle);
		this.getGadgetManager().getDashboard(e.getTabIndex()).setTitle(newTabTitle);
		this.getGadgetManager().getDashboard(e.getTabIndex()).setKey(newTabTitle);
	}

	private JideButton createNewDashboardButton() {
		JideButton newDashboard = new JideButton(
				new ActionBean().setName("New").setActionListener(new AbstractAction() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Blocks until the modal dialog closes. isCancelled is true if the user
					// cancelled, closed the window, or chose a title already in the map.
					String dashboardName= showDialogBox();
					if(!isCancelled) {
						getGadgetManager().addDashboard(createDashboard(dashboardName));
						getGadgetManager().setActiveDashboardKey(dashboardName);
						// Keys the title by the last tab index counted after addDashboard, the
						// slot the new dashboard is expected to occupy.
						tabTitlesMap.put(getTabCount() - 1, dashboardName);
					}
				}
			}));
		customizeButton(newDashboard);
		return newDashboard;
	}
	
	/**
	 * Clears the hashmap containing the tab titles.
	 */
	public void clearTabTitlesMap() {
		tabTitlesMap.clear();
	}
	
	/**
	 * Removes the title of a tab present in the hashmap containing the tab titles.
	 * @param title
	 * 		The title of the tab to be removed.
	 */
	public void removeTabTitle(String title) {
		ValidationUtils.checkEmptyString(title);
		// Removes only the first matching entry. Returning straight after the remove also matters,
		// because continuing to iterate a HashMap after a structural change made through the map
		// throws ConcurrentModificationException.
		for (Map.Entry<Integer, String> entry : tabTitlesMap.entrySet()) {
			if (entry.getValue().equals(title)) {
				tabTitlesMap.remove(entry.getKey());
				return;
			}
		}
	}
	
	/**
	 * Adds a title of a tab in the hashmap containing the tab titles.
	 * @param title
	 * 		The title of the tab to be added.
	 */
	public void addTabTitle(String title) {
		ValidationUtils.checkEmptyString(title);
		// The key is the tab count before the new tab exists, e.g. 0 for the first title on an
		// empty pane, so call this before adding the matching dashboard.
		tabTitlesMap.put(getTabCount(), title);
	}
	
	/**
	 * Adds a list of titles of tabs in the hashmap containing the tab titles.
	 * @param titles
	 * 		The list of titles of tabs to be added.
	 */
	public void addTabTitles(List<String> titles) {
		ValidationUtils.checkNull(titles);
		// Keys follow list positions 0 to size-1 and overwrite any existing entries at those
		// indices; entries with higher keys are left in place.
		for(int i = 0; i < titles.size(); i++) {
			tabTitlesMap.put(i, titles.get(i));
		}
	}
	
	
	/**
	 * The reused listener toggles the palette and the second listener flips the label. The label
	 * strings must match the ones tested by the constructor's change listener.
	 */
	private JideButton createShowPaletteButton(ActionListener action) {
		final JideButton showPalette = new JideButton("Show Palette");
		showPalette.addActionListener(action);
		showPalette.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if(showPalette.getText().equals("Show Palette")) {
					showPalette.setText("Hide Palette");
				} else {
					showPalette.setText("Show Palette");
				}
			}
		});
		
		customizeButton(showPalette);
		return showPalette;
	}
	
	private void customizeButton(final JideButton button) {
		button.setFont(ReportViewConstants.SELECTED_TIME_LABEL_FONT);
		// This second setFont replaces the first, so TIME_LABEL_FONT is the font in effect.
		button.setFont(ReportViewConstants.TIME_LABEL_FONT);
		button.setForeground(Color.LIGHT_GRAY);
		button.setButtonStyle(3);

		// Light grey at rest, white while the pointer is over the button.
		button.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				button.setForeground(Color.WHITE);
			}
			@Override
			public void mouseExited(MouseEvent e) {
				button.setForeground(Color.LIGHT_GRAY);
			}
		});

		button.setFocusable(false);
	}
	
	/**
	 * Key and name are both the given title, which lets the New button activate the dashboard by
	 * that name. The dashboard has a single column whose gadgets flow from the leading edge.
	 */
	public com.jidesoft.dashboard.Dashboard createDashboard(String dashboardName) {
		com.jidesoft.dashboard.Dashboard dashboard = new com.jidesoft.dashboard.Dashboard();
		dashboard.setKey(dashboardName);
		dashboard.setName(dashboardName);
		dashboard.setColumnCount(1);
		dashboard.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		dashboard.getGadgetContainer(0).setLayout(new FlowLayout(FlowLayout.LEADING));
		return dashboard;
	}
	
	/**
	 * Returns the stock toolbar with all its children removed; this pane's own buttons are
	 * reachable only through the getters below.
	 */
	@Override
	protected Container createToolBarComponent() {
		Container toolbarComponent = super.createToolBarComponent();
        toolbarComponent.removeAll();
		return toolbarComponent;
	}

	@Override
	protected GadgetPalette createGadgetPalette() {
		return new CustomGadgetPalette(this, getGadgetManager(), this);
	}

	private String showDialogBox() {
		// Starts as cancelled, so closing the window with its close control counts as a cancel;
		// only the OK action can clear it.
		isCancelled = true;
		final NewDashboardDialogBox dialogBox = new NewDashboardDialogBox("Enter Dashboard Name:");
		final JDialog dialog = new JDialog(SwingUtilities.getWindowAncestor(this), "New");
		dialog.setSize(new Dimension(250, 120));
		dialog.setModal(true);
		dialog.add(dialogBox);

		Action okAction = new AbstractAction("OK") {
			@Override
			public void actionPerformed(ActionEvent e) {
				isCancelled = false;
				// Re-checks the map at click time: a title already present keeps the result
				// cancelled even though the dialog still closes.
				if(tabTitlesMap.containsValue(dialogBox.getTextField().getText())) {
					isCancelled = true;
				}
				dialog.dispose();
			}
		};
		
		dialogBox.setOKAction(okAction);
		okAction.setEnabled(false);
		
		Action cancelAction = new AbstractAction("Cancel") {
			@Override
			public void actionPerformed(ActionEvent e) {
				isCancelled = true;
				dialog.dispose();
			}
		};

		dialogBox.setCancelAction(cancelAction);

		// Caps typed or pasted input at 25 characters.
		dialogBox.getTextField().setDocument(new JTextFieldLimit(DASHBOARD_TITLE_LENGTH_LIMIT));
		dialogBox.getTextField().addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(final KeyEvent keyEvent) {
				// Re-evaluated on every key release: OK is enabled only for non-empty text that is
				// neither in the map nor equal to any current tab title.
				if(dialogBox.getTextField().getText().length() == 0) {
					okAction.setEnabled(false);
				} else {
					if(!tabTitlesMap.containsValue(dialogBox.getTextField().getText())) {
						boolean isEnabled = true;
						for(int j = 0; j < getTabCount(); j++) {
							if(getTitleAt(j).equals(dialogBox.getTextField().getText())) {
								isEnabled = false;
								break;
							}
						}
						okAction.setEnabled(isEnabled);
					} else {
						okAction.setEnabled(false);
					}
				}
				
				// Enter acts as OK only while OK is enabled, and Escape always cancels. The
				// actions ignore their event argument, so null is passed.
				if(keyEvent.getKeyCode() == KeyEvent.VK_ENTER) {
					if(okAction.isEnabled()) {
						okAction.actionPerformed(null);
					}
				} else if (keyEvent.getKeyCode() == KeyEvent.VK_ESCAPE) {
					cancelAction.actionPerformed(null);
				}
			}
		});
		
		UiUtils.centerWindow(dialog);
		// The dialog is modal, so setVisible blocks until one of the actions disposes it.
		dialog.setVisible(true);
		return dialogBox.getValue();
	}
	
	/**
	 * Document that rejects a whole insertion, rather than truncating it, when the insertion would
	 * push the length past the limit. With 20 characters present and a limit of 25, pasting 10
	 * characters inserts nothing.
	 */
	private class JTextFieldLimit extends PlainDocument {
		  private int limit;
		  JTextFieldLimit(int limit) {
		    super();
		    this.limit = limit;
		  }
		  
		  @Override
		  public void insertString(int offset, String  str, AttributeSet attr) throws BadLocationException {
		    // A null insertion is ignored.
		    if (str == null) return;
		    
		    if ((getLength() + str.length()) <= limit) {
		      super.insertString(offset, str, attr);
		    }
		  }
	}

	public JideButton getNewDashboardButton() {
		return newDashboardButton;
	}
	
	public JideButton getShowPaletteButton() {
		return showPaletteButton;
	}
	
	public JLabel getLoadingTextLabel() {
		return loadingTextLabel;
	}
}
