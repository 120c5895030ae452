package com.melritix.lanet.client.ui;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.main.ServerConfigParams;

import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Vector;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Modal dialog to retrieve server information.
 * 
 */
public final class ServerConfigDialog extends StandardDialog
{
    private static final Logger LOGGER = LogManager.getLogger();
	
	private final String message;
	private JComboBox<String> serverNameField;
	private JTextField serverPortField;
	private Action okAction;
	private ImmutablePair<String, Integer> origServerPort;
	private ImmutablePair<String, Integer> serverPort;
	private ServerConfigParams serverParams;
	
	
	/**
	 * Create the modal dialog, blocking call
	 * 
	 * @param parent  parent window, may be null
	 * @param message text message, may be null
	 * @return new server/port settings, or null if canceled
	 */
	public static ImmutablePair<String, Integer> showDialog(Window parent, String message, ImmutablePair<String, Integer> serverPort)
	{
		// Both the pair and each of its parts must be non-null; any null is rejected before a
		// dialog is built.
		if (serverPort == null)
		    throw new IllegalArgumentException("server/port settings null");
		
		if ((serverPort.getFirst() == null) || (serverPort.getSecond() == null))
		    throw new IllegalArgumentException("server/port settings null");
			
		return showDialogInternal(parent, message, serverPort);
	}
	
	/**
	 * Create the modal dialog, blocking call. 
	 * 
	 * @param parent       parent window, may be null
	 * @param message      text message, may be null
	 * @param serverParams
	 * @return new server/port settings, or null if canceled
	 */
	public static ImmutablePair<String, Integer> showDialog(Window parent, String message, final ServerConfigParams serverParams)
	{
		// The dialog is seeded from serverParams, and Save records the chosen server back into it.
		return showDialogInternal(parent, message, serverParams);
	}

	
	/**
	 * Dialog builder
	 * 
	 * @param parent parent window. If null another root will be created 
	 * @param message may be null
	 */
	private static ImmutablePair<String, Integer> showDialogInternal(Window parent, String message)
	{
		// With no parent, a new hidden JFrame becomes the owner so the dialog always has a Frame
		// to be modal against.
		if (parent == null) {
			parent = new JFrame();
		}
		
		ServerConfigDialog configDialog;
		if (parent instanceof Frame) 
		{
			configDialog = new ServerConfigDialog((Frame)parent, message);
		}
		else 
		{
			Dialog dialog = null;
			if (parent instanceof Dialog)
				dialog = (Dialog)parent;
			configDialog = new ServerConfigDialog(dialog, message);
		}
		
		configDialog.pack();
		configDialog.setResizable(false);
		UiUtils.centerWindow(configDialog);
		configDialog.setVisible(true);
		return configDialog.serverPort;
	}

	/**
	 * Dialog builder
	 * 
	 * @param parent parent window. If null another root will be created 
	 * @param message message 
	 * @param serverPort orig host:port 
	 */
	private static ImmutablePair<String, Integer> showDialogInternal(final Window parent, final String message, final ImmutablePair<String, Integer>  serverPort)
	{
		// With no parent, a new hidden JFrame becomes the owner so the dialog always has a Frame
		// to be modal against.
		Window newParent = parent;
		if (newParent == null) 
		{
			newParent = new JFrame();
		}
		
		ServerConfigDialog configDialog;
		if (newParent instanceof Frame) 
		{
			configDialog = new ServerConfigDialog((Frame)newParent, message, serverPort);
		}
		else 
		{
			// A parent that is neither a Frame nor a Dialog is dropped, and the dialog is created
			// with a null Dialog owner.
			Dialog dialog = null;
			if (newParent instanceof Dialog) 
			{
				dialog = (Dialog) newParent;
			}
			configDialog = new ServerConfigDialog(dialog, message, serverPort);
		}
		
		configDialog.pack();
		configDialog.setResizable(false);
		UiUtils.centerWindow(configDialog);
		// The dialog is modal, so this call blocks until Save or Cancel hides and disposes it.
		configDialog.setVisible(true);
		if (parent == null)
			newParent.dispose();
		// This is null unless Save was pressed; Cancel never assigns serverPort.
		return configDialog.serverPort;
	}
	
	/**
	 * Dialog builder
	 * 
	 * @param myParent parent window. If null another root will be created 
	 * @param message message 
	 * @param serverParams server parameters
	 */
	private static ImmutablePair<String, Integer>  showDialogInternal(final Window myParent, final String message, final ServerConfigParams serverParams)
	{
		Window parentDialog = myParent;
		if (parentDialog == null) 
		{
			// With no parent, a new hidden JFrame becomes the owner so the dialog always has a
			// Frame to be modal against.
			parentDialog = new JFrame();
		}
		
		ServerConfigDialog configDialog;
		if (parentDialog instanceof Frame) 
		{
			configDialog = new ServerConfigDialog((Frame)parentDialog, message, serverParams);
		}
		else 
		{
			Dialog dialog = null;
			if (parentDialog instanceof Dialog)
				dialog = (Dialog)parentDialog;
			configDialog = new ServerConfigDialog(dialog, message, serverParams);
		}
		configDialog.pack();
		configDialog.setResizable(false);
		UiUtils.centerWindow(configDialog);
		// The dialog is modal, so this call blocks until Save or Cancel hides and disposes it.
		configDialog.setVisible(true);
		if (myParent == null)
			parentDialog.dispose();
		
		// This is null unless Save was pressed; Cancel never assigns serverPort.
		return configDialog.serverPort;
	}

	/** Constructor with parent Frame */
	private ServerConfigDialog(Frame parent, String message)
	{
		super(parent, "Server Configuration", /*modal*/true);
		this.message = message;
	}
		
	/** Constructor with parent Frame.host:port*/
	private ServerConfigDialog(Frame parent, String message, ImmutablePair<String, Integer> serverPort)
	{
		super(parent, "Server Configuration", /*modal*/true);
		this.message = message;
		this.origServerPort = serverPort;
	}
	
	/** Constructor with parent Frame.with serverParams */
	private ServerConfigDialog(Frame parent, String message, ServerConfigParams serverParams)
	{
		super(parent, "Server Configuration", /*modal*/true);
		this.message = message;
		this.serverParams = serverParams;
		// The starting host and port are copied from serverParams when the dialog is built.
		this.origServerPort = ImmutablePair.makePair(serverParams.getHostName(), serverParams.getHostPort());
	}

	/** Constructor with parent Dialog */
	private ServerConfigDialog(Dialog parent, String message)
	{
		super(parent, "Server Configuration", /*modal*/true);
		this.message = message;
	}

	/** Constructor with parent Dialog.host:port*/
	private ServerConfigDialog(Dialog parent, String message, ImmutablePair<String, Integer> serverPort)
	{
		super(parent, "Server Configuration", /*modal*/true);
		this.message = message;
		this.origServerPort = serverPort;
	}
	
	/** Constructor with parent Dialog.with serverParams */
	private ServerConfigDialog(Dialog parent, String message, ServerConfigParams serverParams)
	{
		super(parent, "Server Configuration", /*modal*/true);
		this.message = message;
		this.serverParams = serverParams;
		this.origServerPort = ImmutablePair.makePair(serverParams.getHostName(), serverParams.getHostPort());
	}

	@Override
	public JComponent createBannerPanel()
	{
		JPanel headerPanel = new JPanel(new MigLayout("", "[]", ""));
		JLabel headerLabel = new JLabel("Server Settings");
		headerPanel.add(headerLabel);
		return headerPanel;
	}
	
	@Override
	public JComponent createContentPanel()
	{
		final JLabel serverNameLabel = new JLabel("Server:");
		final JLabel serverPortLabel = new JLabel("Port:");
		
        // The server list offers every address known to serverParams, if any, and the combo is made
        // editable in initValues so a new host can be typed.
        serverNameField = (serverParams != null)
                ? new JComboBox<String>(new Vector<String>(serverParams.getHostIpAddresses()))
                : new JComboBox<String>();
		serverPortField = new JTextField(20);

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
		};
		
		serverPortField.getDocument().addDocumentListener(listener);
		// Only SELECTED is handled, so a selection change revalidates once and the paired
		// DESELECTED event is ignored.
		serverNameField.addItemListener(new ItemListener()
		{
			@Override
			public void itemStateChanged(ItemEvent e)
            {
                if (e.getStateChange() == ItemEvent.SELECTED)
                    updateOkAction();
            }
        });
		// Text typed into the editable combo raises no item event until it is committed, so the OK
		// state follows the editor's keystrokes.
		serverNameField.getEditor().getEditorComponent().addKeyListener(new KeyListener() 
        {
			@Override
			public void keyTyped(KeyEvent e)
            {
                updateOkAction();
            }

            @Override
            public void keyPressed(KeyEvent e)
            {
                updateOkAction();
            }

            @Override
            public void keyReleased(KeyEvent e)
            {
                updateOkAction();
            }
        });
		
		JPanel panel = new JPanel(new MigLayout("", "[][]", ""));
		
		if (message != null) 
		{
			JLabel messageLabel = new JLabel(message);
			panel.add(messageLabel, "span, wrap");
		}

		panel.add(serverNameLabel, "");
		panel.add(serverNameField, "wrap");
		panel.add(serverPortLabel, "");
		panel.add(serverPortField, "wrap");
		
		// Setting values here fires the listeners above, which call updateOkAction and dereference
		// okAction, so createButtonPanel must already have run.
		initValues();
		return panel;
	}
	
	/**
	 * Save is enabled only for a non-blank server and a port that parses as an int from 1 to 65535. For
	 * example, "0", "-5", "70000", "abc" or " 80" disable it, while "8080" enables it.
	 */
	private void updateOkAction() 
	{
		boolean enableOk = false;
		// This reads the editor's current text rather than the selected item, so uncommitted
		// typing counts.
		String serverName = this.serverNameField.getEditor().getItem().toString().trim();
		
		if (!serverName.isEmpty() && !this.serverPortField.getText().isEmpty()) 
		{
			try 
			{
				int portNum = Integer.parseInt(this.serverPortField.getText());
				if (portNum > 0 && portNum <= 65535)
					enableOk = true;
			} 
			catch (NumberFormatException nfe) 
			{
				enableOk = false;
			}
		}
		
		okAction.setEnabled(enableOk);
	}
	
	private void initValues()
	{
		this.serverNameField.setEditable(true);
		this.serverNameField.setSelectedItem(this.origServerPort.getFirst());
		this.serverPortField.setText(String.valueOf(this.origServerPort.getSecond()));
		// Without serverParams the port can be edited; otherwise only when its source is FILE, else it is shown read-only.
		this.serverPortField.setEnabled(this.serverParams == null || this.serverParams.getPortSource() == ClientConfigurationSource.FILE);
	}
	

	@Override
	public ButtonPanel createButtonPanel()
	{
		ButtonPanel panel = new ButtonPanel();
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		
		Action cancelAction;
		
		okAction = new ActionBean().setName("Save").setActionListener(
                new ActionListener()
		        {
                    public void actionPerformed(ActionEvent event)
                    {
                        // Integer.parseInt cannot fail here because Save is enabled only after the
                        // same parse succeeds.
                        String server = serverNameField.getSelectedItem().toString().trim();
                        int port = Integer.parseInt(serverPortField.getText());
                        serverPort = ImmutablePair.makePair(server, port);
                        // The chosen server is recorded in serverParams, which also supplies the
                        // combo's list.
                        if (serverParams != null)
                            serverParams.addToIpAddressesSet(serverNameField.getSelectedItem().toString().trim());
                        ServerConfigDialog.this.setVisible(false);
                        // Hiding the modal dialog releases the blocked setVisible(true) call in
                        // showDialogInternal.
                        ServerConfigDialog.this.dispose();
                    }
                }
        );
		
		panel.add(new JButton(okAction), ButtonPanel.AFFIRMATIVE_BUTTON);
		
		cancelAction = new ActionBean().setName("Cancel").setActionListener(
                new ActionListener()
		        {
                    public void actionPerformed(ActionEvent e)
                    {
                        // serverPort stays null, which tells the caller the dialog was canceled.
                        ServerConfigDialog.this.setVisible(false);
                        ServerConfigDialog.this.dispose();
                    }
                }
        );
		
		panel.add(new JButton(cancelAction), ButtonPanel.CANCEL_BUTTON);
		
		// Save starts disabled until updateOkAction finds valid input.
		okAction.setEnabled(false);
		// Save is the default action and Cancel the default cancel action.
		setDefaultAction(okAction);
		setDefaultCancelAction(cancelAction);
		
		return panel;
	}
}
