/*
 * Lets the user build the list of port numbers for one ACL port filter. Ports can be typed by
 * number or name, or picked from a list of common TCP or UDP ports, and they collect in a list
 * model shown on the right. The filter type and whether the list is named set a maximum count,
 * which addPort and the remove handler use to enable or disable the add buttons. OK copies the
 * model into portList, while Cancel or closing the window rebuilds portList from the string the
 * dialog was opened with, so callers read the outcome through getPortList once the dialog is
 * hidden.
 */
package com.melritix.lanet.client.ui.acl;

import com.melritix.lanet.client.core.acl.model.AclPortFilter;
import com.melritix.lanet.client.core.acl.model.AclProtocolType;
import com.melritix.lanet.client.core.acl.util.AclUtility;
import com.melritix.lanet.commons.core.acl.AclValues;

import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingUtilities;

/**
 * The constructor's arguments fix the protocol, the filter kind and the starting ports for the
 * dialog's whole life; nothing resets them later.
 */
public class PortDialog extends javax.swing.JDialog {

	/**
	 * Scratch list that addFromListButtonActionPerformed fills with the ports of the selected
	 * common entries; it is cleared before each use.
	 */
	private List<String> pList = new ArrayList<String>();
	private AclProtocolType protocolType;
	private AclPortFilter filter;
	private boolean isNamed;
	/**
	 * Ports the dialog was opened with, held as one string and parsed by
	 * AclUtility.getPortsAsList; it must not be null, because initPorts and cancel call length()
	 * on it.
	 */
	private String currentList;
	/**
	 * Ports chosen so far, shown in protocolList; each add path first skips text that is already
	 * present in it.
	 */
	private DefaultListModel model = new DefaultListModel();
	/**
	 * Upper bound on model.size(), set by initPorts from the filter; it stays 0 when no filter
	 * case matches, and then addPort rejects every typed port with the maximum-reached message.
	 */
	private int maxPortCount = 0;
	private boolean isRange = false;
	/**
	 * Common TCP entries, each a name followed by its port number in parentheses; the constructor
	 * shows them in itemList when the protocol is TCP, and AclUtility.getPortFromList turns a
	 * selected entry into the port that gets added.
	 */
	public String[] tcpArray = { "bgp (179)", "chargen (19)", "cmd (514)",
			"connectedapps-plain (15001)", "connectedapps-tls (15002)",
			"daytime (13)", "discard (9)", "domain (53)", "echo (7)",
			"exec (512)", "finger (79)", "ftp (21)", "ftp-data (20)",
			"gopher (70)", "hostname (101)", "ident (113)", "irc (194)",
			"klogin (543)", "kshell (544)", "login (513)", "lpd (515)",
			"msrpc (135)", "nntp (119)", "pim-auto-rp (496)", "pop2 (109)",
			"pop3 (110)", "smtp (25)", "sunrpc (111)", "syslog (514)",
			"tacacs (49)", "talk (517)" };
	/**
	 * Common UDP entries in the same name-and-number form, shown in itemList when the protocol is
	 * UDP.
	 */
	public String[] udpArray = { "biff (512)", "bootpc (68)", "bootps (67)",
			"discard (9)", "dnsix (195)", "domain (53)", "echo (7)",
			"isakmp (500)", "mobile-ip (434)", "nameserver (42)",
			"netbios-dgm (138)", "netbios-ns (137)", "netbios-ss (139)",
			"non500-isakmp (4500)", "ntp (123)", "pim-auto-rp (496)",
			"rip (520)", "snmp (161)", "snmptrap (162)", "sunrpc (111)",
			"syslog (514)", "tacacs (49)", "talk (517)", "tftp (69)",
			"time (37)", "who (513)", "xdmcp (177)" };

	/**
	 * Result read by callers through getPortList: OK fills it from model, and Cancel or window
	 * closing fills it from currentList.
	 */
	private List<String> portList = new ArrayList<String>();

	/** Creates new form PortDialog */
	public PortDialog(JDialog dlg, AclProtocolType protocolType,
			AclPortFilter filter, boolean isNamed, String currentList) {
		// initComponents must run before anything below, since the input map, initPorts and the
		// itemList data all use components it creates.
		super(dlg);
		initComponents();
		// Binds Enter to the field's notify-field-accept action; firing that action reaches
		// addTextFieldActionPerformed and so addPort.
		addTextField.getInputMap().put(
				KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0),
				"notify-field-accept");
		this.protocolType = protocolType;
		this.filter = filter;
		this.isNamed = isNamed;
		this.currentList = currentList;

		// Ties the chosen-ports list to model, so each later add or remove shows up at once.
		protocolList.setModel(model);

		// Runs after the fields are set, because it reads currentList, filter and isNamed.
		initPorts();
		// Nothing is selected yet; protocolListValueChanged enables Remove on the first selection.
		removeButton.setEnabled(false);
		// Replaces the five items set in initComponents; for any protocol other than TCP or UDP,
		// those items remain in the list.
		if (AclProtocolType.TCP == protocolType) {
			itemList.setListData(tcpArray);
		} else if (AclProtocolType.UDP == protocolType) {
			itemList.setListData(udpArray);
		}

		// Closing from the title bar takes the same path as Cancel and restores portList from
		// currentList; DISPOSE_ON_CLOSE then disposes the dialog.
		addWindowListener(new WindowAdapter() {
			public void windowClosing(java.awt.event.WindowEvent evt) {
				cancel();
			}
		});
	}

	/**
	 * Each message appears as a modal error dialog owned by this one, so it blocks input until
	 * dismissed.
	 */
	private void showMessage(String title, String message) {
		JOptionPane.showMessageDialog(this, message, title,
				JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Loads the starting ports into model, then sets the title, hint text and maxPortCount from
	 * the filter. The EQUAL and NOT_EQUAL limits depend on isNamed: 10 ports for a named list, 1
	 * otherwise. RANGE needs 2, and GREATER_THAN and LESS_THAN need 1.
	 */
	private void initPorts() {
		int currentSize = currentList.length();
		// An empty currentList means there are no starting ports, so the parser is not called.
		if (currentSize > 0) {
			List<String> ports = AclUtility.getPortsAsList(currentList);
			for (String port : ports) {
				model.addElement(port);
			}
		}

		if (AclPortFilter.RANGE == filter) {
			titleLabel.setText("Range of Port Numbers");
			descriptionLabel.setText("** this option requires two port numbers.");
			maxPortCount = 2;
			isRange = true;
		} else if (AclPortFilter.GREATER_THAN == filter) {
			titleLabel.setText("Greater Than Port Number");
			descriptionLabel.setText("** this option requires one port number.");
			maxPortCount = 1;
		} else if (AclPortFilter.LESS_THAN == filter) {
			titleLabel.setText("Less Than Port Number");
			descriptionLabel.setText("** this option requires one port number.");
			maxPortCount = 1;
		} else if (AclPortFilter.EQUAL == filter && isNamed) {
			titleLabel.setText("Match on Port Number(s)");
			descriptionLabel.setText("** number of port numbers may not exceed 10.");
			maxPortCount = 10;
		} else if (AclPortFilter.NOT_EQUAL == filter && isNamed) {
			titleLabel.setText("Match on all Port Numbers except");
			descriptionLabel.setText("** number of port numbers may not exceed 10.");
			maxPortCount = 10;
		} else if (AclPortFilter.EQUAL == filter && !isNamed) {
			titleLabel.setText("Match on Port Number");
			descriptionLabel.setText("** one port number required.");
			maxPortCount = 1;
		} else if (AclPortFilter.NOT_EQUAL == filter && !isNamed) {
			titleLabel.setText("Match on all Port Numbers except");
			descriptionLabel.setText("** one port number required.");
			maxPortCount = 1;
		}
		// Disables Add when the starting ports already fill the limit; for example, RANGE opened
		// with two ports gives 2 == 2. The test is exact equality, so a larger starting list
		// leaves the button enabled and addPort refuses instead.
		if (model.size() == maxPortCount) {
			addButton.setEnabled(false);
		}
	}

	/**
	 * This method is called from within the constructor to initialize the form.
	 */
	private void initComponents() {

		// Builds the widgets, routes each listener to a handler method below and lays everything
		// out; the constructor fills the labels and lists afterwards.
		addLabel = new javax.swing.JLabel();
		jScrollPane1 = new javax.swing.JScrollPane();
		protocolList = new JList();
		addTextField = new JFormattedTextField();
		cancelButton = new javax.swing.JButton();
		okButton = new javax.swing.JButton();
		addButton = new javax.swing.JButton();
		removeButton = new javax.swing.JButton();
		titleLabel = new javax.swing.JLabel();
		descriptionLabel = new javax.swing.JLabel();
		jLabel2 = new javax.swing.JLabel();
		descriptionLabel1 = new javax.swing.JLabel();
		jScrollPane2 = new javax.swing.JScrollPane();
		itemList = new JList();
		addFromListButton = new javax.swing.JButton();

		// Closing the window disposes it; the constructor's window listener runs cancel first.
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setTitle("Port Management");
		setResizable(false);

		addLabel.setText("Add Port by Number or Name");

		// Selection changes only ever enable Remove here; removeButtonActionPerformed disables it
		// again.
		protocolList
				.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
					public void valueChanged(
							javax.swing.event.ListSelectionEvent evt) {
						protocolListValueChanged(evt);
					}
				});
		jScrollPane1.setViewportView(protocolList);

		// Fires on Enter through the key binding set in the constructor.
		addTextField
				.addActionListener(new java.awt.event.ActionListener() {
					@Override
					public void actionPerformed(
							java.awt.event.ActionEvent evt) {
						addTextFieldActionPerformed(evt);
					}
				});

		cancelButton.setText("Cancel");
		cancelButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				cancelButtonActionPerformed(evt);
			}
		});

		okButton.setText("OK");
		okButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				okButtonActionPerformed(evt);
			}
		});

		addButton.setText("Add");
		addButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				addButtonActionPerformed(evt);
			}
		});

		removeButton.setText("Remove");
		removeButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				removeButtonActionPerformed(evt);
			}
		});

		// Font style 1 is Font.BOLD; initPorts replaces the text.
		titleLabel.setFont(new java.awt.Font("Tahoma", 1, 12));
		titleLabel.setText("Title");

		descriptionLabel.setText("description");

		jLabel2.setText("e.g., 80 or www");

		descriptionLabel1.setText("Select from a list of commonly used ports");

		itemList.setModel(new javax.swing.AbstractListModel() {
			String[] strings = { "Item 1", "Item 2", "Item 3", "Item 4",
					"Item 5" };

			public int getSize() {
				return strings.length;
			}

			public Object getElementAt(int i) {
				return strings[i];
			}
		});
		jScrollPane2.setViewportView(itemList);

		addFromListButton.setText("Add");
		addFromListButton
				.addActionListener(new java.awt.event.ActionListener() {
					public void actionPerformed(java.awt.event.ActionEvent evt) {
						addFromListButtonActionPerformed(evt);
					}
				});

		// The left column stacks the title, the text field with its Add button, the common-port
		// list with its own Add button, and the hint labels. The right column holds the
		// chosen-ports list above Remove, OK and Cancel. Values such as 248 and 195 are preferred
		// widths in pixels.
		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		layout.setHorizontalGroup(layout
				.createParallelGroup(Alignment.LEADING)
				.addGroup(
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(
												Alignment.LEADING)
												.addComponent(titleLabel)
												.addGroup(
														layout.createSequentialGroup()
																.addGroup(
																		layout.createParallelGroup(
																				Alignment.LEADING)
																				.addComponent(
																						addLabel)
																				.addComponent(
																						addTextField,
																						javax.swing.GroupLayout.DEFAULT_SIZE,
																						248,
																						Short.MAX_VALUE))
																.addPreferredGap(
																		ComponentPlacement.RELATED)
																.addComponent(
																		addButton))
												.addGroup(
														javax.swing.GroupLayout.Alignment.TRAILING,
														layout.createSequentialGroup()
																.addComponent(
																		jScrollPane2,
																		javax.swing.GroupLayout.DEFAULT_SIZE,
																		248,
																		Short.MAX_VALUE)
																.addPreferredGap(
																		javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(
																		addFromListButton))
												.addComponent(
														descriptionLabel1,
														GroupLayout.DEFAULT_SIZE,
														305, Short.MAX_VALUE)
												.addComponent(jLabel2)
												.addComponent(descriptionLabel))
								.addPreferredGap(ComponentPlacement.RELATED)
								.addGroup(
										layout.createParallelGroup(
												Alignment.TRAILING)
												.addComponent(jScrollPane1,
														GroupLayout.PREFERRED_SIZE,
														195,
														GroupLayout.PREFERRED_SIZE)
												.addGroup(
														layout.createSequentialGroup()
																.addComponent(
																		removeButton)
																.addPreferredGap(
																		ComponentPlacement.RELATED)
																.addComponent(
																		okButton)
																.addPreferredGap(
																		ComponentPlacement.RELATED)
																.addComponent(
																		cancelButton)))
								.addContainerGap()));
		// Vertically, the chosen-ports list runs alongside the left column, and Remove, OK and
		// Cancel share a baseline row below it, next to descriptionLabel.
		layout.setVerticalGroup(layout
				.createParallelGroup(Alignment.LEADING)
				.addGroup(
						javax.swing.GroupLayout.Alignment.TRAILING,
						layout.createSequentialGroup()
								.addContainerGap()
								.addGroup(
										layout.createParallelGroup(
												Alignment.LEADING)
												.addGroup(
														layout.createSequentialGroup()
																.addComponent(
																		titleLabel)
																.addPreferredGap(
																		LayoutStyle.ComponentPlacement.RELATED,
																		18,
																		Short.MAX_VALUE)
																.addComponent(
																		addLabel)
																.addPreferredGap(
																		ComponentPlacement.RELATED)
																.addGroup(
																		layout.createParallelGroup(
																				Alignment.BASELINE)
																				.addComponent(
																						addTextField,
																						GroupLayout.PREFERRED_SIZE,
																						GroupLayout.DEFAULT_SIZE,
																						GroupLayout.PREFERRED_SIZE)
																				.addComponent(
																						addButton))
																.addGap(5, 5, 5)
																.addComponent(
																		jLabel2)
																.addGap(18, 18,
																		18)
																.addComponent(
																		descriptionLabel1)
																.addGroup(
																		layout.createParallelGroup(
																				Alignment.LEADING,
																				false)
																				.addGroup(
																						layout.createSequentialGroup()
																								.addPreferredGap(
																										javax.swing.LayoutStyle.ComponentPlacement.RELATED)
																								.addComponent(
																										jScrollPane2,
																										javax.swing.GroupLayout.PREFERRED_SIZE,
																										171,
																										javax.swing.GroupLayout.PREFERRED_SIZE))
																				.addGroup(
																						javax.swing.GroupLayout.Alignment.TRAILING,
																						layout.createSequentialGroup()
																								.addPreferredGap(
																										javax.swing.LayoutStyle.ComponentPlacement.RELATED,
																										javax.swing.GroupLayout.DEFAULT_SIZE,
																										Short.MAX_VALUE)
																								.addComponent(
																										addFromListButton)
																								.addGap(74,
																										74,
																										74))))
												.addComponent(
														jScrollPane1,
														javax.swing.GroupLayout.Alignment.TRAILING,
														GroupLayout.PREFERRED_SIZE,
														251,
														GroupLayout.PREFERRED_SIZE))
								.addGroup(
										layout.createParallelGroup(
												Alignment.LEADING)
												.addGroup(
														layout.createSequentialGroup()
																.addGap(6, 6, 6)
																.addComponent(
																		descriptionLabel))
												.addGroup(
														layout.createSequentialGroup()
																.addGap(18, 18,
																		18)
																.addGroup(
																		layout.createParallelGroup(
																				Alignment.BASELINE)
																				.addComponent(
																						removeButton)
																				.addComponent(
																						okButton)
																				.addComponent(
																						cancelButton))))
								.addContainerGap()));

	}

	/**
	 * Discards model's contents as a result: portList is rebuilt from currentList, so the caller
	 * gets back the starting ports.
	 */
	private void cancel() {
		getPortList().clear();
		if (currentList.length() > 0) {
			List<String> ports = AclUtility.getPortsAsList(currentList);
			for (String port : ports) {
				getPortList().add(port);
			}
		}
	}

	private void cancelButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// Runs cancel before hiding, so portList already holds the starting ports once the dialog
		// is hidden.
		cancel();
		SwingUtilities.getRoot(this).setVisible(false);
	}

	private void removeButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// Removes every selected value, not only the lead selection; removeElement drops the first
		// equal entry.
		for (Object o : protocolList.getSelectedValuesList()) {
			model.removeElement(o);
		}

		// Freeing room under the limit re-enables both add buttons, undoing addPort's disabling.
		if (model.size() < maxPortCount) {
			addButton.setEnabled(true);
			addFromListButton.setEnabled(true);
		}

		// Clearing the selection fires protocolListValueChanged, which does nothing when no index
		// is selected, so Remove is disabled explicitly afterwards.
		protocolList.clearSelection();
		removeButton.setEnabled(false);

	}

	private void addTextFieldActionPerformed(java.awt.event.ActionEvent evt) {
		addPort();
	}

	private void okButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// Rebuilds portList from model in display order, replacing whatever cancel put there.
		getPortList().clear();
		boolean isReady = true;
		for (int i = 0; i < model.size(); i++) {
			String port = (String) model.get(i);
			getPortList().add(port);
		}

		// Only RANGE is checked for an exact count; other filters accept any count up to the
		// limit, including none. For example, RANGE with one port shows the message and keeps the
		// dialog open.
		if (filter == AclPortFilter.RANGE) {
			if (getPortList().size() != 2) {
				showMessage("Missing values",
						"This option requires 2 parameters.");
				isReady = false;
			}
		}

		if (isReady) {
			SwingUtilities.getRoot(this).setVisible(false);
		}
	}

	private void protocolListValueChanged(
			javax.swing.event.ListSelectionEvent evt) {
		// getSelectedIndex is -1 when nothing is selected; the isEnabled test skips a redundant
		// call.
		if (protocolList.getSelectedIndex() != -1
				&& !removeButton.isEnabled()) {
			removeButton.setEnabled(true);
		}
	}

	private void addButtonActionPerformed(java.awt.event.ActionEvent evt) {
		addPort();
	}

	private void addFromListButtonActionPerformed(java.awt.event.ActionEvent evt) {
		// Several entries may be selected at once; each one is converted by
		// AclUtility.getPortFromList before being added.
		List<Object> selected = itemList.getSelectedValuesList();
		if (selected.isEmpty()) {
			showMessage("Protocol Required",
					"Please select a protocol to add.");
		} else {
			pList.clear();
			for (Object o : selected) {
				pList.add(AclUtility.getPortFromList((String) o));
			}
			// The list overload of addPort applies the limit and the duplicate check to each
			// entry.
			addPort(pList);
		}
	}

	/**
	 * Adds the trimmed text as one port. The text is first looked up in the TCP or UDP map from
	 * AclValues: a map value is taken as is, and a map key is replaced by its value, and either
	 * match marks the text as defined. Numbers from 0 to 65535 are then added, a defined
	 * non-numeric value is added unchanged, and anything else gets an error. For example, "80"
	 * adds "80"; "70000" and "-5" parse but fall outside the range; "99999999999" overflows
	 * parseInt, so isNumeric routes it to the range message.
	 */
	public void addPort() {
		String protocolNumber = addTextField.getText().trim();
		boolean isDefined = false;
		int currentCount = model.getSize();
		if (protocolNumber.length() > 0) {
			// The limit is checked before parsing, so a full list rejects even invalid text with
			// the maximum message.
			if (currentCount >= maxPortCount) {
				showMessage("Maximum Ports Reached",
						"Max Port Numbers reached for this option.");
			} else {
				if (AclProtocolType.TCP == protocolType) {
					Map<String, String> tcpMap = AclValues.getTcpPorts();
					// Values are checked before keys, so text that is already a map value is never
					// replaced.
					if (tcpMap.containsValue(protocolNumber)) {
						isDefined = true;
					} else if (tcpMap.get(protocolNumber) != null) {
						protocolNumber = tcpMap.get(protocolNumber);
						isDefined = true;
					}
				} else if (AclProtocolType.UDP == protocolType) {
					Map<String, String> udpMap = AclValues.getUdpPorts();
					if (udpMap.containsValue(protocolNumber)) {
						isDefined = true;
					} else if (udpMap.get(protocolNumber) != null) {
						protocolNumber = udpMap.get(protocolNumber);
						isDefined = true;
					}
				}
				try {
					// Runs for every protocol; a name that the map turned into digits parses here
					// just like typed digits.
					int port = Integer.parseInt(protocolNumber);
					if (port >= 0 && port <= 65535) {
						if (!model.contains(protocolNumber)) {
							// Re-forms the number from the parsed int, so "0080" is stored as
							// "80".
							protocolNumber = "" + port;
							model.addElement(protocolNumber);
						}
					} else {
						showMessage("Invalid Port Number",
								"Port Numbers must be of range 0 - 65535.");
					}
					// The field is cleared after both valid and out-of-range numbers.
					addTextField.setText("");

				} catch (NumberFormatException nfe) {
					// Reached for non-numeric text or for numbers too large for int; a defined
					// entry whose value is not digits is added as text.
					if (isDefined) {
						if (!model.contains(protocolNumber)) {
							model.addElement(protocolNumber);
						}
					} else {
						Scanner sc = new Scanner(protocolNumber);
						// isNumeric separates an all-digit string that is too large for int,
						// reported as a range error, from an unknown name.
						if (isNumeric(protocolNumber)) {
							showMessage("Invalid Port Number",
									"Port Numbers must be of range 0 - 65535.");
						} else {
							showMessage("Unknown Protocol",
									"Unknown Protocol.");
						}
					}
					// Cleared on the failure paths too, so the user retypes from an empty field.
					addTextField.setText("");
				}
			}
		} else {
			showMessage("Port Number Required",
					"Please Enter a Port Number.");
		}
		// Recounted after the attempt; Add is only disabled here, and removeButtonActionPerformed
		// enables it again.
		currentCount = model.getSize();
		if (currentCount >= maxPortCount) {
			addButton.setEnabled(false);
		}
	}

	/**
	 * True when each character is a digit, with one leading minus sign allowed; for example, "123"
	 * and "-4" pass and "12a" fails. An empty string also passes, but addPort only calls it with
	 * non-empty text.
	 */
	private static final boolean isNumeric(String s) {
		for (int x = 0; x < s.length(); x++) {
			char c = s.charAt(x);
			if ((x == 0) && (c == '-'))
				continue; // negative
			if ((c < '0') || (c > '9'))
				return false;
		}
		return true;

	}

	/**
	 * Adds each port not already in model. The limit is tested before each entry, so the add
	 * buttons are disabled only when a further entry finds the list full. Example: with limit 1,
	 * an empty list and two entries selected, the first is added, and the second sees 1 >= 1,
	 * disables both buttons and stops.
	 */
	public void addPort(List<String> portList) {
		for (String port : portList) {
			int currentCount = model.getSize();
			if (currentCount >= maxPortCount) {
				addButton.setEnabled(false);
				addFromListButton.setEnabled(false);
				break;
			} else {
				// Duplicates are skipped without counting against the limit.
				if (!model.contains(port)) {
					model.addElement(port);
				}
			}
		}
	}

	/**
	 * Returns the live list rather than a copy; only OK, Cancel or window closing fill it.
	 */
	public List<String> getPortList() {
		return portList;
	}

	private javax.swing.JButton addButton;
	private javax.swing.JButton addFromListButton;
	private javax.swing.JLabel addLabel;
	private JFormattedTextField addTextField;
	private javax.swing.JButton cancelButton;
	private javax.swing.JLabel descriptionLabel;
	private javax.swing.JLabel descriptionLabel1;
	private JList itemList;
	private javax.swing.JLabel jLabel2;
	private javax.swing.JScrollPane jScrollPane1;
	private javax.swing.JScrollPane jScrollPane2;
	private javax.swing.JButton okButton;
	private JList protocolList;
	private javax.swing.JButton removeButton;
	private javax.swing.JLabel titleLabel;

}
