/*
 * Shows a modal dialog for editing default CLI connection settings: either the shared monitoring
 * defaults or the current user's configuration defaults, as chosen by DefaultCliSettingsType. That
 * enum constant loads the stored settings when the dialog is built and saves the result after it
 * closes, each call running behind a progress window. showDialog builds the dialog twice so the
 * wrapped instructions text gets a fixed size, shows it, and saves only if OK was pressed. While
 * the dialog is open, each edit rebuilds cliConnectionSettings from the fields through
 * updateModel, which also enables OK only for a non-empty password and a set port.
 */
package com.melritix.lanet.client.ui.wizard.dialog;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.melritix.commons.ui.ActionBean;
import com.melritix.commons.ui.Renderers;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.wizard.discover.TextSelectingFocusAdapter;
import com.melritix.lanet.client.ui.wizard.page.AbstractModelUpdater;
import com.melritix.lanet.commons.core.cli.CliConnectionSettings;
import com.melritix.lanet.commons.core.cli.CliConnectionType;
import com.melritix.lanet.commons.core.user.CurrentUserManager;
import com.melritix.lanet.commons.ui.Formatters;

import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.concurrent.Callable;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DefaultCliSettingsDialog extends StandardDialog
{
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Each constant carries its own title, instructions text and load/save pair. MONITOR goes
     * through getConnectionSettingsManager, and CONFIG through
     * getCurrentUserConnectionSettingsManager.
     */
    public static enum DefaultCliSettingsType
    {
        MONITOR("Default CLI Settings (Monitoring)",
                "Enter default, monitor-only CLI connection settings.  These settings will be used for monitoring all "
                        + "devices which have been set up to monitor using the default settings.  These "
                        + "settings are shared by all users.")
        {
            @Override
            public CliConnectionSettings loadDefaultSettings(ClientServices clientServices, Window parent)
            {
                try
                {
                    // The fetch runs under a progress window owned by parent. Any exception is
                    // logged and turned into null, which leaves the dialog fields at their
                    // built-in defaults.
                    return UiUtils.runWithProgressWindow(new Callable<CliConnectionSettings>()
                    {
                        @Override
                        public CliConnectionSettings call() throws Exception
                        {
                            return clientServices.getConnectionSettingsManager().getDefaultCliConnectionSettings();
                        }
                    }, parent, "Loading default CLI connection settings...");
                }
                catch (Exception e)
                {
                    LOGGER.error("", e);
                    return null;
                }
            }

            @Override
            public void saveDefaultSettings(CliConnectionSettings deviceConnectionSettings,
                    ClientServices clientServices, Window parent)
            {
                // Unlike loading, saving has no catch here; whatever the progress-window call lets
                // through reaches showDialog.
                UiUtils.runWithProgressWindow(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        clientServices.getConnectionSettingsManager()
                                .setDefaultCliConnectionSettings(deviceConnectionSettings);
                    }
                }, parent, "Saving default CLI monitor settings...");
            }
        },
        CONFIG("Default CLI Settings (Configuring)",
                "Enter your default configuration CLI connection settings.  These settings will be used to configure all "
                        + "devices which have been set up to use your default settings.  These settings are only used by you.")
        {
            @Override
            public CliConnectionSettings loadDefaultSettings(ClientServices clientServices, Window parent)
            {
                try
                {
                    return UiUtils.runWithProgressWindow(new Callable<CliConnectionSettings>()
                    {
                        @Override
                        public CliConnectionSettings call() throws Exception
                        {
                            return clientServices.getCurrentUserConnectionSettingsManager()
                                    .getDefaultCliConnectionSettings();
                        }
                    }, parent, "Loading default CLI configure settings...");
                }
                catch (Exception e)
                {
                    LOGGER.error("", e);
                    return null;
                }
            }

            @Override
            public void saveDefaultSettings(CliConnectionSettings deviceConnectionSettings,
                    ClientServices clientServices, Window parent)
            {
                UiUtils.runWithProgressWindow(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        clientServices.getCurrentUserConnectionSettingsManager()
                                .setDefaultCliConnectionSettings(deviceConnectionSettings);
                    }
                }, parent, "Saving default CLI configure settings...");
            }
        };

        private final String title;
        private final String instructions;

        private DefaultCliSettingsType(String title, String instructions)
        {
            this.title = title;
            this.instructions = instructions;
        }

        public String getTitle()
        {
            return title;
        }

        public String getInstructions()
        {
            return instructions;
        }

        public abstract CliConnectionSettings loadDefaultSettings(ClientServices clientServices, Window parent);

        public abstract void saveDefaultSettings(CliConnectionSettings deviceConnectionSettings,
                ClientServices clientServices, Window parent);

    }

    private final DefaultCliSettingsType deviceSettingsType;
    private final Window parent;
    private final CurrentUserManager currentUserManager;
    /**
     * The settings currently being edited: the loaded value at first, then rebuilt on every edit.
     * It is null when the port text is empty or loading failed.
     */
    private CliConnectionSettings cliConnectionSettings;
    /**
     * Set only by the OK action and read by showDialog after the modal dialog returns; it stays
     * null on Cancel.
     */
    private CliConnectionSettings cliConnectionSettingsToSave;
    private final ListCellRenderer enumListCellRenderer = Renderers.getLabeledListCellRenderer();
    private JComboBox connectionTypeCombo;
    private JTextField connectionPortField;
    private JTextField usernameField;
    private JPasswordField passwordField;
    private JPasswordField enablePasswordField;

    private JTextArea instructionsLabel;
    /**
     * Null on the measuring build; on the second build it holds the measured size of the
     * instructions area.
     */
    private Dimension instructionsLabelSize;
    private Action okAction;

    public static void showDialog(Window parent, DefaultCliSettingsType defaultCliSettingsType,
            ClientServices clientServices)
    {
        ValidationUtils.checkNull(defaultCliSettingsType);

        // First build, used only for measuring. It is packed and forced to 400x320 so the
        // instructions text wraps at that width, and validate lays it out so the text area's size
        // can be read.
        DefaultCliSettingsDialog dialog = makeDialog(parent, defaultCliSettingsType, null, clientServices);
        dialog.pack();
        dialog.setSize(400, 320);
        dialog.validate();
        Dimension preferredSize = dialog.getInstructionsLabel().getSize();

        // The measuring dialog is discarded. Building it already ran loadDefaultSettings, so the
        // second build loads the stored settings a second time.
        dialog.dispose();
        dialog = null;
        dialog = makeDialog(parent, defaultCliSettingsType, preferredSize, clientServices);
        dialog.setResizable(false);
        dialog.pack();
        // After pack, the text area's height may differ from the measured one, and the difference
        // is taken off the window height. For example, measured 80 and packed 110 shrinks the
        // window by 30.
        int heightDifference = dialog.getInstructionsLabel().getSize().height - preferredSize.height;
        dialog.setSize(dialog.getSize().width, dialog.getSize().height - heightDifference);

        UiUtils.centerWindow(dialog);
        // The dialog is modal, so this call blocks until OK or Cancel disposes it; only then is
        // cliConnectionSettingsToSave read.
        dialog.setVisible(true);

        // Null after Cancel or after closing the window, so nothing is saved in those cases.
        if (dialog.cliConnectionSettingsToSave != null)
            defaultCliSettingsType.saveDefaultSettings(dialog.cliConnectionSettingsToSave, clientServices, parent);
    }

    private static DefaultCliSettingsDialog makeDialog(Window parent, DefaultCliSettingsType defaultCliSettingsType,
            Dimension instructionsLabelSize, ClientServices services)
    {
        // A Frame parent uses the Frame constructor. Any other parent, including null, reaches the
        // Dialog constructor, and it arrives as null unless it is a Dialog.
        if (parent instanceof Frame)
        {
            return new DefaultCliSettingsDialog((Frame) parent, defaultCliSettingsType, instructionsLabelSize, services);
        }

        Dialog dialog = null;
        if (parent instanceof Dialog)
            dialog = (Dialog) parent;
        return new DefaultCliSettingsDialog(dialog, defaultCliSettingsType, instructionsLabelSize, services);
    }

    private DefaultCliSettingsDialog(Frame parent, DefaultCliSettingsType deviceSettingsType,
            Dimension instructionsLabelSize, ClientServices clientServices)
    {
        // The true argument makes the dialog modal, which showDialog relies on to wait for the
        // user.
        super(parent, deviceSettingsType.getTitle(), true);

        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(deviceSettingsType);
        ValidationUtils.checkNull(clientServices);

        this.parent = parent;
        this.deviceSettingsType = deviceSettingsType;
        this.instructionsLabelSize = instructionsLabelSize;
        this.currentUserManager = clientServices.getCurrentUserManager();
        // Loading happens during construction, so its progress window appears before the dialog
        // does.
        this.cliConnectionSettings = initDefaultCliSettings(clientServices);
    }

    private DefaultCliSettingsDialog(Dialog parent, DefaultCliSettingsType deviceSettingsType,
            Dimension instructionsLabelSize, ClientServices clientServices)
    {
        super(parent, deviceSettingsType.getTitle(), true);

        ValidationUtils.checkNull(parent);
        ValidationUtils.checkNull(deviceSettingsType);
        ValidationUtils.checkNull(clientServices);

        this.parent = parent;
        this.deviceSettingsType = deviceSettingsType;
        this.instructionsLabelSize = instructionsLabelSize;
        this.currentUserManager = clientServices.getCurrentUserManager();
        this.cliConnectionSettings = initDefaultCliSettings(clientServices);
    }

    private CliConnectionSettings initDefaultCliSettings(ClientServices services)
    {
        return deviceSettingsType.loadDefaultSettings(services, parent);
    }

    @Override
    public JComponent createBannerPanel()
    {
        // Returning null gives the dialog no banner area.
        return null;
    }

    @SuppressWarnings("rawtypes")
    @Override
    public JComponent createContentPanel()
    {
        // A read-only, word-wrapping JTextArea in the dialog's colours serves as a multi-line
        // label. Its 44 columns set the width used in the measuring pass.
        instructionsLabel = new JTextArea(deviceSettingsType.getInstructions());
        instructionsLabel.setBackground(getBackground());
        instructionsLabel.setForeground(getForeground());
        instructionsLabel.setEditable(false);
        instructionsLabel.setLineWrap(true);
        instructionsLabel.setWrapStyleWord(true);
        instructionsLabel.setColumns(44);
        // Applied only on the second build, pinning the area to the size measured in the first.
        if (instructionsLabelSize != null)
        {
            instructionsLabel.setPreferredSize(instructionsLabelSize);
            instructionsLabel.setSize(instructionsLabelSize);
        }
        JLabel connectionTypeLabel = new JLabel("Connection Type");
        JLabel connectionPortLabel = new JLabel("Port*");
        JLabel usernameLabel = new JLabel("User name on Device");
        JLabel passwordLabel = new JLabel("Password on Device*");
        JLabel enablePasswordLabel = new JLabel("Enable Password");

        // The formatter bounds the port to 1..65535. The starting text 22 matches SSH, the first
        // combo item and so the one selected initially.
        connectionPortField = new JFormattedTextField(Formatters.getIntegerFormatter(1, 65535, true, false));
        connectionPortField.setColumns(5);
        connectionPortField.setText(String.valueOf(22));
        connectionPortField.addFocusListener(new TextSelectingFocusAdapter(connectionPortField));
        usernameField = new JTextField();
        usernameField.addFocusListener(new TextSelectingFocusAdapter(usernameField));
        passwordField = new JPasswordField();
        passwordField.addFocusListener(new TextSelectingFocusAdapter(passwordField));
        enablePasswordField = new JPasswordField();
        enablePasswordField.addFocusListener(new TextSelectingFocusAdapter(enablePasswordField));

        // Only SSH and TELNET are offered, so the port-reset listener's default branch is not
        // reached from this combo.
        CliConnectionType[] newValues = new CliConnectionType[] { CliConnectionType.SSH, CliConnectionType.TELNET };
        connectionTypeCombo = new JComboBox(newValues);
        connectionTypeCombo.setRenderer(enumListCellRenderer);

        usernameField.setName("username");
        passwordField.setName("password");
        enablePasswordField.setName("enablePassword");
        connectionTypeCombo.setName("connectionType");

        // Loaded values are filled in before any listener is attached, so filling them neither
        // rebuilds the model nor resets the port. For example, a loaded SSH setting on port 2222
        // keeps 2222.
        if (cliConnectionSettings != null)
        {
            connectionTypeCombo.setSelectedItem(cliConnectionSettings.getType());
            connectionPortField.setText(cliConnectionSettings.getPort() + "");
            usernameField.setText(cliConnectionSettings.getUsername());
            passwordField.setText(cliConnectionSettings.getPassword());
            enablePasswordField.setText(cliConnectionSettings.getEnablePassword());
        }

        // Text edits, combo changes and changes of the port field's value property all call
        // updateModel. The port field is watched on its committed value rather than on its text
        // document.
        ModelUpdater updater = new ModelUpdater();
        usernameField.getDocument().addDocumentListener(updater);
        passwordField.getDocument().addDocumentListener(updater);
        enablePasswordField.getDocument().addDocumentListener(updater);
        connectionTypeCombo.addActionListener(updater);
        connectionPortField.addPropertyChangeListener("value", updater);

        // This sets the OK state from the loaded settings as they are. okAction must already
        // exist, so createButtonPanel has to have run before this method.
        updateOkButton();

        // Switching the connection type resets the port to that type's standard port
        connectionTypeCombo.addActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                CliConnectionType connectionType = (CliConnectionType) connectionTypeCombo.getSelectedItem();
                // The switch runs on each combo action event, so any selection, even reselecting
                // the current type, overwrites a custom port.
                switch (connectionType)
                {
                case TELNET:
                    connectionPortField.setText(String.valueOf(23));
                    break;
                case SSH:
                    connectionPortField.setText(String.valueOf(22));
                    break;
                default:
                    throw new RuntimeException("unsupported connection type: " + connectionType);
                }
            }
        });

        // Right-aligned label column with an unrelated gap below the instructions. "split 3" puts
        // the type combo, the Port label and the port field in one cell.
        JPanel panel = new JPanel(new MigLayout("insets dialog", "[align right][]", "[]unrel[][][][][]"));
        panel.add(instructionsLabel, "span, wrap");
        panel.add(connectionTypeLabel, "");
        panel.add(connectionTypeCombo, "split 3");
        panel.add(connectionPortLabel, "");
        panel.add(connectionPortField, "wrap");
        panel.add(usernameLabel, "");
        panel.add(usernameField, "growx, wrap");
        panel.add(passwordLabel, "");
        panel.add(passwordField, "growx, wrap");
        panel.add(enablePasswordLabel, "");
        panel.add(enablePasswordField, "growx, wrap");
        return panel;
    }

    @Override
    public ButtonPanel createButtonPanel()
    {
        ButtonPanel panel = new ButtonPanel();
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));

        // The action is stored in okAction as it is built so that updateOkButton can toggle it
        // later.
        panel.add(new JButton(okAction = new ActionBean().setName("OK").setActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent event)
            {
                // OK is enabled only while validateModel passes, so the value copied here is
                // non-null settings with a password and a port.
                cliConnectionSettingsToSave = cliConnectionSettings;
                setVisible(false);
                dispose();
            }
        })), "AFFIRMATIVE");

        Action cancelAction;
        panel.add(new JButton(cancelAction = new ActionBean().setName("Cancel").setActionListener(new ActionListener()
        {
            @Override
            public void actionPerformed(ActionEvent e)
            {
                // Cancel leaves cliConnectionSettingsToSave null, so showDialog saves nothing.
                setVisible(false);
                dispose();
            }
        })), "CANCEL");

        // OK starts disabled and is re-enabled by createContentPanel's updateOkButton when the
        // loaded settings pass validation. The two actions become the dialog's default and cancel
        // actions.
        okAction.setEnabled(false);
        setDefaultAction(okAction);
        setDefaultCancelAction(cancelAction);
        return panel;
    }

    /**
     * Bridges the listeners registered in createContentPanel to updateModel.
     */
    private class ModelUpdater extends AbstractModelUpdater
    {
        @Override
        public void update()
        {
            updateModel();
        }
    }

    private void updateModel()
    {
        // An empty port field makes the model null and disables OK, rather than letting parseInt
        // fail on "".
        if (connectionPortField.getText().isEmpty())
            cliConnectionSettings = null;
        else
        {
            // The text is parsed as it stands. For example, SSH, "2222" and password "x" build
            // settings on port 2222. For both dialog types the monitor-only flag is false and
            // laUsername is the logged-in user's name.
            int port = Integer.parseInt(connectionPortField.getText());
            cliConnectionSettings = new CliConnectionSettings(port, (CliConnectionType) connectionTypeCombo.getSelectedItem(),
                    usernameField.getText(), new String(passwordField.getPassword()),
                    new String(enablePasswordField.getPassword()), false, currentUserManager.getUsername());
        }
        updateOkButton();
    }

    private void updateOkButton()
    {
        okAction.setEnabled(validateModel());
    }

    private boolean validateModel()
    {
        if (cliConnectionSettings == null)
            return false;

        // Both conditions must hold. For example, port 22 with an empty password gives false,
        // which keeps OK disabled.
        return cliConnectionSettings.getPassword().length() > 0 && cliConnectionSettings.getPort() > 0;
    }

    /**
     * Read by showDialog to measure the wrapped instructions area between the two builds.
     */
    public JTextArea getInstructionsLabel()
    {
        return instructionsLabel;
    }
}
