/*
 * Modal user-management dialog that hosts a UserManagerPanel and checks for an LDAP fallback
 * before closing. showDialog first requires the capability to manage other users' accounts and
 * returns without showing anything if that check fails. It then builds the dialog, sets a minimum
 * size and attaches an Escape key listener. Closing through the Close button or Escape runs
 * checkForLdapFallback. The dialog closes unless LDAP authentication is active, no user belongs to
 * the internal directory, and the user declines the warning. The panel registers itself as a
 * listener when created, and removeListenerReferences unregisters it when the dialog closes.
 */
package com.melritix.lanet.client.ui.user.manager;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.menu.MainMenuBar;
import com.melritix.lanet.commons.core.user.Capability;
import com.melritix.lanet.commons.core.user.UserAccountManager;
import com.melritix.lanet.commons.core.user.UserDirectory;
import com.melritix.lanet.commons.core.user.UserInfo;
import com.melritix.lanet.commons.ui.dialogs.SDFConfirmDialog;
import com.melritix.lanet.commons.ui.util.ApplyKeyListener;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.List;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UserManagerDialog extends StandardDialog
{

	@SuppressWarnings("unused")
	private static final Logger LOGGER = LogManager.getLogger();

	private final ClientServices services;

	private final UserAccountManager userAccountManager;

	private UserManagerPanel userManagerPanel;

	public static void showDialog(final Window parent, final ClientServices services)
	{
		if (services == null)
		{
			throw new IllegalArgumentException("services is null");
		}

		// Any parent that is not a Dialog, including null, is then cast to Frame below.
		if (!services.getClientActions().requireCapabilities(parent, Capability.MANAGE_OTHER_USER_ACCOUNTS))
		{
			return;
		}

		final UserManagerDialog manageUsersDialog;
		if (parent instanceof Dialog)
		{
			manageUsersDialog = new UserManagerDialog((Dialog) parent, services);
		}
		else
		{
			manageUsersDialog = new UserManagerDialog((Frame) parent, services);
		}

		manageUsersDialog.pack();
		// The dialog stays resizable, with a floor of 800 by 300 pixels.
		manageUsersDialog.setMinimumSize(new Dimension(800, 300));
		UiUtils.centerWindow(manageUsersDialog);

		// EscKeyListener is an inner class, so it is created through this dialog instance and
		// closes that dialog.
		EscKeyListener keyListener = manageUsersDialog.new EscKeyListener();
		manageUsersDialog.addKeyListener(keyListener);
		ApplyKeyListener.applyListenerToAllComponents(manageUsersDialog, keyListener);

		manageUsersDialog.setVisible(true);
	}

	private UserManagerDialog(Frame parent, final ClientServices services)
	{
		super(parent, "User Management", true);
		this.services = services;
		userAccountManager = services.getUserAccountManager();

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new ClosingListener());

		// Only this Frame constructor shows the warning; the Dialog constructor below does not
		// call it.
		showDeprecationDialog();
	}

	private void showDeprecationDialog()
	{
		if (MainMenuBar.showOneTimeDeprecationDialogForUserManagement)
		{
			// The static flag is cleared before the message is shown, so the warning appears at
			// most once per run even if showing it throws.
			MainMenuBar.showOneTimeDeprecationDialogForUserManagement = false;

			// Any exception from the message box is swallowed so that construction of the dialog
			// still completes.
			try
			{
				String deprecationWarningMessage = "User Management and LDAP integration is now available in Operations\n"
						+ "Dashboard (WebUI). This feature will soon be deprecated and removed for the\n"
						+ "Engineering Console. Please migrate configurations to the Operations Dashboard.";

				JOptionPane.showMessageDialog(this, deprecationWarningMessage, "Deprecation Warning", JOptionPane.WARNING_MESSAGE);
			}
			catch (Exception e)
			{
			}
		}
	}

	private UserManagerDialog(Dialog parent, final ClientServices clientServices)
	{
		super(parent, "User Management", true);
		services = clientServices;
		userAccountManager = services.getUserAccountManager();

		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		addWindowListener(new ClosingListener());
	}

	@Override
	public JComponent createBannerPanel()
	{
		return null;
	}

	@Override
	public ButtonPanel createButtonPanel()
	{
		ButtonPanel panel = new ButtonPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		Action okAction;
		panel.add(new JButton(okAction = new ActionBean().setName("Close").setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event)
			{

				// A false result keeps the dialog open; otherwise it is hidden, the panel is
				// unregistered, and the dialog is disposed.
				if (checkForLdapFallback())
				{
					setVisible(false);
					removeListenerReferences();
					dispose();
				}
			}
		})), ButtonPanel.AFFIRMATIVE_BUTTON);

		this.setDefaultAction(okAction);

		return panel;
	}

	@Override
	public JComponent createContentPanel()
	{
		userManagerPanel = new UserManagerPanel(services);
		// Paired with unregisterPanelAsListener in removeListenerReferences, which runs when the
		// dialog closes.
		userManagerPanel.registerPanelAsListener();
		return userManagerPanel;
	}

	/**
	 * Used to determine whether the current set of users and LDAP settings
	 * allows for login fallback. If LDAP authentication is enabled, there should
	 * be at least one internal user as a fall back in the event LDAP authentication
	 * is unable to connect to the LDAP server.
	 */
	private boolean checkForLdapFallback()
	{
		// Check to see if LDAP is enabled
		final MutableSingleton<Boolean> usingLdap = new MutableSingleton<Boolean>(false);
		UiUtils.runWithProgressWindow(new Runnable() {
			@Override
			public void run()
			{
				// LDAP counts as in use only when it is enabled and an LDAP user is configured;
				// enabled with a null LDAP user gives false and allows closing.
				usingLdap.set(services.getLoginSettingsManager().getLoginSettings().isLdapAuthenticationEnabled()
						&& services.getLoginSettingsManager().getLdapAuthenticationProperties().getLdapUser() != null);
			}
		}, UserManagerDialog.this, "Loading...");

		// LDAP is not enabled, so it doesn't matter if user management has an internal fall back
		if (!usingLdap.get())
		{
			return true;
		}

		// Scan list of users to see if there is a fall back
		List<UserInfo> userInfos = userAccountManager.getUserInfos();
		// A single INTERNAL user is enough to allow closing; an empty list falls through to the
		// warning.
		for (UserInfo userInfo : userInfos)
		{
			if (userInfo.getDirectory() == UserDirectory.INTERNAL)
			{
				return true;
			}
		}

		// Warn user of lack of internal user fall back and see if they want to continue
		boolean show = services.getClientPreferences().getConfirmDlgPreference("userManagementLdapFallback");
		if (!show)
		{
			return true;
		}

		String warningMessage = "LDAP authentication is enabled, but no local user is configured as a fallack in the event that LDAP authentication is unavailable. Do you wish to continue?";
		int selection = SDFConfirmDialog.showSDFConfirmationDialog(services.getClientPreferences(), this, "userManagementLdapFallback", warningMessage, "Warning",
				JOptionPane.WARNING_MESSAGE);

		// Only YES allows closing; any other choice keeps the dialog open.
		return selection == JOptionPane.YES_OPTION;
	}

	/**
	 * Closing from the window frame goes through DISPOSE_ON_CLOSE and this listener only, without
	 * the LDAP fallback check.
	 */
	private class ClosingListener implements WindowListener
	{

		@Override
		public void windowOpened(WindowEvent e)
		{
			// this intentionally left blank
		}

		@Override
		public void windowClosing(WindowEvent e)
		{
			removeListenerReferences();
		}

		@Override
		public void windowClosed(WindowEvent e)
		{
			// Both closing and closed call the cleanup; the second call does nothing because the
			// panel field has already been nulled.
			removeListenerReferences();
		}

		@Override
		public void windowIconified(WindowEvent e)
		{
			// this intentionally left blank
		}

		@Override
		public void windowDeiconified(WindowEvent e)
		{
			// this intentionally left blank
		}

		@Override
		public void windowActivated(WindowEvent e)
		{
			// this intentionally left blank
		}

		@Override
		public void windowDeactivated(WindowEvent e)
		{
			// this intentionally left blank
		}
	}

	private class EscKeyListener extends KeyAdapter
	{
		@Override
		public void keyPressed(KeyEvent e)
		{
			char character = e.getKeyChar();
			// Escape goes through the same fallback check and close steps as the Close button.
			if (character == KeyEvent.VK_ESCAPE)
			{
				if (checkForLdapFallback())
				{
					setVisible(false);
					removeListenerReferences();
					dispose();
				}
			}
		}
	}

	private void removeListenerReferences()
	{
		// The null check makes cleanup idempotent across the Close button, the Escape key and both
		// window events.
		if (userManagerPanel != null)
		{
			userManagerPanel.unregisterPanelAsListener();
			userManagerPanel = null;
		}
	}

}
