/*
 * Shows a dialog for entering or editing one custom SNMP polling entry for a single device serial:
 * an OID, a display name and a units label. Every edit to a text field reruns validateDialog,
 * which parses the OID into the shared oid field and enables the test button when it parses. It
 * enables OK only when that OID is a key of testedOidMap and both name and units are nonblank. The
 * test button fetches the OID from the device behind a progress window and, on success, records
 * its type name in testedOidMap; an existing item's OID is seeded there when the panel is built.
 * OK combines the tested OID, its type and the text fields into a MiscMibPollingItem, which the
 * caller reads back through getDialogResults.
 */
package com.melritix.lanet.client.ui.monitor.misc;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.concurrent.ThreadUtils;
import com.melritix.commons.ex.ParseException;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.validator.RegexValidator;
import com.melritix.commons.validator.Validator;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MiscMibPollingItem;
import com.melritix.lanet.commons.core.snmp.Oid;
import com.melritix.lanet.commons.core.snmp.SnmpObject;
import com.melritix.lanet.commons.core.snmp.SnmpType;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.LayoutStyle;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EditMiscPollingItemDialog extends StandardDialog {
	private static final Logger LOGGER = LogManager.getLogger();
	private JFormattedTextField nameTextField;
    private JFormattedTextField oidTextField;
    private JFormattedTextField unitsTextField;
    private JButton okButton;
	private JButton cancelButton;
    private JButton testButton;
    private DeviceSerial serial;
    /**
     * Maps each OID that passed a test, or came from the item being edited, to its type name; OK
     * is enabled only for keys of this map, and the OK action feeds the value to SnmpType.valueOf,
     * so it must match a constant name once uppercased.
     */
    private Map<Oid, String> testedOidMap;
    private MiscMibPollingItem originalItem;
    private MiscMibPollingItem newItem;
    private RegexValidator nameValidator = new RegexValidator("[\\x20-\\x7e]+");
    
    final Validator<String> itemNameValidator = (Validator) new RegexValidator("[a-zA-Z0-9\\-\\_]{1,63}");
    
    private Action doneAction;
    private Action cancelAction;
	private final ClientServices services;
	private Map<SnmpType, SnmpType> supportedSnmpTypes;
	/**
	 * Last OID parsed by validateDialog, or null when the text failed to parse; the test callable,
	 * the test action and the OK action all read this field rather than re-parsing the text.
	 */
	private Oid oid;
    
	/**
	 * Passing a null item opens an empty form for a new entry; a non-null item pre-fills the
	 * fields and counts its OID as already tested.
	 */
	public EditMiscPollingItemDialog(EditMiscPollingDialog parent, ClientServices services, boolean modal, DeviceSerial serial, MiscMibPollingItem item) {
        super(parent, "Edit Custom OID", modal);
        this.services = services;
        this.serial = serial;
        originalItem = item;
        init();
        // Relies on init() having built the button panel, since okButton and cancelAction are only
        // assigned in createButtonPanel.
        getRootPane().setDefaultButton(okButton);
        setDefaultCancelAction(cancelAction);
    }

    private void init()  {
    	buildSuppportedSnmpTypes();
    	// The panel-building code reads and writes testedOidMap, so it is created before pack()
    	// lays the dialog out.
    	testedOidMap = new HashMap<Oid, String>();
        pack();
        setVisible(false);
    }

    @Override
    public JComponent createBannerPanel() {
        // Returning null leaves the dialog without a banner area.
        return null;
    }

    @Override
    public JComponent createContentPanel() {
        JPanel panel = new JPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        GroupLayout layout = new GroupLayout(panel);
        panel.setLayout(layout);

        // OID Group
        JLabel oidLabel = new JLabel("OID");
        JLabel nameLabel = new JLabel("Name");
        JLabel unitsLabel = new JLabel("Units");
        
        nameTextField = new JFormattedTextField();
        nameTextField.setColumns(25);
        
        // Reads the oid field when it runs, so it probes whatever validateDialog last parsed. Any
        // retrieval failure reaches the test action, which reports it as an error.
        Callable<SnmpObject> oidCallable = new Callable<SnmpObject>() {
            @Override
            public SnmpObject call() throws Exception {
                    SnmpObject sobj = services.getSnmpDataRetriever().getSnmpObject(serial, oid);
                    return sobj;
            }
        };
        
        /*
         * Test Button for OID 
         */
        final Action testAction = new ActionBean().setName("Test OID")
        		.setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	try {
            		// A null result means the device returned no object for that OID, which is
            		// reported below as an invalid OID rather than an error.
            		SnmpObject snmpObject = UiUtils.runWithProgressWindow(oidCallable, EditMiscPollingItemDialog.this, "Testing OID...");
            	    if(snmpObject != null) {
            	    	final String value = snmpObject.getValue().toString();
            	    	// The type name is stored uppercase because the OK action converts it with
            	    	// SnmpType.valueOf; keying by oid ties the result to the exact OID that
            	    	// was probed.
            	    	testedOidMap.put(oid, snmpObject.getType().getDisplayName().toUpperCase());
            			// Value is a good oid
            	    	ThreadUtils.invokeOnEdtUninterruptibly(new Runnable() {
            	    		@Override
            	    		public void run() {
                            JOptionPane.showMessageDialog(EditMiscPollingItemDialog.this,
                                "OID: " + oid.format() + "\nType: "
                                        + snmpObject.getType().getDisplayName() + "\nValue: " + value,
                                        "OID Test Successful", JOptionPane.INFORMATION_MESSAGE);
            	    		}
            			});
            	    } else {
            	    	ThreadUtils.invokeOnEdtUninterruptibly(new Runnable() {
            	    		@Override
            	    		public void run() {
                            JOptionPane.showMessageDialog(EditMiscPollingItemDialog.this,
                                "OID does not exist: " + oid.format(),
                                    "Invalid OID", JOptionPane.WARNING_MESSAGE);
            	    		}
            			});
            	    }
            	} catch (Exception e1) {
            		// The full exception goes to the log while the user only sees a generic
            		// failure message.
            		LOGGER.error("", e1);   		
            		JOptionPane.showMessageDialog(EditMiscPollingItemDialog.this,
            				"Unable to test oid.", "OID Test Failed", JOptionPane.WARNING_MESSAGE);
            	}
            	// Revalidating after a successful test turns the OID border green and can enable
            	// OK, because the OID is now a key of testedOidMap.
            	validateDialog();
            }
        });
        testButton = new JButton(testAction);
        
        nameTextField.getDocument().addDocumentListener(new DocumentListener() {
        	@Override
        	public void changedUpdate(DocumentEvent e) {
        		validateDialog();
        	}
        	@Override
        	public void insertUpdate(DocumentEvent e) {
        		validateDialog();
        	}
        	@Override
        	public void removeUpdate(DocumentEvent e) {
        		validateDialog();
        	}
        });

        oidTextField = new JFormattedTextField();
        // Disabling the focus traversal keys lets Tab and Shift-Tab reach the key listener instead
        // of being consumed by Swing's own focus movement.
        oidTextField.setFocusTraversalKeysEnabled(false);
        oidTextField.addKeyListener(new TraversableKeyListener());
        
        unitsTextField = new JFormattedTextField();
        unitsTextField.setFocusTraversalKeysEnabled(false);
        unitsTextField.addKeyListener(new TraversableKeyListener());
        
        // if original item != null, then fill in values and enable test button
        if(originalItem != null) {
        	// Set fields with original values
            Oid oid = originalItem.getOid();
            oidTextField.setText(oid.format());  
            nameTextField.setText(originalItem.getName());
            unitsTextField.setText(originalItem.getUnit());
            // Seeding the stored type lets an existing entry be saved again without retesting its
            // OID, as long as the OID text is left unchanged.
            testedOidMap.put(oid, originalItem.getType());
        	// Runs once so the border and button states reflect the loaded values before the user
        	// types anything.
        	validateDialog();
        }

        oidTextField.getDocument().addDocumentListener(new DocumentListener() {
        	@Override
        	public void changedUpdate(DocumentEvent e) {
        		validateDialog();
        	}
        	@Override
        	public void insertUpdate(DocumentEvent e) {
        		validateDialog();
        	}
        	@Override
        	public void removeUpdate(DocumentEvent e) {
        		validateDialog();
        	}
        });
        
        unitsTextField.getDocument().addDocumentListener(new DocumentListener() {
        	@Override
        	public void changedUpdate(DocumentEvent e) {
        		validateDialog();
        	}
        	@Override
        	public void insertUpdate(DocumentEvent e) {
        		validateDialog();
        	}
        	@Override
        	public void removeUpdate(DocumentEvent e) {
        		validateDialog();
        	}
        });

        // Three columns: labels, text fields, and the test button, which shares the OID row in the
        // vertical group below.
        layout.setHorizontalGroup(
        		layout.createSequentialGroup()
        		.addGroup(layout.createParallelGroup()
        				.addComponent(oidLabel)
        				.addComponent(nameLabel)
        				.addComponent(unitsLabel))
        		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        		.addGroup(layout.createParallelGroup()
        				.addComponent(oidTextField)
        				.addComponent(nameTextField)
        				.addComponent(unitsTextField))
        		.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
        		.addGroup(layout.createParallelGroup()
        				.addComponent(testButton))
        );
        
        layout.setVerticalGroup(layout.createSequentialGroup()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(oidLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(oidTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(testButton, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(nameLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(nameTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(unitsLabel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addComponent(unitsTextField, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                );
        return panel;
    }
    
    /**
     * Recomputes button states from the current text; called on every document change, after a
     * test, and before OK builds its item.
     */
    private void validateDialog() {
    	boolean enable = true;
    	// OID format is valid (using Oid class)
    	String oidString = oidTextField.getText();

    	try{
    		// For example, text that Oid.parse rejects throws ParseException, so oid becomes null,
    		// the test button is disabled, and containsKey(null) is false, leaving the border red
    		// and OK disabled.
    		oid = Oid.parse(oidString);	
    	} catch (ParseException pe){
        	oid = null;
    		enable = false;
    	}

    	testButton.setEnabled(enable);
    	// The OK state is restarted here from the tested-OID check alone; the parse result has
    	// already been applied to the test button.
    	enable = testedOidMap.containsKey(oid);
    	
    	if(testedOidMap.containsKey(oid)) {
    		oidTextField.setBorder(BorderFactory.createLineBorder(Color.green));
    	} else {
    		oidTextField.setBorder(BorderFactory.createLineBorder(Color.red));
    	}
        
        String name = nameTextField.getText();
        String usableName = name.trim();
        // Whitespace-only text counts as blank, so a name of "   " keeps OK disabled.
        if(name == null || usableName.equals("")) {
        	enable = false;
        }
   
        String units = unitsTextField.getText();
        String usableUnits = units.trim();
        if(units == null || usableUnits.equals("")) {
        	enable = false;
        }
        
        /**
         * Edge case: if Name and OID are both blank, we enable the ok button
         */
        if(usableName.equals("") && oidString.trim().equals("")) {
        	// This override runs last, so it wins over the tested-OID, name and units checks
        	// above.
        	enable = true;
        }
        
        okButton.setEnabled(enable);
    }

    @Override
    public ButtonPanel createButtonPanel() {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        okButton = new JButton();
        doneAction = new ActionBean().setName("OK").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	validateDialog();
            	// Revalidating first refreshes oid from the current text; the lookup is null when
            	// the OID is untested or unparsable, as with the blank form allowed by the edge
            	// case.
            	String item = testedOidMap.get(oid);
            	// With no tested type the dialog just closes, newItem keeps its previous value and
            	// no affirmed result is set.
            	if (item != null) {
            	// The type string is passed both as stored and as the SnmpType constant; the
            	// category is always MISCELLANEOUS.
            	newItem = new MiscMibPollingItem(oid, nameTextField.getText(), 
            			unitsTextField.getText(), testedOidMap.get(oid), SnmpType.valueOf(testedOidMap.get(oid).toUpperCase()), 
            			MiscMibPollingItem.GenericPollingCategory.MISCELLANEOUS);
                setDialogResult(StandardDialog.RESULT_AFFIRMED);
            	}
                setVisible(false);
                dispose();
            }

        });
        // Starts enabled; validateDialog sets the real state once fields are filled or edited.
        okButton.setEnabled(true);
        okButton.setAction(doneAction);
        panel.add(okButton);
        // cancelAction is assigned inline so the constructor can register it as the dialog's
        // default cancel action.
        cancelButton = new JButton(cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
            	setVisible(false);
                setDialogResult(StandardDialog.RESULT_CANCELLED);
                dispose();
            }}));

        panel.add(cancelButton, ButtonPanel.CANCEL_BUTTON);
        return panel;
    }

    /**
     * Returns the item built by OK, or null when OK never built one.
     */
    public MiscMibPollingItem getDialogResults() {
        return this.newItem;
        
    }
    
    /**
     * Only name and OID are trimmed; each setText fires the document listeners, so validation
     * reruns with the trimmed text.
     */
    private void cleanupTextFields() {
    	nameTextField.setText(nameTextField.getText().trim());
    	oidTextField.setText(oidTextField.getText().trim());
    }
    
    /**
     * Enter clicks whichever button has focus, and OK only while it is enabled, so a key press
     * cannot bypass the validation state.
     */
    private void handleEnterListener() {
    	cleanupTextFields();
    	if(testButton.hasFocus()) {
    		testButton.doClick();
    	} else if(okButton.hasFocus() && okButton.isEnabled()) {
    		okButton.doClick();
    	}
    }
    
    /**
     * Tab moves focus from OID to the test button, from name to units, and from units back to OID;
     * the first matching field returns so only one move happens per key.
     */
    private void handleTabListener() {
    	if(oidTextField.hasFocus()) {
    		testButton.requestFocus();
    		return;
    	}
    	
		if(testButton.hasFocus()) {
			nameTextField.hasFocus();
			return;
		}
			
    	if(nameTextField.hasFocus()) {
    		unitsTextField.requestFocus();
    		return;
    	}
    	
    	if(unitsTextField.hasFocus()) {
    		oidTextField.requestFocus();
    		return;
    	}
    }
    
    /**
     * Shift-Tab moves from name to the cancel button and from OID to name; focus on any other
     * component stays put.
     */
    private void handleShiftTabListener() {
    	if(nameTextField.hasFocus()) {
    		cancelButton.requestFocus();
    		return;
    	} 
    	if(oidTextField.hasFocus()) {
    		nameTextField.requestFocus();
    		return;
    	} 
    }
    
    /**
     * Attached to the OID and units fields, and acts on key presses only.
     */
    private class TraversableKeyListener implements KeyListener {
		@Override
		public void keyTyped(KeyEvent e) {}

		@Override
		public void keyPressed(KeyEvent e) {
			// Keys other than Tab and Enter are ignored here, so ordinary typing still reaches the
			// field unchanged.
			switch(e.getKeyCode()) {
				case KeyEvent.VK_TAB : {
					if(e.isShiftDown()) {
						handleShiftTabListener();
					} else {
						handleTabListener();
					}
					break;
				}
				case KeyEvent.VK_ENTER : {
					handleEnterListener();
					break;
				}
			}
		}

		@Override
		public void keyReleased(KeyEvent e) {}
    }
    
    private void buildSuppportedSnmpTypes() {
    	supportedSnmpTypes = new HashMap<SnmpType, SnmpType>();
    	supportedSnmpTypes.put(SnmpType.COUNTER, SnmpType.COUNTER);
    	supportedSnmpTypes.put(SnmpType.COUNTER64, SnmpType.COUNTER64);
    	supportedSnmpTypes.put(SnmpType.GAUGE, SnmpType.GAUGE);
    	supportedSnmpTypes.put(SnmpType.INTEGER, SnmpType.INTEGER);
    	supportedSnmpTypes.put(SnmpType.TIMETICKS, SnmpType.TIMETICKS);
    }
}
