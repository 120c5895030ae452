/*
 * Turns a flow chosen in the netflow system view into a proposed extended ACL rule and opens the
 * rule dialog for that flow's device. The update method acts only on NFSystemGrabBeanEvent. It
 * checks the ports and IPv4 addresses and builds an AclRule. It then gets the device's ConfigModel
 * from the cache or, on a miss, loads it under a progress window. The model, the device info and a
 * ConfigEditor over the shared static change kit go to AddExtendedRuleNFDialog. One static field
 * holds the open dialog, so each accepted event disposes the previous dialog before showing a new
 * one.
 */
package com.melritix.lanet.client.ui.netflow.system;

import com.jidesoft.swing.MultilineLabel;
import com.melritix.commons.concurrent.AbandoningCancellable;
import com.melritix.commons.ui.UiUtils;
import com.melritix.commons.util.ValidationUtils;
import com.melritix.lanet.client.core.acl.util.AclUtility;
import com.melritix.lanet.client.core.netflow.event.NFSystemGrabBeanEvent;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.client.core.topology.netflow.model.flow.SystemFlow;
import com.melritix.lanet.client.ui.acl.AddExtendedRuleNFDialog;
import com.melritix.lanet.client.ui.util.SDFGUIHelper;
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
import com.melritix.lanet.commons.device.vendor.os.CiscoOS;
import com.melritix.lanet.commons.domain.device.DeviceInfo;
import com.melritix.lanet.commons.domain.ip.IpProtocol;
import com.melritix.lanet.commons.domain.ip.Ipv4WildcardAddress;
import com.melritix.lanet.commons.domain.ip.StandardIpProtocol;
import com.melritix.lanet.commons.model.cache.ConfigModelCache;
import com.melritix.lanet.commons.model.cache.ConfigModelCacheUtils;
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

public class NFSystemAcl implements ModelSubscriber {
    private final static Logger LOGGER = LogManager.getLogger();

    /**
     * Static, so it is shared by every instance; update disposes whatever it holds before
     * replacing it, which keeps at most one of these dialogs open.
     */
    private static AddExtendedRuleNFDialog dialog;
    /**
     * This rule set feeds the warning, entity and change validators below; CONFIG_VALIDATOR
     * deliberately gets none of these rules.
     */
    private static final EnumSet<RuleBasedValidator.Rule> rules = EnumSet.of(RuleBasedValidator.Rule.REQUIRE_VALID_ACL_ID, RuleBasedValidator.Rule.REQUIRE_VALID_ACL_REMARK, RuleBasedValidator.Rule.REQUIRE_VALID_ACL_RULE);
    /**
     * Built from an empty rule set, so it applies none of the rules above; it serves both as the
     * update generator's validator and as the kit's config validator.
     */
    private static final ConfigValidator CONFIG_VALIDATOR = new RuleBasedValidator(EnumSet.<RuleBasedValidator.Rule>noneOf(RuleBasedValidator.Rule.class));
    private static final ConfigValidator WARNING_CONFIG_VALIDATOR = new RuleBasedValidator(rules);
    private static final EntityValidator ENTITY_VALIDATOR = new RuleBasedValidator(rules);
    private static final ChangeValidator CHANGE_VALIDATOR = new RuleBasedValidator(rules);
    private static final ChangeTransformer CHANGE_TRANSFORMER = new RuleBasedTransformer(new CascadingTransformer());
    private static final UpdateGenerator UPDATE_GENERATOR = new GenericUpdateGenerator(CONFIG_VALIDATOR, new GenericUpdateFactory());
    /**
     * Bundles the transformer, validators and update generator; because it is static, every
     * ConfigEditor created in update works with these same instances.
     */
    private static final ConfigChangeKit CONFIG_CHANGE_KIT = new ConfigChangeKit(CHANGE_TRANSFORMER, ENTITY_VALIDATOR, CHANGE_VALIDATOR, CONFIG_VALIDATOR, WARNING_CONFIG_VALIDATOR, UPDATE_GENERATOR);

    private final ClientServices services;

    private final JFrame mainFrame;
    private final ConfigModelCache configModelCache;
    private final SdfConfigManager sdfConfigManager;


    public NFSystemAcl(ClientServices clientServices) {
        ValidationUtils.checkNull(clientServices);
       services = clientServices;
        sdfConfigManager = clientServices.getSdfConfigManager();
        configModelCache = clientServices.getConfigModelCache();
        // The main frame is the parent of every message box, the progress window and the rule
        // dialog shown by update.
        mainFrame = clientServices.getClientActions().getMainFrame();
    }

    @Override
    public void update(ModelEvent event) {
        // Compares exact classes, so subclasses of NFSystemGrabBeanEvent and every other event
        // type are ignored.
        if (event.getClass() == NFSystemGrabBeanEvent.class) {
            NFSystemGrabBeanEvent nfEvent = (NFSystemGrabBeanEvent) event;
            final SystemFlow flow = nfEvent.getFlow();
            final String routerName = nfEvent.getRouterName();
            final DeviceSerial serial = nfEvent.getDeviceSerial();

            // Ports stay null for any protocol other than TCP or UDP, so such a rule is built with
            // no port match.
            AclRule.PortSpec srcPort = null;
            AclRule.PortSpec dstPort = null;
            if( flow.getProtocolIndex() == StandardIpProtocol.TCP.getValue() || flow.getProtocolIndex() == StandardIpProtocol.UDP.getValue()) {
                int srcPortNumber = flow.getSrcPort();
                int destPortNumber = flow.getDestPort();
                // A port of -1 stops the whole action with a message if it is on either side, so
                // no rule or dialog is produced.
                if( srcPortNumber==-1 || destPortNumber==-1) {
                    JOptionPane.showMessageDialog(mainFrame,
                            "Can only create ACLs for flows with valid source and destination ports");
                    return;
                }
                // Each port becomes a single-value EQUAL match, e.g. source 51000 and destination
                // 443 give one-element arrays {51000} and {443}.
                srcPort = new AclRule.PortSpec(AclRule.PortSpec.MatchType.EQUAL, new Integer[]{srcPortNumber});
                dstPort = new AclRule.PortSpec(AclRule.PortSpec.MatchType.EQUAL, new Integer[]{destPortNumber});
            }

            // Source and destination are checked separately so the log names the failing side; the
            // getIpv4Address calls when building the rule depend on both checks passing.
            if( !flow.getSourceIpAddressBean().getIpAddress().isIpv4Compatible()) {
                LOGGER.error("Source IP address is not IPv4 compatible: "+flow.getSourceIpAddressBean().getIpAddress());
                JOptionPane.showMessageDialog(mainFrame,
                        "Can only create ACLs for IPv4 based flows");
                return;
            }
            if( !flow.getDestinationIpAddressBean().getIpAddress().isIpv4Compatible()) {
                LOGGER.error("Destination IP address is not IPv4 compatible: "+flow.getDestinationIpAddressBean().getIpAddress());
                JOptionPane.showMessageDialog(mainFrame,
                        "Can only create ACLs for IPv4 based flows");
                return;
            }

            // Each wildcard address is built from one flow address, and the seven trailing nulls
            // leave the rule's remaining optional fields unset.
            final AclRule rule = new AclRule(true,
                    new Ipv4WildcardAddress(flow.getSourceIpAddressBean().getIpAddress().getIpv4Address()),
                    new Ipv4WildcardAddress(flow.getDestinationIpAddressBean().getIpAddress().getIpv4Address()),
                    new IpProtocol(flow.getProtocolIndex()),
                    srcPort,
                    dstPort,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    null
            );

            ConfigModel configModel = null;
            try {
                // A ConfigException here is only logged and treated like a cache miss, which sends
                // control to the loader below.
                configModel = ConfigModelCacheUtils.getCachedConfigModel(configModelCache, serial,false);
            } catch (ConfigException ce) {
                LOGGER.warn("Unable to get device Cache="+ce);
                configModel = null;
            }

            if( configModel==null) {
                try {
                    // The loader runs wrapped in AbandoningCancellable under a progress window
                    // with the given title, and its result is cast to ConfigModel; the same false
                    // flag as the cache lookup is passed through.
                    configModel = (ConfigModel) UiUtils.runWithProgressWindow(
                            new AbandoningCancellable(ConfigModelCacheUtils.makeCallableConfigModelLoader(configModelCache, serial,false)),
                            mainFrame,
                            "Loading ACL Configuration...");
                } catch( Exception ex) {
                    // Any loader failure shows two messages, first one naming the router and then
                    // the exception text in a panel; configModel stays null, so no dialog opens.
                    LOGGER.warn("Unable to load config model from running-config",ex);
                    JOptionPane.showMessageDialog(mainFrame,
                            "Unable to load acls on "+routerName);
                    MultilineLabel label = new MultilineLabel("Device error in parsing running-config:\n"+ex.getMessage());
                    // Fixing the column count makes long parser messages wrap inside the error
                    // panel instead of stretching it.
                    label.setColumns(50);
                    JPanel panel = new JPanel(new BorderLayout());
                    panel.add(label, BorderLayout.CENTER);
                    JOptionPane.showMessageDialog(mainFrame, panel, "Error Loading ACLs",
                            JOptionPane.ERROR_MESSAGE);
                }
            }

            if( configModel!=null ) {

                // deviceInfo may be null; the check below tolerates that, and the dialog receives
                // it as is.
                final DeviceInfo deviceInfo = sdfConfigManager.getDeviceInfo(serial);

                final ConfigEditor editor = new ConfigEditor(CONFIG_CHANGE_KIT, configModel);

                //Get IOS Precondition check for multiple ports
                boolean supportsMultiplePorts = false;
                // Multiple-port support stays false unless device info exists and its OS version
                // is a CiscoOS, in which case AclUtility decides.
                if (deviceInfo != null && deviceInfo.getIosVersion() instanceof CiscoOS) {
                    supportsMultiplePorts = AclUtility.iosSupportsMultiplePorts((CiscoOS) deviceInfo.getIosVersion());
                }

                // Dispose of the earlier dialog before the static field is overwritten.
                if ( dialog != null) {
                    dialog.dispose();
                    dialog=null;
                }

                // The dialog receives the editor and also the editor's own config model, so both
                // refer to the model the editor wraps.
                dialog = new AddExtendedRuleNFDialog(services, mainFrame, deviceInfo, editor, rule, supportsMultiplePorts, editor.getConfigModel());
                dialog.pack();
                SDFGUIHelper.centerWindowOnParent(dialog);
                // The listener goes on the dialog and on every component inside it, so Escape
                // closes the dialog whichever component has focus.
                final EscKeyListener keyListener = new EscKeyListener(dialog);
                dialog.addKeyListener(keyListener);
                ApplyKeyListener.applyListenerToAllComponents(dialog,keyListener);
                dialog.setVisible(true);
            }
        }
    }

    /**
     * Closes the dialog it was built with when the Escape key is pressed; the character code of
     * Escape equals VK_ESCAPE, so the cast comparison matches it.
     */
    private static class EscKeyListener extends KeyAdapter {
        private final JDialog dialog;

        public EscKeyListener(final JDialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void keyPressed(KeyEvent e) {
            if( e.getKeyChar() == (char)KeyEvent.VK_ESCAPE ) {
                dialog.dispose();
            }
        }
    }

}
