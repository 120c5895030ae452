/*
 * Modal dialog that tries a bind against an LDAP server with a DN and password typed by the user,
 * without changing any stored settings. The caller supplies the LDAP properties to use as a
 * template. Pressing Test copies their server, port, SSL/TLS flag, base DNs and LDAP fields into a
 * new properties object with the typed credentials. It runs the server test in a progress window
 * and writes the outcome into a result label inside the dialog instead of a message box. The
 * username field starts with the current user's name, and a document listener enables Test only
 * while both fields are non-empty.
 */
package com.melritix.lanet.client.ui.user.manager;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.MultilineLabel;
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
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class TestLdapSettingsDialog extends StandardDialog
{

	@SuppressWarnings("unused")
	private static final Logger LOGGER = LogManager.getLogger();

	private final ClientServices services;

	/**
	 * Template supplied by the caller; the dialog never modifies it and only replaces the
	 * credentials in the copies it builds.
	 */
	private final LdapAuthenticationProperties ldapProperties;

	private JTextField usernameField;

	private JPasswordField passwordField;

	/**
	 * Starts empty and is overwritten after each test, so it shows only the latest outcome.
	 */
	private MultilineLabel resultLabel;

	/**
	 * Despite its name, this is the Test action, which the document listener enables and disables.
	 */
	private Action okAction;

	public static void showDialog(Window parent, final ClientServices services, final LdapAuthenticationProperties ldapProperties)
	{
		if (services == null)
		{
			throw new IllegalArgumentException("services is null");
		}

		if (ldapProperties == null)
		{
			throw new IllegalArgumentException("ldapProperties is null");
		}

		final TestLdapSettingsDialog dialog;
		if (parent instanceof Dialog)
		{
			dialog = new TestLdapSettingsDialog((Dialog) parent, services, ldapProperties);
		}
		else
		{
			dialog = new TestLdapSettingsDialog((Frame) parent, services, ldapProperties);
		}
		dialog.pack();
		dialog.setResizable(false);
		UiUtils.centerWindow(dialog);
		dialog.setVisible(true);
	}

	private TestLdapSettingsDialog(Frame parent, final ClientServices services, final LdapAuthenticationProperties ldapProperties)
	{
		super(parent, "Test LDAP Authentication", true);
		if (services == null)
		{
			throw new IllegalArgumentException("services is null");
		}

		if (ldapProperties == null)
		{
			throw new IllegalArgumentException("ldapProperties is null");
		}

		this.services = services;
		this.ldapProperties = ldapProperties;
	}

	private TestLdapSettingsDialog(Dialog parent, final ClientServices services, final LdapAuthenticationProperties ldapProperties)
	{
		super(parent, "Test LDAP Authentication", true);
		if (services == null)
		{
			throw new IllegalArgumentException("services is null");
		}

		if (ldapProperties == null)
		{
			throw new IllegalArgumentException("ldapProperties is null");
		}

		this.services = services;
		this.ldapProperties = ldapProperties;
	}

	@Override
	public JComponent createBannerPanel()
	{
		return null;
	}

	@Override
	public JComponent createContentPanel()
	{
		JLabel usernameLabel = new JLabel("Username:");
		JLabel passwordLabel = new JLabel("Password:");

		usernameField = new JTextField(20);
		passwordField = new JPasswordField(20);
		resultLabel = new MultilineLabel("");

		// The text is set before the listener is registered below, so this insertion does not
		// change the Test action's state.
		usernameField.setText(services.getCurrentUserManager().getUsername());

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
				String password = new String(passwordField.getPassword());
				// For example, a pre-filled username with an empty password leaves Test disabled
				// until a password is typed.
				okAction.setEnabled(!usernameField.getText().isEmpty() && !password.isEmpty());
			}

		};

		usernameField.getDocument().addDocumentListener(listener);
		passwordField.getDocument().addDocumentListener(listener);

		JPanel panel = new JPanel(new MigLayout("", "[][]", ""));

		JLabel messageLabel = new JLabel("<html>Enter a full DN and password to authenticate<br>" + "against the configured LDAP server.</html>");
		messageLabel.setSize(messageLabel.getPreferredSize());
		messageLabel.setPreferredSize(messageLabel.getPreferredSize());
		panel.add(messageLabel, "span, wrap");

		panel.add(usernameLabel, "");
		panel.add(usernameField, "wrap");

		panel.add(passwordLabel, "");
		panel.add(passwordField, "wrap");

		// "aligny top" keeps the Result label level with the first line when the result text wraps
		// over several lines.
		panel.add(new JLabel("Result:"), "aligny top");
		panel.add(resultLabel, "grow, wrap");

		return panel;
	}

	@Override
	public ButtonPanel createButtonPanel()
	{
		ButtonPanel panel = new ButtonPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

		panel.add(new JButton(okAction = new ActionBean().setName("Test").setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event)
			{
				final MutableSingleton<LdapAuthenticationTestResult> testResult = new MutableSingleton<LdapAuthenticationTestResult>();
				UiUtils.runWithProgressWindow(new Runnable() {
					@Override
					public void run()
					{
						// The typed username and password override the template's credentials; all
						// other values are copied unchanged.
						LdapAuthenticationProperties newLdapProperties = new LdapAuthenticationProperties(ldapProperties.getServerString(), ldapProperties.getPort(),
								ldapProperties.isUseSSLorTSL(), ldapProperties.getBaseDNList(), usernameField.getText(), new String(passwordField.getPassword()),
								ldapProperties.getLdapFields());
						testResult.set(services.getLoginSettingsManager().testLdapServerSettings(newLdapProperties));
					}
				}, TestLdapSettingsDialog.this, "Test LDAP Connection Settings");

				// The result is read after the progress window returns, so it relies on the
				// runnable having completed by then.
				LdapAuthenticationTestResult result = testResult.get();
				// SUCCESS gets a fixed sentence; any other result shows its display name in the
				// same label.
				if (result == LdapAuthenticationTestResult.SUCCESS)
				{
					resultLabel.setText("Server connection and authentication successful");
				}
				else
				{
					resultLabel.setText(result.getDisplayName());
				}

			}

		})), ButtonPanel.AFFIRMATIVE_BUTTON);

		Action cancelAction;
		// The cancel action is labeled Close and only hides and disposes the dialog.
		JButton cancelButton = new JButton(cancelAction = new ActionBean().setName("Close").setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				TestLdapSettingsDialog.this.setVisible(false);
				TestLdapSettingsDialog.this.dispose();
			}
		}));
		panel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);

		// Test starts disabled even with the username pre-filled, because the password field
		// starts empty.
		okAction.setEnabled(false);

		this.setDefaultAction(okAction);
		this.setDefaultCancelAction(cancelAction);

		return panel;
	}
}
