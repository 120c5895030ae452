/*
 * Turns a NetFlow record that the user picked into a proposed ACL rule and opens a dialog for
 * adding that rule to the device's configuration. When a grab-entry event arrives, update builds
 * the rule from the flow's protocol, ports and IPv4 addresses. It then gets the device's config
 * model from the cache, or loads it behind a progress window if the cache has none. Finally it
 * wraps the model in an editor and shows the add-rule dialog, where Esc closes the dialog. Each
 * failed step shows a message on the main frame and stops the handler. The static validators,
 * transformer and update generator are shared by every instance.
 */
package com.melritix.lanet.client.ui.netflow.device;

import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.concurrent.AbandoningCancellable;
import com.melritix.commons.concurrent.Cancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.acl.util.AclUtility;
import com.melritix.lanet.client.core.netflow.event.NFGrabEntryEvent;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.ui.acl.AddExtendedRuleNFDialog;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
import com.melritix.lanet.common.core.netflow.util.NFEntryUtil;
import com.melritix.lanet.common.domain.device.DeviceSerial;
import com.melritix.lanet.commons.core.configmanager.SdfConfigManager;
import com.melritix.lanet.commons.core.deviceconfig.ex.ConfigException;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.CascadingTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeKit;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.RuleBasedTransformer;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.AclRule;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ChangeValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.ConfigValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.EntityValidator;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.RuleBasedValidator;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateFactory;
import com.melritix.lanet.commons.core.deviceconfig.update.GenericUpdateGenerator;
import com.melritix.lanet.commons.core.deviceconfig.update.UpdateGenerator;
import com.melritix.lanet.commons.core.ip.port.IpAddress;
import com.melritix.lanet.commons.device.vendor.os.CiscoOS;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv4WildcardAddress;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheUtils;
import com.melritix.lanet.commons.remote.netflow.NetFlowEntry;
import com.melritix.lanet.commons.ui.util.ApplyKeyListener;
import com.melritix.lanet.commons.util.pubsub.ModelEvent;
import com.melritix.lanet.commons.util.pubsub.ModelSubscriber;

import java.awt.BorderLayout;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.EnumSet;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NFDeviceAcl implements ModelSubscriber {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * These three ACL rules feed the warning config validator and the entity and change
     * validators, while the main config validator is built with an empty rule set.
     */
    private static final EnumSet<RuleBasedValidator.Rule> rules = EnumSet.of(RuleBasedValidator.Rule.REQUIRE_VALID_ACL_ID, RuleBasedValidator.Rule.REQUIRE_VALID_ACL_REMARK, RuleBasedValidator.Rule.REQUIRE_VALID_ACL_RULE);
    private static final ConfigValidator CONFIG_VALIDATOR = new RuleBasedValidator(EnumSet.noneOf(RuleBasedValidator.Rule.class));
    private static final ConfigValidator WARNING_CONFIG_VALIDATOR = new RuleBasedValidator(rules);
    private static final EntityValidator ENTITY_VALIDATOR = new RuleBasedValidator(rules);
    private static final ChangeValidator CHANGE_VALIDATOR = new RuleBasedValidator(rules);
    private static final ChangeTransformer CHANGE_TRANSFORMER = new RuleBasedTransformer(new CascadingTransformer());
    private static final UpdateGenerator UPDATE_GENERATOR = new GenericUpdateGenerator(CONFIG_VALIDATOR, new GenericUpdateFactory());
    /**
     * Every ConfigEditor created in update is built on this one kit, so the transformer, all four
     * validators and the update generator are shared by every instance and every dialog.
     */
    private static final ConfigChangeKit CONFIG_CHANGE_KIT = new ConfigChangeKit(CHANGE_TRANSFORMER, ENTITY_VALIDATOR, CHANGE_VALIDATOR, CONFIG_VALIDATOR, WARNING_CONFIG_VALIDATOR, UPDATE_GENERATOR);

    private final ConfigModelCache configModelCache;
    private final SdfConfigManager sdfConfigManager;
    private final ClientServices services;
    private final JFrame mainFrame;

    /**
     * The rule dialog is owned by this frame, while messages and the progress window are shown on
     * mainFrame, which comes from the client actions.
     */
    private JFrame parent;

    public NFDeviceAcl(JFrame parent, ClientServices clientServices) {

        // Only clientServices is checked for null, and the check runs before any getter is called
        // on it; parent is stored as given.
        ValidationUtils.checkNull(clientServices);

        this.configModelCache = clientServices.getConfigModelCache();
        this.sdfConfigManager = clientServices.getSdfConfigManager();
        this.services = clientServices;
        this.parent = parent;
        this.mainFrame = clientServices.getClientActions().getMainFrame();
    }


    /**
     * Matches only the exact NFGrabEntryEvent class, because it compares getClass rather than
     * using instanceof, so subclasses and all other events are ignored.
     */
    public void update(ModelEvent event) {
        if (event.getClass() == NFGrabEntryEvent.class) {
            final NFGrabEntryEvent nfEvent = (NFGrabEntryEvent) event;
            final NetFlowEntry netFlowEntry = nfEvent.getNetFlowEntry();
            if (netFlowEntry == null) {
                LOGGER.error("Unable to select flow record.");
                JOptionPane.showMessageDialog(this.mainFrame, "Unable to select flow record.");
                return;
            }

            final String routerName = nfEvent.getRouterName();
            final DeviceSerial serial = nfEvent.getDeviceSerial();

            AclRule.PortSpec sourcePortSpec = null;
            AclRule.PortSpec destPortSpec = null;

            // Port specs are built only when the protocol index equals the TCP or UDP value, and
            // for any other protocol both stay null. A negative port also gives a null spec;
            // otherwise the spec is EQUAL with that single port. For example, a TCP flow from port
            // 51000 to port 443 gives EQUAL 51000 and EQUAL 443, while an ICMP flow gives no port
            // specs.
            final int protocolIndex = NFEntryUtil.getProtocolIndex(netFlowEntry);
            if (protocolIndex == StandardIpProtocol.TCP.getValue() || protocolIndex == StandardIpProtocol.UDP.getValue()) {
                final int sourcePort = NFEntryUtil.getSourcePort(netFlowEntry);
                final int destPort = NFEntryUtil.getDestinationPort(netFlowEntry);
                if (sourcePort < 0) {
                    sourcePortSpec = null;
                } else {
                    sourcePortSpec = new AclRule.PortSpec(AclRule.PortSpec.MatchType.EQUAL, new Integer[]{sourcePort});
                }
                if (destPort < 0) {
                    destPortSpec = null;
                } else {
                    destPortSpec = new AclRule.PortSpec(AclRule.PortSpec.MatchType.EQUAL, new Integer[]{destPort});
                }
            }

            // The source is checked before the destination, so a flow with neither address present
            // reports only the missing source.
            final IpAddress sourceIp = NFEntryUtil.getSourceIp(netFlowEntry);
            if (sourceIp == null) {
                LOGGER.error("Source IP address must exist");
                JOptionPane.showMessageDialog(this.mainFrame, "Can only create ACLs for flows with source IP's");
                return;
            }

            if (!sourceIp.isIpv4Compatible()) {
                LOGGER.error("Source IP address is not IPv4 compatible: " + sourceIp);
                JOptionPane.showMessageDialog(this.mainFrame, "Can only create ACLs for IPv4 based flows");
                return;
            }

            final IpAddress destIp = NFEntryUtil.getDestinationIp(netFlowEntry);
            if (destIp == null) {
                LOGGER.error("Destination IP address must exist");
                JOptionPane.showMessageDialog(this.mainFrame, "Can only create ACLs for flows with destination IP's");
                return;
            }

            if (!destIp.isIpv4Compatible()) {
                LOGGER.error("Destination IP address is not IPv4 compatible: " + destIp);
                JOptionPane.showMessageDialog(this.mainFrame, "Can only create ACLs for IPv4 based flows");
                return;
            }

            // Both addresses become wildcard addresses built from their IPv4 form, and the
            // protocol is wrapped from the same index used for the port check. Every trailing
            // argument is null.
            final AclRule rule = new AclRule(true, new Ipv4WildcardAddress(sourceIp.getIpv4Address()), new Ipv4WildcardAddress(destIp.getIpv4Address()),
                    new IpProtocol(protocolIndex), sourcePortSpec, destPortSpec, null, null, null, null, null, null, null);

            ConfigModel configModel = null;
            try {
                // A ConfigException is logged and treated like a cache miss, so the code falls
                // through to loading the config from the device.
                configModel = ConfigModelCacheUtils.getCachedConfigModel(this.configModelCache, serial, false);
            } catch (ConfigException ce) {
                LOGGER.warn("Unable to get device Cache=" + ce);
                configModel = null;
            }

            if (configModel == null) {
                // The loader is wrapped in an AbandoningCancellable and run under a progress
                // window on mainFrame, and its result is cast to ConfigModel. Any exception shows
                // two messages: a short one naming the router, then an error panel with the
                // exception text. configModel stays null in that case, so no dialog opens.
                try {
                    // Need to download the running config
                    final Cancellable cancellable = new AbandoningCancellable(ConfigModelCacheUtils.makeCallableConfigModelLoader(
                            this.configModelCache,
                            serial,
                            false));
                    configModel = (ConfigModel) UiUtils.runWithProgressWindow(
                            cancellable,
                            this.mainFrame,
                            "Loading ACL Configuration..."
                    );
                } catch (Exception ex) {
                    LOGGER.warn("Unable to load config model from running-config", ex);

                    JOptionPane.showMessageDialog(this.mainFrame, "Unable to load acls on " + routerName);
                    MultilineLabel label = new MultilineLabel("Device error in parsing running-config:\n" + ex.getMessage());
                    // Fixing the label at 50 columns lets long parse errors wrap instead of
                    // widening the message box.
                    label.setColumns(50);
                    JPanel panel = new JPanel(new BorderLayout());
                    panel.add(label, BorderLayout.CENTER);
                    JOptionPane.showMessageDialog(this.mainFrame, panel, "Error Loading ACLs", JOptionPane.ERROR_MESSAGE);
                }
            }

            if (configModel != null) {
                // deviceInfo can be null; it is still passed to the dialog, and the multiple-port
                // check below is then skipped.
                DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(serial);

                final ConfigEditor editor = new ConfigEditor(CONFIG_CHANGE_KIT, configModel);

                // Multiple-port support stays false unless device info exists and its OS version
                // is of the OS type checked here, in which case AclUtility decides it from that
                // version.
                boolean supportsMultiplePorts = false;
                if (deviceInfo != null && deviceInfo.getIosVersion() instanceof CiscoOS) {
                    supportsMultiplePorts = AclUtility.iosSupportsMultiplePorts((CiscoOS) deviceInfo.getIosVersion());
                }

                final AddExtendedRuleNFDialog addRuleDialog = new AddExtendedRuleNFDialog(this.services,
                        this.parent, deviceInfo, editor, rule, supportsMultiplePorts, editor.getConfigModel());
                // The dialog is packed before it is centered, so its final size is known when its
                // position is computed.
                addRuleDialog.pack();
                SDFGUIHelper.centerWindowOnParent(addRuleDialog);

                // The listener goes on the dialog and on every child component, so Esc works
                // whichever component has focus.
                EscKeyListener keyListener = new EscKeyListener(addRuleDialog);
                addRuleDialog.addKeyListener(keyListener);
                ApplyKeyListener.applyListenerToAllComponents(addRuleDialog, keyListener);

                addRuleDialog.setVisible(true);
            }
        }
    }

    /**
     * Disposes the given dialog when Esc is pressed and does nothing else.
     */
    private static class EscKeyListener extends KeyAdapter {

        private final JDialog dialog;

        public EscKeyListener(JDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void keyPressed(KeyEvent e) {
            // Esc closes the dialog
            if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
                this.dialog.dispose();
            }
        }
    }
}
