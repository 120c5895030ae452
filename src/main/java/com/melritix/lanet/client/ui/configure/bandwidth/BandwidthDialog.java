/*
 * Shows a modal JIDE dialog for editing one QoS policy of a device configuration and pushing the
 * edits to the device. The static show methods check their arguments, wrap a ConfigModel in a
 * ConfigEditor built from one shared change kit, construct the dialog and hand it to showDialog,
 * which blocks until the dialog is hidden. The editor is the shared state: the content panel edits
 * it, while listeners on it keep the undo/redo actions, the save and preview buttons, the error
 * and warning buttons and the tracked policy name current. saveToRouter sends the difference
 * between the editor's clean and current models to the device and, on failure, resets the editor
 * to a freshly loaded device model.
 */
package com.melritix.lanet.client.ui.configure.bandwidth;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.AbandoningCancellable;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.ui.swing.EnhancedUndoManager;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.util.SdfHelpUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.comm.ConnectionUnavailableException;
import com.melritix.lanet.commons.core.comm.ConnectionUnconfiguredException;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.IncompatibleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.ex.StaleConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModelUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.CascadingTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.RuleBasedTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenamePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ChangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ConfigValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.EntityValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.RuleBasedValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ValidationChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateFactory;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateGenerator;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateGenerator;
import com.melritix.lanet.commons.core.license.LicenseFeatures;
import com.melritix.lanet.commons.core.service.ClientPreferences;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheUtils;
import com.melritix.lanet.commons.ui.SdfUiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EnumSet;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JToolBar;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Dialog for viewing, editing, and saving changes to the bandwidth policy
 */
public class BandwidthDialog extends StandardDialog {

	private static final Logger LOGGER = LogManager.getLogger();
	
	/**
	 * Validator built with an empty rule set; it is the whole-config validator in the change kit
	 * and the one the update generator is given.
	 */
	private static final ConfigValidator CONFIG_VALIDATOR = new RuleBasedValidator(EnumSet.noneOf(RuleBasedValidator.Rule.class));
	
	/**
	 * Validator with every rule enabled, passed to the change kit in the slot after the plain
	 * config validator; warnings shown in the dialog come from the editor's getValidationWarnings.
	 */
	private static final ConfigValidator WARNING_CONFIG_VALIDATOR = new RuleBasedValidator(EnumSet.allOf(RuleBasedValidator.Rule.class));

	/**
	 * Per-entity validator with every rule enabled.
	 */
	private static final EntityValidator ENTITY_VALIDATOR = new RuleBasedValidator(EnumSet.allOf(RuleBasedValidator.Rule.class));
	
	/**
	 * Validator for individual changes: complementOf enables every Rule except the listed ones, so
	 * those bandwidth, shaping, queueing, policing and drop rules are not applied at this stage.
	 */
	private static final ChangeValidator CHANGE_VALIDATOR = new RuleBasedValidator(EnumSet.complementOf(EnumSet.of(
			
			RuleBasedValidator.Rule.ENFORCE_MAX_PERCENT_BANDWIDTH, 
			RuleBasedValidator.Rule.ENFORCE_MAX_SHAPED_BANDWIDTH,
			RuleBasedValidator.Rule.PROHIBIT_DROP_AND_FEATURE_ACTIONS_TOGETHER,
			RuleBasedValidator.Rule.PROHIBIT_DROP_ON_DEFAULT_CLASS,
			RuleBasedValidator.Rule.REQUIRE_SHAPING_IN_ANCESTOR_OF_NESTED_POLICY_WITH_QUEUEING,
			RuleBasedValidator.Rule.PROHIBIT_SHAPING_ON_POLICIES_BELOW_SERVICE_POLICY,
			RuleBasedValidator.Rule.PROHIBIT_QUEUEING_ON_SUBINTERFACE_SERVICE_POLICY,
			RuleBasedValidator.Rule.PROHIBIT_QUEUEING_ON_TUNNEL_SERVICE_POLICY,
			RuleBasedValidator.Rule.PROHIBIT_SHAPING_AND_PRIORITY_QUEUEING_TOGETHER,
			RuleBasedValidator.Rule.REQUIRE_SAME_CLASS_BASED_QUEUEING_RATE_UNIT,
			RuleBasedValidator.Rule.REQUIRE_VALID_SHAPING,
			RuleBasedValidator.Rule.REQUIRE_VALID_QUEUEING,
			RuleBasedValidator.Rule.REQUIRE_VALID_POLICING,
			RuleBasedValidator.Rule.RESTRICT_FAIR_QUEUEING_TO_DEFAULT_CLASS,
			RuleBasedValidator.Rule.ENFORCE_MAX_NON_DEFAULT_CLASS_99PCT_BANDWIDTH,
			RuleBasedValidator.Rule.REQUIRE_SUFFICENT_BW_FOR_NESTED_QUEUEINGS_FOR_HQF,
			RuleBasedValidator.Rule.REQUIRE_VALID_KBPS_RATE_FOR_PERCENT_QUEUING_FOR_HQF
	
	)));
	
	/**
	 * Rule-based transformer that delegates to a cascading transformer when it rewrites a change.
	 */
	private static final ChangeTransformer CHANGE_TRANSFORMER = new RuleBasedTransformer(new CascadingTransformer());
	
	/**
	 * Turns the difference between two config models into update commands, using the empty-rule
	 * config validator and a generic command factory.
	 */
	private static final UpdateGenerator UPDATE_GENERATOR = new GenericUpdateGenerator(
			CONFIG_VALIDATOR, new GenericUpdateFactory());
	
	/**
	 * One static kit shared by every dialog instance; each ConfigEditor created below gets this
	 * same set of transformer, validators and generator.
	 */
	private static final ConfigChangeKit CONFIG_CHANGE_KIT = new ConfigChangeKit( 
			CHANGE_TRANSFORMER, 
			ENTITY_VALIDATOR, 
			CHANGE_VALIDATOR, 
			CONFIG_VALIDATOR,
			WARNING_CONFIG_VALIDATOR,
			UPDATE_GENERATOR);
	
	/**
	 * Opens the editor on an in-memory model with no device serial and full capability access, so
	 * the save button depends only on validity, pending changes and the QoS licence flag.
	 */
	public static void showSampleBandwidthDialog(Frame parent, String title, 
			ConfigModel model, String policyName, InterfaceDirection direction, ClientServices services) {

		if (model == null) {
			throw new IllegalArgumentException("model is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}

		ConfigEditor editor = new ConfigEditor(CONFIG_CHANGE_KIT, model);

		showDialog(new BandwidthDialog(parent, title, null, editor, policyName, direction, services, true));

	}	
	
	/**
	 * Loads the device's model from the config model cache behind a cancellable progress window,
	 * then opens the dialog. An unavailable connection or a user cancel returns quietly without
	 * showing anything; any other failure from loading propagates to the caller.
	 */
	public static void showBandwidthDialog(Frame parent, String title, 
			DeviceSerial serial, String policyName, InterfaceDirection direction, ClientServices services, boolean haveCapabilityAccess) throws Exception {
		
		if (serial == null) {
			throw new IllegalArgumentException("serial is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		try {
			// AbandoningCancellable wraps the cache loader so the progress window's cancel can end
			// the wait; a cancel surfaces here as CancellationException.
			ConfigModel model = UiUtils.runWithProgressWindow(
					new AbandoningCancellable<ConfigModel>(
							ConfigModelCacheUtils.makeCallableConfigModelLoader(services.getConfigModelCache(), serial, false)), 
							parent, "Loading device configuration...");

			ConfigEditor editor = new ConfigEditor(CONFIG_CHANGE_KIT, model);

			showDialog(new BandwidthDialog(parent, title, serial, editor, policyName, direction, services, haveCapabilityAccess));
		} catch (ConnectionUnavailableException cue) {
			// don't show dialog
		} catch (CancellationException ce) {
			// user canceled... don't show dialog
		}

	}

	/**
	 * Opens the dialog on a model the caller already holds, choosing the Dialog or Frame
	 * constructor from the parent's runtime type.
	 */
	public static void showBandwidthDialog(Window parent, String title, 
			DeviceSerial serial, ConfigModel model, String policyName, InterfaceDirection direction, ClientServices services, boolean haveCapabilityAccess) {
		
		if (serial == null) {
			throw new IllegalArgumentException("serial is null");
		}
		if (model == null) {
			throw new IllegalArgumentException("model is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		
		ConfigEditor editor = new ConfigEditor(CONFIG_CHANGE_KIT, model);

		BandwidthDialog dialog;
		
		// Any parent that is not a Dialog, null included, is cast to Frame, so a parent must be a
		// Dialog, a Frame or null.
		if (parent instanceof Dialog) {
			dialog = new BandwidthDialog((Dialog) parent, title, serial, editor, policyName, direction, services, haveCapabilityAccess);
		} else {			
			dialog = new BandwidthDialog((Frame) parent, title, serial, editor, policyName, direction, services, haveCapabilityAccess);
		}

		showDialog(dialog);

	}

	/**
	 * The dialog is modal, so setVisible(true) does not return until it is hidden by Close, a
	 * failed resync in saveToRouter, or the window closing; dispose then releases its native
	 * resources.
	 */
	private static void showDialog(BandwidthDialog dialog) {
		dialog.setSize(800, 700);
		dialog.setResizable(true);
		UiUtils.centerWindow(dialog);
		dialog.setVisible(true);
		dialog.dispose();
	}
	
	/**
	 * Minimum content sizes per direction; init adds the window insets to whichever one applies.
	 */
	private static final Dimension INPUT_DIALOG_MIN_SIZE = new Dimension(480, 360);
	private static final Dimension OUTPUT_DIALOG_MIN_SIZE = new Dimension(640, 480);

	/**
	 * Gates only the Save to Device action; the preview actions ignore it.
	 */
	private final boolean haveCapabilityAccess;
	/**
	 * Null when the dialog was opened through showSampleBandwidthDialog.
	 */
	private DeviceSerial serial;
	/**
	 * Name of the policy being edited; the rename listener in init rewrites it so later lookups
	 * follow a renamed policy.
	 */
	private String policyName;
	private InterfaceDirection direction;
	private ConfigEditor editor;
	private Action undoAction;
	private Action redoAction;
	/**
	 * Set at the start of every save attempt, failed or not, and read when closing to decide
	 * whether to offer saving the running config to startup.
	 */
	private boolean everSavedToRouter;
	/**
	 * Receives every undoable edit the editor reports; the toolbar's undo and redo act through it.
	 */
	private EnhancedUndoManager undoManager = new EnhancedUndoManager();
	/**
	 * Licence flag read in init; gates Save to Device and Preview CLI.
	 */
	private boolean qosConfigurationEnabled = false;

	private ClientServices services;
	private ClientPreferences preferences;
	
	/**
	 * Both constructors create a modal dialog and share all further setup through init.
	 */
	private BandwidthDialog(Frame parent, String title, DeviceSerial serial, 
			ConfigEditor editor, String policyName, InterfaceDirection direction, ClientServices services, boolean haveCapabilityAccess) {
		super(parent, title, true);
		this.haveCapabilityAccess = haveCapabilityAccess;
		init(serial, editor, policyName, direction, services);
	}

	private BandwidthDialog(Dialog parent, String title, DeviceSerial serial, ConfigEditor editor,
			String policyName, InterfaceDirection direction, ClientServices services, boolean haveCapabilityAccess) {
		super(parent, title, true);
		this.haveCapabilityAccess = haveCapabilityAccess;
		init(serial, editor, policyName, direction, services);
	}	
	
	/**
	 * Validates the arguments, sizes the dialog for the direction, reads the QoS licence flag,
	 * stores the editor and wires listeners for renames, undo state and window closing. Serial is
	 * not checked because the sample dialog passes null.
	 */
	private void init(final DeviceSerial serial, final ConfigEditor editor, final String policyName, final InterfaceDirection direction, final ClientServices services) {
		
		if (editor == null) {
			throw new IllegalArgumentException("editor is null");
		}
		if (policyName == null) {
			throw new IllegalArgumentException("policyName is null");
		}
		if (services == null) {
			throw new IllegalArgumentException("services is null");
		}

		this.services = services;
		preferences = services.getClientPreferences();

		Dimension minSize;
		
		// A null direction fails here with NullPointerException from the enum switch; any value
		// other than INPUT or OUTPUT is rejected explicitly.
		switch (direction) {
		case INPUT:
			minSize = INPUT_DIALOG_MIN_SIZE;
			break;
		case OUTPUT:
			minSize = OUTPUT_DIALOG_MIN_SIZE;
			break;
		default:
			throw new RuntimeException("unhandled interface direction: " + direction);
		}
		
		Insets insets = getInsets();
		
		// Example: OUTPUT with insets left 4, right 4, top 24, bottom 4 gives a minimum of 648 by
		// 508.
		setMinimumSize(new Dimension(insets.left + insets.right + minSize.width, insets.top +
				insets.bottom + minSize.height));
		
		LicenseFeatures licenseFeatures = services.getClientLicensePropertiesService().getLicenseFeatures();

		qosConfigurationEnabled = licenseFeatures.isQosConfigurationEnabled();
		
		this.editor = editor;
		this.policyName = policyName;
		this.direction = direction;
		this.serial = serial;
		
		editor.addConfigChangeListener(new ConfigChangeListener() {
			
			@Override
			public void configChanged(ConfigChangeEvent e) {
				
				// check for rename policy change
				ChangeOp change = e.getChange();
				
				// Only a rename whose old name equals the tracked policy name moves it; renames of
				// other policies leave it unchanged.
				if (change instanceof RenamePolicyOp) {
				
					RenamePolicyOp op = (RenamePolicyOp) change;

					if (BandwidthDialog.this.policyName.equals(op.getOldName())) {
						BandwidthDialog.this.policyName = op.getNewName();
					}
					
				}
				
			}
		});

		// The undo manager records edits from the editor; its own listener below then refreshes
		// the undo and redo actions after each recorded edit.
		editor.addUndoableEditListener(undoManager);

		undoManager.addUndoableEditListener(new UndoableEditListener() {

			@Override
			public void undoableEditHappened(UndoableEditEvent e) {
				// Dereferences undoAction and redoAction, which are assigned only in
				// createBannerPanel, so that method must run before any edit is reported.
				updateUndoRedoButtons();
			}
			
		});
		
		// Closing through the window frame runs the same startup-config prompt as the Close
		// button.
		addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
            	processClosingWindow();
            }
        });
		
	}
		
	/**
	 * Creates the Undo and Redo actions, sets their initial enabled state and returns null as the
	 * banner component.
	 */
	@Override
	public JComponent createBannerPanel() {
		
		JToolBar toolbar = new JToolBar();

		toolbar.add(new JButton(undoAction = new ActionBean()
			.setName("Undo")
			.setActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					try {
						// A failed undo or redo is logged rather than shown; the finally block
						// refreshes both actions even then.
						undoManager.undo();
					} catch (CannotUndoException cue) {
						LOGGER.warn("undo failed", cue);
					} finally {
						updateUndoRedoButtons();
					}
				}
			})));
		
		toolbar.add(new JButton(redoAction = new ActionBean()
			.setName("Redo")
			.setActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					try {
						undoManager.redo();
					} catch (CannotRedoException cue) {
						LOGGER.warn("redo failed", cue);
					} finally {
						updateUndoRedoButtons();
					}
				}
			})));		

		updateUndoRedoButtons();
		
		return null;
	}
	
	/**
	 * Enables each action only when the undo manager reports an edit it can undo or redo.
	 */
	private void updateUndoRedoButtons() {
		undoAction.setEnabled(undoManager.canUndo());
		redoAction.setEnabled(undoManager.canRedo());
	}
	
	/**
	 * Builds the bottom button row and installs editor listeners that keep it current. Save needs
	 * a valid, non-clean config plus the licence flag and capability access; Preview CLI needs the
	 * same except capability access; Preview Changes needs only a valid, non-clean config.
	 */
	@Override
	public ButtonPanel createButtonPanel() {
		
		final ButtonPanel panel = new ButtonPanel();
		
		panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        final JButton viewErrorsButton;
		panel.add(viewErrorsButton = new JButton(new ActionBean()
			.setName("View Errors")
			.setActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Formats the editor's validation errors against its current model and shows
					// them in a modal text dialog.
					SdfUiUtils.showModalTextDialog(BandwidthDialog.this,
							"View Validation Errors",
							ConfigModelUtils.getValidationErrorsDisplayString(
									BandwidthDialog.this.editor.getConfigModel(),
									BandwidthDialog.this.editor.getValidationErrors()));
				}
			})),
			ButtonPanel.OTHER_BUTTON);

        // Red text marks the error and warning buttons; their visibility, set further down,
        // decides whether they appear at all.
        viewErrorsButton.setForeground(Color.RED);

        final JButton viewWarningsButton;
		panel.add(viewWarningsButton = new JButton(new ActionBean()
			.setName("View Warnings")
			.setActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Same display formatting as for errors, but over the editor's validation
					// warnings.
					SdfUiUtils.showModalTextDialog(BandwidthDialog.this,
							"View Validation Warnings",
							ConfigModelUtils.getValidationErrorsDisplayString(
									BandwidthDialog.this.editor.getConfigModel(),
									BandwidthDialog.this.editor.getValidationWarnings()));
				}
			})),
			ButtonPanel.OTHER_BUTTON);

        viewWarningsButton.setForeground(Color.RED);
		
		final Action saveAction;
		panel.add(new JButton(saveAction = new ActionBean()
			.setName("Save to Device")
			.setActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					saveToRouter();
				}
			})),
			ButtonPanel.AFFIRMATIVE_BUTTON);
		
		final Action previewChangesAction = new ActionBean()
			.setName("Preview Changes")
			.setActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					// Writes each update command's toString on its own line; any failure while
					// generating them is logged and shown as an error message instead.
					try {
						StringBuffer buffer = new StringBuffer();
						for (UpdateCommand update : editor.getUpdateCommands()) {
							buffer.append(update.toString()).append("\n");
						}
						showTextDialog("Preview Changes", buffer.toString());
					} catch (Exception e) {
						LOGGER.error("failed to generate changes", e);
						String message = "An error occured while generating the changes.";
						String title = "Preview Changes";
						
						JOptionPane.showMessageDialog(BandwidthDialog.this, message, title,
								JOptionPane.ERROR_MESSAGE);
					}
				}
			});
		
		// Preview Changes is added only in test mode, but its enabled state is still updated below
		// in every mode.
		if (services.getClientSettings().isTestMode()) {
			panel.add(new JButton(previewChangesAction),	ButtonPanel.OTHER_BUTTON);
		}
		
		final Action previewCliAction = new ActionBean()
			.setName("Preview CLI")
			.setActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent event) {
					try {
						StringBuffer buffer = new StringBuffer();
						// The OS type comes from the model's device capabilities; when
						// capabilities or their OS type are absent the preview fails into the
						// error path below.
						CiscoOsType osType = (BandwidthDialog.this.editor.getConfigModel().getDeviceCapabilities() != null) ?
								BandwidthDialog.this.editor.getConfigModel().getDeviceCapabilities().getOsType() : null;		
						if ( osType == null ) {
							throw new IllegalStateException("Unable to determine OS for device " + BandwidthDialog.this.serial.getSerialString() );
						}
						ConfigUtils.generateCliCommands(
								BandwidthDialog.this.editor.getUpdateCommands(), buffer, osType);
						SdfUiUtils.showModalTextDialog(BandwidthDialog.this, "Preview CLI", buffer.toString());
					} catch (Exception e) {
						LOGGER.error("failed to generate CLI commands", e);
						String message = "An error occurred while generating the CLI commands.";
						String title = "Preview CLI";
						
						JOptionPane.showMessageDialog(BandwidthDialog.this, message, title,
								JOptionPane.ERROR_MESSAGE);
					}
				}
			});
		
		panel.add(new JButton(previewCliAction), ButtonPanel.OTHER_BUTTON);

		
		final ActionBean closeAction = new ActionBean()
			.setName("Close")
			.setActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent event) {
				// processClosingWindow currently always returns true, so the dialog is always
				// hidden after any startup-config prompt.
				if(processClosingWindow()) {
					BandwidthDialog.this.setVisible(false);
				}
			}
		});

		panel.add(new JButton(closeAction), ButtonPanel.OTHER_BUTTON);
		
		panel.add(new JButton(new ActionBean()
			.setName("Help")
			.setActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					showHelp();
				}
			})),
			ButtonPanel.HELP_BUTTON);
		
		// Initial states. Example: valid, not clean, licence on, capability access off gives Save
		// disabled while both previews are enabled.
		final boolean valid = editor.isValidConfig();
		final boolean canSave = valid && !editor.isClean();

		saveAction.setEnabled(canSave && qosConfigurationEnabled && haveCapabilityAccess);
		previewCliAction.setEnabled(canSave && qosConfigurationEnabled);
		previewChangesAction.setEnabled(canSave);

		viewErrorsButton.setVisible(!valid);
		// The warning button appears only when the editor has warnings for the current policy
		// name, not for other policies in the model.
		viewWarningsButton.setVisible(editor.hasWarningsForPolicy(policyName));
		
		// listen for changes that affect buttons
		
		editor.addPropertyChangeListener(new PropertyChangeListener() {

			// Fired on the editor's "clean" property; besides the button states it relabels Close
			// to Cancel while unsaved changes exist.
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				
				boolean valid = editor.isValidConfig();
				boolean clean = editor.isClean();
				boolean canSave = !clean && valid;
				
				saveAction.setEnabled(canSave && qosConfigurationEnabled && haveCapabilityAccess);
				previewCliAction.setEnabled(canSave && qosConfigurationEnabled);
				previewChangesAction.setEnabled(canSave);
					
				viewErrorsButton.setVisible(!valid);

				closeAction.setName(clean ? "Close" : "Cancel");
				
			}
				
		}, "clean");

		// listen for validation changes that affect buttons

		editor.addErrorListener(new ValidationChangeListener() {

			// Validation error changes recompute the same button states but leave the Close label
			// alone.
			public void validationChanged(ValidationChangeEvent e) {
				boolean valid = editor.isValidConfig();
				boolean clean = editor.isClean();
				boolean canSave = valid && !clean;
				saveAction.setEnabled(canSave && qosConfigurationEnabled && haveCapabilityAccess);
				previewCliAction.setEnabled(canSave && qosConfigurationEnabled);
				previewChangesAction.setEnabled(canSave);
				viewErrorsButton.setVisible(!valid);
			}
			
		});
		
		editor.addWarningListener(new ValidationChangeListener() {

			// Reads the policyName field, so the check follows a policy renamed through the
			// listener in init.
			public void validationChanged(ValidationChangeEvent e) {
				viewWarningsButton.setVisible(editor.hasWarningsForPolicy(policyName));
			}
			
		});
		
		return panel;

	}

	/**
	 * Returns whether closing may proceed; if a save was ever attempted it first hands off to the
	 * QoS client actions to save the running config to startup.
	 */
	private boolean processClosingWindow() {

		boolean allowClose = true;
		if(everSavedToRouter) {
			services.getQoSClientActions().handleSaveRunningConfigToStartup(this, serial, true);
		}
		
		return allowClose;
	}
	
	/**
	 * OUTPUT edits bandwidth through BandwidthPanel; INPUT, the only other direction init accepts,
	 * edits policing through PolicingPanel.
	 */
	@Override
	public JComponent createContentPanel() {
		
		if (direction == InterfaceDirection.OUTPUT) {
			return new BandwidthPanel(editor, policyName, services);
		} else {
			return new PolicingPanel(editor, policyName);
		}
		
	}

	/**
	 * Any direction other than INPUT opens the output policy help topic.
	 */
	private void showHelp() {
		switch (direction) {
		case INPUT:
			SdfHelpUtil.getInstance().showHelp("Adjust_Input_Policy");
			break;
		default:
			SdfHelpUtil.getInstance().showHelp("Adjust_Output_Policy");
			break;
		}
	}
	
	/**
	 * Shows content read-only with line wrapping in a modal 600 by 400 dialog whose Close button
	 * only hides it; the dialog is disposed after setVisible returns.
	 */
	private void showTextDialog(String title, final String content) { 
		StandardDialog dialog = new StandardDialog(this, title, true) {

			@Override public JComponent createBannerPanel() {
				return null;
			}
			
			@Override public JComponent createContentPanel() {
				JPanel panel = new JPanel(new BorderLayout());
				panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
				JTextArea textArea = new JTextArea(content);
				textArea.setEditable(false);
				textArea.setLineWrap(true);
				JScrollPane textPane = new JScrollPane(
					textArea,
					JScrollPane.VERTICAL_SCROLLBAR_ALWAYS, 
					JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				panel.add(textPane, BorderLayout.CENTER);
				return panel;
			}

			@Override public ButtonPanel createButtonPanel() {
				final ButtonPanel panel = new ButtonPanel();
				panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
				panel.add(new JButton(new ActionBean()
					.setName("Close")
					.setActionListener(new ActionListener() {
						@Override
						public void actionPerformed(ActionEvent event) {
							setVisible(false);
						}
					})),
					ButtonPanel.CANCEL_BUTTON);
				return panel;
			}
			
		};
		
		dialog.setSize(600, 400);
		dialog.setResizable(true);
		UiUtils.centerWindow(dialog);
		dialog.setVisible(true);
		dialog.dispose();
	}
	
	/**
	 * Saves the changes to the router.
	 */
	private void saveToRouter() {
		// Set before the attempt so a failed save still triggers the startup-config prompt on
		// close.
		everSavedToRouter = true;
		
		try {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			
			// wait for the operation to complete
			
			ImmutablePair<ConfigModel, Exception> result =
					UiUtils.runWithProgressWindow(new Callable<ImmutablePair<ConfigModel, Exception>>() {
				// Returns null on success. On incompatible or stale config, or any other failure,
				// it reloads the device model and returns it paired with an exception whose
				// message is shown to the user. Connection failures are rethrown so the outer
				// handlers ignore them.
				public ImmutablePair<ConfigModel, Exception> call() throws ConfigureException, ConnectionUnavailableException, ConnectionUnconfiguredException {
					try {
						// Sends the difference between the editor's clean model and its current
						// model to the device.
						services.getDeviceConfigManager().updateConfig("Adjust QoS Policy", 
								BandwidthDialog.this, serial, editor.getCleanConfigModel(),
								editor.getConfigModel(), true, false, true);
						return null;
					} catch (IncompatibleConfigException ice) {
						LOGGER.error("failed to save config to router", ice);
						ConfigModel routerModel = ConfigModelCacheUtils.loadConfigModel(services.getConfigModelCache(), serial, false);
						return ImmutablePair.makePair(routerModel, new Exception("The changes were incompatible with the current configuration"));
					} catch (StaleConfigException sce) {
						LOGGER.error("failed to save config to router", sce);
						ConfigModel routerModel = ConfigModelCacheUtils.loadConfigModel(services.getConfigModelCache(), serial, false);
						return ImmutablePair.makePair(routerModel, new Exception("The device configuration has changed since you began making changes"));
					} catch (ConnectionUnavailableException cue) {
						//^ Force outer.
						throw cue;
					} catch (ConnectionUnconfiguredException cue) {
						//^ Force outer.
						throw cue;
					} catch (Exception ex) {
						LOGGER.error("failed to save config to router", ex);
						ConfigModel routerModel = ConfigModelCacheUtils.loadConfigModel(services.getConfigModelCache(), serial, false);
						return ImmutablePair.makePair(routerModel, ex);
					}
				}
			}, this, "Saving to device...");
			
			// completed successfully
			
			if (result == null) {
				// The device now matches the edited model, so the current model becomes the clean
				// baseline and the save buttons disable.
				editor.markClean();
			} else {		
				String title = "Save Device Configuration";
				String message = "Could not save changes to the device.\n" + result.getSecond().getMessage();
				JOptionPane.showMessageDialog(this, message, title, JOptionPane.ERROR_MESSAGE);
				// reset the editor from the reloaded router config
				editor.setCleanConfigModel(result.getFirst());
				editor.setConfigModel(result.getFirst());
			}	
		} catch (ConnectionUnavailableException cue) {
			// nothing to do
		} catch (ConnectionUnconfiguredException cue) {
			// nothing to do
		} catch (Exception e) {
			// Reached when the save path throws something other than a connection error, such as a
			// failed reload of the device model; the editor may then be out of step with the
			// device, so the dialog is hidden after the message.
			LOGGER.error("failed to reload router config", e);
			String title = "Save to Device";
			String message = "Could not save changes to device.  The Editor dialog could not be re-synchronized with the current device state, and must be closed.";
			JScrollPane scrollPane = new JScrollPane(new MultilineLabel(message));
			scrollPane.setBorder(null);
			scrollPane.setPreferredSize(new Dimension(100, 75));
			JOptionPane.showMessageDialog(this, scrollPane, title, JOptionPane.ERROR_MESSAGE);
			setVisible(false);
		} 
		
		finally {
			// Runs on every path, so the wait cursor set before the save is always cleared.
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}

	}
	
}
