/*
 * Modal dialog that collects the username and password for binding to the LDAP server and stores
 * them in the login settings. A shared document listener on both fields enables Save and Test only
 * while both fields are non-empty. Save and Test each re-read the stored LDAP properties from the
 * login settings manager. Each copies every value except the credentials and substitutes the typed
 * username and password. Save writes that copy back, while Test only passes it to the server test
 * and reports the outcome in a message box. Both run inside a progress window and hand their
 * results out through a MutableSingleton.
 */
package com.melritix.lanet.client.ui.user.manager;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.collection.tuple.MutableSingleton;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationProperties;
import com.melritix.lanet.commons.core.security.authc.ldap.LdapAuthenticationTestResult;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class SetLdapServerUserDialog extends StandardDialog
{

	private static final Logger LOGGER = LogManager.getLogger();

	private final ClientServices services;

	/**
	 * Created in createContentPanel; the listener, Save and Test all read the live text from these
	 * fields.
	 */
	private JTextField usernameField;

	private JPasswordField passwordField;

	/**
	 * The document listener dereferences both actions, so createButtonPanel must have assigned
	 * them before any text is typed.
	 */
	private Action okAction;

	private Action testAction;

	/**
	 * Assigned in saveSettings with the properties just read from the login settings manager, and
	 * used there as the template for the saved copy.
	 */
	private LdapAuthenticationProperties authProperties;

	/**
	 * A parent that is not a Dialog is cast to Frame; a null parent passes that cast as null.
	 */
	public static void showDialog(Window parent, final ClientServices services)
	{
		if (services == null)
		{
			throw new IllegalArgumentException("services is null");
		}

		final SetLdapServerUserDialog dialog;
		if (parent instanceof Dialog)
		{
			dialog = new SetLdapServerUserDialog((Dialog) parent, services);
		}
		else
		{
			dialog = new SetLdapServerUserDialog((Frame) parent, services);
		}
		dialog.pack();
		dialog.setResizable(false);
		UiUtils.centerWindow(dialog);
		// The dialog is modal, so this call returns only after Save or Cancel has hidden and
		// disposed it.
		dialog.setVisible(true);
	}

	private SetLdapServerUserDialog(Frame parent, final ClientServices services)
	{
		super(parent, "LDAP Server Settings Configuration", true);
		if (services == null)
		{
			throw new IllegalArgumentException("services is null");
		}
		this.services = services;
	}

	private SetLdapServerUserDialog(Dialog parent, final ClientServices services)
	{
		super(parent, "LDAP Server Settings Configuration", true);
		if (services == null)
		{
			throw new IllegalArgumentException("services is null");
		}
		this.services = services;
	}

	@Override
	public JComponent createBannerPanel()
	{
		// Returning null gives the dialog no banner area above the content.
		return null;
	}

	@Override
	public JComponent createContentPanel()
	{
		JLabel usernameLabel = new JLabel("Username:");
		JLabel passwordLabel = new JLabel("Password:");

		usernameField = new JTextField(20);
		passwordField = new JPasswordField(20);

		DocumentListener listener = new DocumentListener()
		{

			@Override
			public void insertUpdate(DocumentEvent e)
			{
				updateOkAction();
			}

			@Override
			public void removeUpdate(DocumentEvent e)
			{
				updateOkAction();
			}

			@Override
			public void changedUpdate(DocumentEvent e)
			{
				updateOkAction();
			}

			private void updateOkAction()
			{
				// getPassword returns a char array, which is turned into a String here only to
				// test it for emptiness.
				String password = new String(passwordField.getPassword());
				// For example, username "admin" with an empty password gives false, so both Save
				// and Test stay disabled.
				boolean enable = !usernameField.getText().isEmpty() && !password.isEmpty();
				okAction.setEnabled(enable);
				testAction.setEnabled(enable);
			}

		};

		usernameField.getDocument().addDocumentListener(listener);
		passwordField.getDocument().addDocumentListener(listener);

		// Column constraints put the labels in a right-aligned first column and let the input
		// fields fill the second, with a related gap between them.
		JPanel panel = new JPanel(new MigLayout("", "[align right]related[fill]", ""));

		JLabel messageLabel = new JLabel("<html>The username and password to connect to the LDAP server must be configured<br />"
				+ "before using LDAP username mapping.</html>");
		// Pins the preferred size to the size computed from the HTML text, so the layout keeps the
		// explicit line break.
		messageLabel.setSize(messageLabel.getPreferredSize());
		messageLabel.setPreferredSize(messageLabel.getPreferredSize());
		panel.add(messageLabel, "span, wrap");

		panel.add(usernameLabel, "");
		panel.add(usernameField, "wrap");

		// "skip 1" leaves the label column empty, so the hint sits under the username field.
		panel.add(new JLabel("Examples: user@domain.name or cn=user,dc=domain,dc=name"), "skip 1, wrap");

		panel.add(passwordLabel, "");
		panel.add(passwordField, "wrap");

		return panel;
	}

	private boolean saveSettings()
	{
		// Starts false, so any path that never reaches the success step reports failure.
		final MutableSingleton<Boolean> result = new MutableSingleton<Boolean>(false);
		// The result is read as soon as this call returns, so it relies on the runnable having
		// finished by then.
		UiUtils.runWithProgressWindow(new Runnable() {
			@Override
			public void run()
			{
				try
				{
					authProperties = services.getLoginSettingsManager().getLdapAuthenticationProperties();
					// Server, port, SSL/TLS flag, base DN list and LDAP fields come from the
					// stored properties; only the username and password come from this dialog.
					LdapAuthenticationProperties ldapProps = new LdapAuthenticationProperties(authProperties.getServerString(), authProperties.getPort(),
							authProperties.isUseSSLorTSL(), authProperties.getBaseDNList(), usernameField.getText(), new String(passwordField.getPassword()),
							authProperties.getLdapFields());

					services.getLoginSettingsManager().setLdapAuthenticationProperties(ldapProps);
					result.set(true);
				}
				catch (Exception e)
				{
					LOGGER.error("failed to save settings", e);
					// The error is shown with this dialog as parent and the failure is recorded as
					// false.
					JOptionPane.showMessageDialog(SetLdapServerUserDialog.this, "Failed to save LDAP authentication settings", "Save Failed", JOptionPane.ERROR_MESSAGE);
					result.set(false);
				}
			}
		}, SetLdapServerUserDialog.this, "Saving...");

		return result.get();
	}

	@Override
	public ButtonPanel createButtonPanel()
	{
		ButtonPanel panel = new ButtonPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		panel.add(new JButton(okAction = new ActionBean().setName("Save").setActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e)
			{
				// saveSettings shows its own error message on failure; afterwards the dialog is
				// hidden and disposed in either case.
				SetLdapServerUserDialog.this.saveSettings();
				SetLdapServerUserDialog.this.setVisible(false);
				SetLdapServerUserDialog.this.dispose();
			}

		})), ButtonPanel.AFFIRMATIVE_BUTTON);

		panel.add(new JButton(testAction = new ActionBean().setName("Test Settings").setActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent event)
			{
				final MutableSingleton<LdapAuthenticationTestResult> testResult = new MutableSingleton<LdapAuthenticationTestResult>();
				UiUtils.runWithProgressWindow(new Runnable() {
					@Override
					public void run()
					{
						// Test current settings on the dialog
						LdapAuthenticationProperties ldapProperties = services.getLoginSettingsManager().getLdapAuthenticationProperties();
						// Builds the test properties from the typed credentials without saving
						// anything, so Test can be tried before Save.
						ldapProperties = new LdapAuthenticationProperties(ldapProperties.getServerString(), ldapProperties.getPort(), ldapProperties.isUseSSLorTSL(),
								ldapProperties.getBaseDNList(), usernameField.getText(), new String(passwordField.getPassword()),
								ldapProperties.getLdapFields());
						testResult.set(services.getLoginSettingsManager().testLdapServerSettings(ldapProperties));
					}
				}, SetLdapServerUserDialog.this, "Test LDAP Connection Settings");

				LdapAuthenticationTestResult result = testResult.get();
				// SUCCESS gets a fixed information message; any other result shows its display
				// name as an error.
				if (result == LdapAuthenticationTestResult.SUCCESS)
				{
					JOptionPane.showMessageDialog(SetLdapServerUserDialog.this, "Server connection and authentication successful", "LDAP Server Connection Test",
							JOptionPane.INFORMATION_MESSAGE);
				}
				else
				{
					JOptionPane.showMessageDialog(SetLdapServerUserDialog.this, result.getDisplayName(), "LDAP Server Connection Test", JOptionPane.ERROR_MESSAGE);
				}

			}

		})), ButtonPanel.OTHER_BUTTON);

		Action cancelAction;
		JButton cancelButton = new JButton(cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				SetLdapServerUserDialog.this.setVisible(false);
				SetLdapServerUserDialog.this.dispose();
			}
		}));
		panel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);

		// Both fields start empty, so both actions start disabled until the document listener
		// enables them.
		okAction.setEnabled(false);
		testAction.setEnabled(false);

		// Save and Cancel become the dialog's default and default-cancel actions.
		this.setDefaultAction(okAction);
		this.setDefaultCancelAction(cancelAction);

		return panel;
	}
}
