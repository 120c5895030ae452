/*
 * A debug dialog that builds an IWAN domain change for one fixed device, shows the resulting CLI
 * commands in a text pane and, on Apply, also sends the change to that device. Preview and Apply
 * both run the same background task through a progress window and differ only in whether the
 * update is sent. The task loads the device's cached config model and applies an add/edit IWAN
 * domain operation through a ConfigEditor built on a static change kit shared by every instance.
 * It then generates CLI text for the device's OS type. Results and errors reach the user through
 * runnables posted to the Swing event thread.
 */
package com.melritix.lanet.client.ui.netflow.configure;

import com.melritix.commons.collection.tuple.ImmutablePair;
import com.melritix.commons.concurrent.progress.TaskProgressCancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.common.domain.ip.Ipv4Address;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.device.CiscoOsType;
import com.melritix.lanet.commons.core.deviceconfig.ex.CliConfigureException;
import com.melritix.lanet.commons.core.deviceconfig.ex.InvalidConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.change.CascadingTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOpFactory;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.RuleBasedTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainBREntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCBranchEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IwanDomainMCHubEntity;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ChangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ConfigValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.EntityValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.RuleBasedValidator;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateFactory;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateGenerator;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateCommand;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateGenerator;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class IwanDomainDebugPanel extends JDialog {
    /**
     * Used for every failure in this dialog; errors caught here are logged rather than rethrown.
     */
    private static final Logger LOGGER = LogManager.getLogger();
    private final ClientServices services;
    private final SdfConfigManager sdfConfigManager;
    private final ConfigModelCache configModelCache;

    private JTextPane textPane;

    /**
     * Fixed device serials; the task picks its target from these fields rather than from any user
     * input.
     */
    private DeviceSerial brnMCBR1Serial = new DeviceSerial("9ZO5D72LYE5LZ8SMC2GOB");
    private DeviceSerial brnMCBR2Serial = new DeviceSerial("9Y11RYCRUYBDS47E0S0AU");
    private DeviceSerial hubBR1Serial = new DeviceSerial("9NCHS49FIEVW6Q6PUFQ4K");
    private DeviceSerial hubBR2Serial = new DeviceSerial("98N9LSJIJK0HHGB8MJO8U");
    private DeviceSerial hubMCSerial = new DeviceSerial("9F76D1DLVCBLM0Z0O9W94");

    /**
     * Rule sets for the validators below: an empty set checks nothing, a full set checks every
     * rule.
     */
    private static final EnumSet<RuleBasedValidator.Rule> NO_RULES = EnumSet.noneOf(RuleBasedValidator.Rule.class);
    private static final EnumSet<RuleBasedValidator.Rule> ALL_RULES = EnumSet.allOf(RuleBasedValidator.Rule.class);

    /**
     * Entities and changes are checked against every rule, while the whole-config check below runs
     * with no rules.
     */
    private static final EntityValidator ENTITY_VALIDATOR = new RuleBasedValidator(ALL_RULES);
    private static final ChangeValidator CHANGE_VALIDATOR = new RuleBasedValidator(ALL_RULES);
    private static final ConfigValidator CONFIG_VALIDATOR = new RuleBasedValidator(NO_RULES);
    private static final ConfigValidator WARNING_CONFIG_VALIDATOR = null;

    /**
     * The update generator shares the same no-rule config validator as the change kit.
     */
    private static final UpdateGenerator UPDATE_GENERATOR = new GenericUpdateGenerator(
            CONFIG_VALIDATOR, new GenericUpdateFactory());

    private static final ChangeTransformer CHANGE_TRANSFORMER = new RuleBasedTransformer(new CascadingTransformer());

    /**
     * Static, so every dialog instance and every task run share one kit and its validators.
     */
    private static final ConfigChangeKit CONFIG_CHANGE_KIT = new ConfigChangeKit(
            CHANGE_TRANSFORMER, ENTITY_VALIDATOR, CHANGE_VALIDATOR, CONFIG_VALIDATOR, WARNING_CONFIG_VALIDATOR, UPDATE_GENERATOR);

    /**
     * Shared factory instance used to create the change operation passed to the editor.
     */
    private static final ChangeOpFactory opFactory = ChangeOpFactory.getInstance();

    public IwanDomainDebugPanel(Window parent, ClientServices services) {
        super(parent);
        // The dialog is sized directly, with no pack call, so the layout fits into 800 by 600.
        setSize(800, 600);

        this.services = services;
        this.sdfConfigManager = services.getSdfConfigManager();
        this.configModelCache = services.getConfigModelCache();

        JPanel panel = new JPanel();
        getContentPane().add(panel, BorderLayout.NORTH);

        JLabel lblIwanDomainConfig = new JLabel("IWAN Domain Config Debug");
        panel.add(lblIwanDomainConfig);

        JPanel panel_1 = new JPanel();
        getContentPane().add(panel_1, BorderLayout.SOUTH);
        // Eleven column slots; Preview and Apply go in cells 9 and 10, the last two.
        panel_1.setLayout(new MigLayout("", "[][][][][][][][][][][]", "[]"));

        JButton btnPreview = new JButton("Preview");
        btnPreview.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                preview();
            }
        });
        panel_1.add(btnPreview, "cell 9 0");

        JButton btnApply = new JButton("Apply");
        btnApply.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                apply();
            }
        });
        panel_1.add(btnApply, "cell 10 0");

        JPanel panel_2 = new JPanel();
        getContentPane().add(panel_2, BorderLayout.CENTER);
        // One growing row and column, so the text pane fills the whole centre area.
        panel_2.setLayout(new MigLayout("", "[grow]", "[grow]"));

        textPane = new JTextPane();
        panel_2.add(textPane, "cell 0 0,grow");

    }

    /**
     * Runs the task without sending anything to the device; exceptions from the progress window
     * are only logged, not shown.
     */
    public void preview() {
        IwanDomainDebugAction action = new IwanDomainDebugAction(false);
        try {
            UiUtils.runWithProgressWindow(action, getOwner(), "debug");
        } catch (Exception e) {
            LOGGER.error("", e);
        }
    }

    /**
     * Same task as preview but with saving on, so the generated change is also pushed to the
     * device.
     */
    public void apply() {
        IwanDomainDebugAction action = new IwanDomainDebugAction(true);
        try {
            UiUtils.runWithProgressWindow(action, getOwner(), "debug");
        } catch (Exception e) {
            LOGGER.error("", e);
        }
    }

    private class IwanDomainDebugAction extends TaskProgressCancellable<Void> {
        /**
         * Decides whether call ends after showing the commands or also sends the update to the
         * device.
         */
        private final boolean saveToRouter;
        private volatile boolean wasCancelled = false;

        public IwanDomainDebugAction(boolean saveToRouter) {
            this.saveToRouter = saveToRouter;
        }

        /**
         * Runs off the event thread under the progress window and always returns null. Apart from
         * the two CLI errors handled inside, any exception is caught by the outer handler and only
         * logged, so the progress window sees a normal finish.
         */
        @Override
        public Void call() throws Exception {

            try {

                DeviceSerial serial = null;
                ConfigModel configModel = null;
                String domainName = "ONE";
                String vrf = "default";
                String sourceInterface = null;
                Ipv4Address collectorIp = null;
                Integer collectorPort = null;
                String masterIp = null;
                Ipv4Address hubLocation = null;
                boolean isLoadBalance = false;
                String interfacePath = null;
                String isp = null;
                String preferredPath = null;
                List<String> isps = new ArrayList<>();
                Set<ImmutablePair<String, String>> interfacePathPairs = new HashSet<>();

                IwanDomainEntity iwanDomainEntity = null;
                IwanDomainBREntity brEntity = null;
                IwanDomainMCBranchEntity mcBranchEntity = null;
                IwanDomainMCHubEntity mcHubEntity = null;

                Set<IwanDomainBREntity> hubEntities = new HashSet<>();

                // BR:
                serial = hubBR1Serial;
                sourceInterface = "Loopback0";
                collectorIp = new Ipv4Address("172.17.101.141");
                collectorPort = new Integer(2055);
                masterIp = "10.10.10.1";
                interfacePathPairs = new HashSet<>();
                interfacePathPairs.add(ImmutablePair.makePair("Tunnel100", "ISP1"));

                // MC Branch:
                serial = brnMCBR1Serial;
                sourceInterface = "Loopback0";
                collectorIp = new Ipv4Address("172.17.101.141");
                collectorPort = new Integer(2055);
                masterIp = "local";
                hubLocation = new Ipv4Address("10.10.10.1");
                interfacePathPairs = null;

                // serial holds its last assignment, brnMCBR1Serial, so the host name and the
                // config model both come from that device.
                String hostName = sdfConfigManager.getDeviceInfo(serial).getHostName();
                // The model comes from the client cache; the editor below starts its changes from
                // it.
                configModel = configModelCache.loadValue(serial);

                // The editor keeps both the model it started from and the edited one; both are
                // later passed to the device update.
                ConfigEditor editor = new ConfigEditor(CONFIG_CHANGE_KIT, configModel);

                // A failure in this operation happens outside the inner try, so the outer handler
                // catches it and it is only logged, with nothing shown in the pane.
                editor.performChange(opFactory.makeAddEditIwanDomainEntityOp(iwanDomainEntity));

                StringBuffer buffer = new StringBuffer();

                // The OS type read from the edited model's capabilities selects which CLI syntax
                // the commands are generated in.
                CiscoOsType osType = editor.getConfigModel().getDeviceCapabilities().getOsType();

                try {

                    // Fills the buffer with the text of the editor's update commands; this is
                    // where the two exceptions handled below can arise.
                    ConfigUtils.generateCliCommands(editor.getUpdateCommands(), buffer, osType);

                    // The host name goes on the first line so the pane shows which device the
                    // commands are for, for example the host name, a newline, then the command
                    // lines.
                    final String cmds = hostName + "\n" + buffer.toString();

                    // The task runs off the event thread, so the pane is updated through
                    // invokeLater; it is cleared first, then given the new text.
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            textPane.setText("");
                            textPane.setText(cmds);
                            textPane.repaint();
                        }
                    });

                    // Reached only from Apply; Preview stops once the commands are shown.
                    if (saveToRouter) {
                        // The call returns the commands that failed, each paired with a string; an
                        // empty list means none failed. The dialog's parent window is passed as
                        // the owner for any dialogs it opens.
                        List<ImmutablePair<UpdateCommand, String>> failedCommands = services.getDeviceConfigManager().updateConfigAndReturnResults(
                                "Save IWAN Configuration", (Window) IwanDomainDebugPanel.this.getParent(), serial,
                                editor.getCleanConfigModel(), editor.getConfigModel(), false, false, false);

                        // An empty list shows "Successful!"; otherwise the failed pairs are
                        // appended after "failed..." using the list's toString.
                        final String result = failedCommands.isEmpty() ? "Successful!" : "failed...\n" + failedCommands;
                        SwingUtilities.invokeLater(new Runnable() {
                            @Override
                            public void run() {
                                JOptionPane.showMessageDialog(IwanDomainDebugPanel.this.getParent(), result);
                            }
                        });

                    }


                } catch (CliConfigureException cce) {
                    // Generation errors are logged, shown in the text pane and reported to the
                    // user.
                    LOGGER.error("Error configuring cli commands...", cce);
                    // The message replaces the preview text in the pane and is also shown in a
                    // dialog.
                    showCliError("Error configuring cli commands...\n" + cce.getMessage());
                } catch (InvalidConfigException ice) {
                    LOGGER.error("Invalid config when configuring cli commands...", ice);
                    showCliError("Invalid config when configuring cli commands...\n" + ice.getMessage());
                }

            } catch (Exception e) {
                LOGGER.error("", e);
            }

            return null;
        }

        /**
         * Runs on the event thread, overwriting whatever the pane held and then opening a modal
         * message over the parent window.
         */
        private void showCliError(final String message) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    textPane.setText(message);
                    JOptionPane.showMessageDialog(IwanDomainDebugPanel.this.getParent(), message);
                }
            });
        }

        @Override
        public void cancel() {
        }

    }
}
