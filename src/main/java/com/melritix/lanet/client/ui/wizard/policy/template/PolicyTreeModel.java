/*
 * Builds a Swing tree model that shows a QoS policy as a hierarchy for the policy template wizard,
 * and supplies the cell renderer that draws it. The static builders walk the PolicyModel from the
 * named policy down to its class mappings, then to each mapping's features, nested child policies
 * and match statements. Each node can carry the PolicyConflictResolution whose source entity
 * matches it, and that resolution adds a suffix to the node's label. The renderer then shows
 * conflicted nodes in red. Feature nodes turn their entity into text through the overloaded
 * getDisplayString helpers, which pick the format from the entity's type or rate unit.
 */
package com.melritix.lanet.client.ui.wizard.policy.template;

import com.melritix.commons.ui.UiResources;
import com.melritix.lanet.commons.core.deviceconfig.model.ClassModel;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModelUtils;
import com.melritix.lanet.commons.core.deviceconfig.model.EntityRef;
import com.melritix.lanet.commons.core.deviceconfig.model.MappingModel;
import com.melritix.lanet.commons.core.deviceconfig.model.PolicyModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ClassBasedQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CompressionHeaderIp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.CosMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DiscardClassMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Drop;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.DscpMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.IpPrecedenceMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Marking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.MatchStatement;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.NexusQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.PriorityQueueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.QosGroupMarking;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Queueing;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.RandomDetect;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Shaping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.UnknownFeature;
import com.melritix.lanet.commons.core.deviceconfig.model.validate.PolicyConflictResolution;
import com.melritix.lanet.commons.core.ip.port.Dscp;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.domain.ip.StandardDscp;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Color;
import java.awt.Component;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellRenderer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The tree is built once, in the constructor, and is not rebuilt when the PolicyModel or the
 * resolution list changes later.
 */
public class PolicyTreeModel extends DefaultTreeModel {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Icons are loaded once, when the class is loaded, and are shared by every node; nodes hand
     * them out through getIcon.
     */
    private static final Icon POLICY_ICON = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy.png");
    private static final Icon NESTED_POLICY_ICON = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_hierarchical.png");
    private static final Icon CLASS_ICON = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class.png");
    private static final Icon MATCH_STATEMENT_ICON = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/match.png");
    private static final Icon FEATURE_ICON = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/collapse.png");

    /**
     * Collator-based ordering used to sort nested child policies by name, so they are ordered by
     * the platform's primary collation rather than by raw character codes.
     */
    private static final Comparator<Object> POLICY_COMPARATOR = Utils.getPrimaryCollator();

    /**
     * The root is the policy named by the model itself; every nested policy below it is reached
     * through the nestings of its class mappings.
     */
    public PolicyTreeModel(PolicyModel model, List<PolicyConflictResolution> resolutions) {
        super(makePolicyTree(model, model.getPolicyName(), resolutions));
    }

    /**
     * Builds a policy node with one class subtree per mapping of policyName, in the order the
     * model returns them. It recurses through makeClassTree for nested policies. All three
     * arguments are required and are checked up front, so a missing one fails with
     * IllegalArgumentException before any node is made.
     */
    private static MutableTreeNode makePolicyTree(PolicyModel model,
                                                  String policyName,
                                                  List<PolicyConflictResolution> resolutions) {
        if (model == null) {
            throw new IllegalArgumentException("model is null");
        }
        if (policyName == null) {
            throw new IllegalArgumentException("policyName is null");
        }
        if (resolutions == null) {
            throw new IllegalArgumentException("resolutions is null");
        }

        PolicyNode policyNode = new PolicyNode(policyName);

        // Only the first resolution whose source entity equals this policy's reference is
        // attached; later duplicates are ignored because of the break.
        EntityRef ref = EntityRef.forPolicy(policyName);
        for (PolicyConflictResolution resolution : resolutions) {
            if (resolution.getSourceEntity().equals(ref)) {
                policyNode.setConflictResolution(resolution);
                break;
            }
        }

        for (Mapping mapping : model.getMappingsForPolicy(policyName)) {
            policyNode.add(makeClassTree(model, mapping, resolutions));
        }

        return policyNode;
    }

    /**
     * Builds the subtree for one class mapping. Its children are added in a fixed order: markings,
     * queueings, policing, shaping, IP header compression, random detect, drop, unknown features,
     * nested policies sorted by name, the class's match statements, and finally the match
     * statements that a resolution marks as not copied.
     */
    private static MutableTreeNode makeClassTree(PolicyModel model,
                                                 Mapping mapping,
                                                 List<PolicyConflictResolution> resolutions) {
        if (model == null) {
            throw new IllegalArgumentException("model is null");
        }
        if (mapping == null) {
            throw new IllegalArgumentException("mapping is null");
        }
        if (resolutions == null) {
            throw new IllegalArgumentException("resolutions is null");
        }

        String className = mapping.getClassName();

        ClassNode classNode = new ClassNode(className);

        // The class resolution is found the same way as the policy one: the first resolution whose
        // source entity equals the class reference wins.
        EntityRef ref = EntityRef.forClass(className);
        for (PolicyConflictResolution resolution : resolutions) {
            if (resolution.getSourceEntity().equals(ref)) {
                classNode.setConflictResolution(resolution);
                break;
            }
        }

        MappingModel mappingModel = model.getMappingModelForMapping(mapping);

        // Markings, queueings and unknown features can be many per mapping and are added in list
        // order; the single-valued features below are added only when present, so an absent
        // feature leaves no node.
        for (Marking marking : mappingModel.getMarkings()) {
            classNode.add(new FeatureNode(marking));
        }
        for (Queueing queueing : mappingModel.getQueueings()) {
            classNode.add(new FeatureNode(queueing));
        }
        if (mappingModel.getPolicing() != null) {
            classNode.add(new FeatureNode(mappingModel.getPolicing()));
        }
        if (mappingModel.getShaping() != null) {
            classNode.add(new FeatureNode(mappingModel.getShaping()));
        }
        if (mappingModel.getCompressionHeaderIp() != null) {
            classNode.add(new FeatureNode(mappingModel.getCompressionHeaderIp()));
        }
        if (mappingModel.getRandomDetect() != null) {
            classNode.add(new FeatureNode(mappingModel.getRandomDetect()));
        }
        if (mappingModel.getDrop() != null) {
            classNode.add(new FeatureNode(mappingModel.getDrop()));
        }
        for (UnknownFeature feature : mappingModel.getUnknownFeatures()) {
            classNode.add(new FeatureNode(feature));
        }

        // The nestings are sorted on a copy, so the collection returned by the model keeps its own
        // order. The comparator orders them by child policy name only.
        List<Nesting> nestings = new ArrayList<>(model.getNestingsForMapping(mapping));
        Collections.sort(nestings, new Comparator<Nesting>() {
            @Override
            public int compare(Nesting o1, Nesting o2) {
                return POLICY_COMPARATOR.compare(o1.getChildPolicyName(), o2.getChildPolicyName());
            }
        });

        // Each nested policy becomes a full policy subtree under this class node. Because its
        // parent is a ClassNode, it is drawn with the nested-policy icon.
        for (Nesting nesting : nestings) {
            classNode.add(makePolicyTree(model, nesting.getChildPolicyName(), resolutions));
        }

        // Match statements come from the class definition rather than from the mapping, so every
        // mapping of the same class shows the same matches.
        ClassModel classModel = model.getClassModel(className);
        for (MatchStatement match : classModel.getMatchStatements()) {
            MatchStatementNode matchNode = new MatchStatementNode(match);

            // A match statement is tied to a resolution by content, not by position. The
            // resolution's index is looked up in the resolution's own source model, and the
            // statement found there is compared with this match using equals.
            for (PolicyConflictResolution resolution : resolutions) {
                EntityRef sourceEntity = resolution.getSourceEntity();
                PolicyModel sourceModel = resolution.getSourceModel();

                // The type check runs first, so getIndex is only used for match-statement
                // references. The name check keeps resolutions for other classes from being looked
                // up in this class.
                if (sourceEntity.getType().equals(EntityRef.Type.MATCH_STATEMENT)
                        && sourceEntity.getName().equals(className)
                        && sourceModel.getClassModel(className).getMatchStatements().get(sourceEntity.getIndex()).equals(match)) {
                    matchNode.setConflictResolution(resolution);
                    break;
                }
            }

            classNode.add(matchNode);
        }
        // Match statements that a resolution marks as OTHER_DONT_COPY are shown as extra nodes.
        // They are read from the resolution's source model, so statements that are not in the
        // target class still appear, labelled as not applied.
        for (PolicyConflictResolution resolution : resolutions) {
            if (resolution.getType().equals(PolicyConflictResolution.Type.OTHER_DONT_COPY)) {
                EntityRef sourceEntity = resolution.getSourceEntity();
                PolicyModel sourceModel = resolution.getSourceModel();

                if (sourceEntity.getType().equals(EntityRef.Type.MATCH_STATEMENT)
                        && sourceEntity.getName().equals(className)) {
                    MatchStatement match = sourceModel.getClassModel(className).getMatchStatements().get(sourceEntity.getIndex());
                    MatchStatementNode matchNode = new MatchStatementNode(match);

                    matchNode.setConflictResolution(resolution);

                    classNode.add(matchNode);
                }
            }
        }

        return classNode;
    }

    /**
     * A null marking gives an empty label. Every other marking type must be one of the cases
     * below. For example, a CoS marking with value 3 reads "Marking: CoS 3".
     */
    private static String getDisplayString(Marking marking) {
        if (marking == null) {
            return "";
        }

        switch (marking.getType()) {
            case IP_PRECEDENCE:
                return String.format("Marking: Precedence \"%s\"", ((IpPrecedenceMarking) marking).getIpPrecedenceValue());
            case DSCP:
                Dscp dscp = ((DscpMarking) marking).getDscp();
                StandardDscp standardDscp = dscp.getStandardDscp();
                // A DSCP value that maps to a standard code point is shown by that code point's
                // display name. Any other value is shown as its plain number, for example
                // "Marking: DSCP \"13\"".
                String value = standardDscp != null
                        ? standardDscp.getDisplayName()
                        : String.valueOf(dscp.getValue());
                return String.format("Marking: DSCP \"%s\"", value);
            case ATMCLP:
                return "Marking: atm-clp";
            case FRDE:
                return "Marking: fr-de";
            case COS:
                return "Marking: CoS " + ((CosMarking) marking).getCos().getValue();
            case DISCARD_CLASS:
                return "Marking: Discard Class " + ((DiscardClassMarking) marking).getDiscardClass();
            case QOS_GROUP:
                return "Marking: QoS Group " + ((QosGroupMarking) marking).getQosGroup();
            // A marking type added to the model without a case here makes rendering throw, so new
            // types need a matching branch.
            default:
                throw new RuntimeException("unhandled marking type: " + marking.getType());
        }
    }

    /**
     * Like the marking formatter, this returns an empty string for null. The rate text for
     * class-based, priority and Nexus queueing comes from the type-specific overloads.
     */
    private static String getDisplayString(Queueing queueing) {
        if (queueing == null) {
            return "";
        }

        switch (queueing.getType()) {
            case CLASS_BASED:
                return "Queueing: Class-based " + getDisplayString((ClassBasedQueueing) queueing);
            case PRIORITY:
                return "Queueing: Priority " + getDisplayString((PriorityQueueing) queueing);
            case FAIR:
                return "Queueing: Fair";
            case NEXUS:
                // Nexus queueing has no type word after the prefix. Its label is only "Queuing: "
                // followed by the rate, for example "Queuing: 20%".
                return "Queuing: " + getDisplayString((NexusQueueing) queueing);
            default:
                throw new RuntimeException("unhandled queueing type: " + queueing.getType());
        }
    }

    /**
     * Formats only the rate part, which the caller adds after "Queueing: Class-based ". With
     * PERCENT_REMAINING and rate 30 the full label is "Queueing: Class-based 30% rem.".
     */
    private static String getDisplayString(ClassBasedQueueing queueing) {
        if (queueing == null) {
            throw new IllegalArgumentException("queueing is null");
        }

        switch (queueing.getRateUnit()) {
            case KBPS:
                // NumberFormat.getNumberInstance uses the default locale, so grouping separators
                // follow it. Under an English locale, a rate of 1500000 shows as "1,500,000 Kbps".
                NumberFormat format = NumberFormat.getNumberInstance();
                format.setGroupingUsed(true);
                return format.format(queueing.getRate()) + " Kbps";
            case PERCENT:
                return queueing.getRate() + "%";
            case PERCENT_REMAINING:
                return queueing.getRate() + "% rem.";
            case REMAINING_RATIO:
                return "rem. ratio " + queueing.getRate();
            default:
                throw new RuntimeException("unhandled class-based queueing rate unit: " + queueing.getRateUnit());
        }
    }

    /**
     * A priority queue has either a rate or a level. When the rate unit is null, the rate is
     * ignored and the priority level is shown instead, for example "Queueing: Priority Level 1".
     */
    private static String getDisplayString(PriorityQueueing queueing) {
        if (queueing == null) {
            throw new IllegalArgumentException("queueing is null");
        }

        if (queueing.getRateUnit() != null) {
            switch (queueing.getRateUnit()) {
                case KBPS:
                    NumberFormat format = NumberFormat.getNumberInstance();
                    format.setGroupingUsed(true);
                    return format.format(queueing.getRate()) + " Kbps";
                case PERCENT:
                    return queueing.getRate() + "%";
                default:
                    throw new RuntimeException("unhandled priority queueing rate unit: " + queueing.getRateUnit());
            }
        } else {
            return "Level " + queueing.getPriorityLevel();
        }
    }

    /**
     * Any absolute unit is shown with the unit's own display name after the grouped number.
     * Percentage and ratio units use the same wording as class-based queueing.
     */
    private static String getDisplayString(NexusQueueing queueing) {
        if (queueing == null) {
            throw new IllegalArgumentException("queueing is null");
        }

        switch (queueing.getRateUnit()) {
            case KBPS:
            case BPS:
            case MBPS:
            case GBPS:
                String unit = queueing.getRateUnit().getDisplayName();
                NumberFormat format = NumberFormat.getNumberInstance();
                format.setGroupingUsed(true);
                return format.format(queueing.getRate()) + " " + unit;
            case PERCENT:
                return queueing.getRate() + "%";
            case PERCENT_REMAINING:
                return queueing.getRate() + "% rem.";
            case REMAINING_RATIO:
                return "rem. ratio " + queueing.getRate();
            default:
                throw new RuntimeException("unhandled Nexus queueing rate unit: " + queueing.getRateUnit());
        }
    }

    /**
     * Only the committed information rate is shown. Absolute units are grouped by locale, and
     * percent is shown as-is, for example "Policing: 10%".
     */
    private static String getDisplayString(Policing policing) {
        if (policing == null) {
            throw new IllegalArgumentException("policing is null");
        }

        switch (policing.getCirRateUnit()) {
            case BPS:
            case KBPS:
            case MBPS:
            case GBPS:
                String unit = policing.getCirRateUnit().getDisplayName();
                NumberFormat format = NumberFormat.getNumberInstance();
                format.setGroupingUsed(true);
                return "Policing: " + format.format(policing.getCirRate()) + " " + unit;
            case PERCENT:
                return "Policing: " + policing.getCirRate() + "%";
            default:
                throw new RuntimeException("unhandled policing rate unit: " + policing.getCirRateUnit());
        }
    }

    /**
     * Shaping accepts only BPS and PERCENT. BPS gets the literal suffix " bps" instead of the
     * unit's display name, for example "Shaping: 64,000 bps". Any other unit throws.
     */
    private static String getDisplayString(Shaping shaping) {
        if (shaping == null) {
            throw new IllegalArgumentException("shaping is null");
        }

        switch (shaping.getRateUnit()) {
            case BPS:
                NumberFormat format = NumberFormat.getNumberInstance();
                format.setGroupingUsed(true);
                return "Shaping: " + format.format(shaping.getRate()) + " bps";
            case PERCENT:
                return "Shaping: " + shaping.getRate() + "%";
            default:
                throw new RuntimeException("unhandled shaping rate unit: " + shaping.getRateUnit());
        }
    }

    /**
     * The label is the compression type's display name after a fixed prefix.
     */
    private static String getDisplayString(CompressionHeaderIp compressionHeaderIp) {
        if (compressionHeaderIp == null) {
            throw new IllegalArgumentException("compressionHeaderIp is null");
        }

        return "Compression: " + compressionHeaderIp.getType().getDisplayName();
    }

    /**
     * The label is the random-detect type's display name after the "WRED: " prefix.
     */
    private static String getDisplayString(RandomDetect randomDetect) {
        if (randomDetect == null) {
            throw new IllegalArgumentException("randomDetect is null");
        }

        return "WRED: " + randomDetect.getType().getDisplayName();
    }

    /**
     * A drop action has no parameters, so its label is fixed.
     */
    private static String getDisplayString(Drop drop) {
        if (drop == null) {
            throw new IllegalArgumentException("drop is null");
        }

        return "Drop all";
    }

    /**
     * The unparsed feature text is shown in quotes, so the user can see the configuration line
     * that was not understood.
     */
    private static String getDisplayString(UnknownFeature unknownFeature) {
        if (unknownFeature == null) {
            throw new IllegalArgumentException("unknownFeature is null");
        }
        return String.format("Unknown: \"%s\"", unknownFeature.getText());
    }

    /**
     * Common node type. It stores the model element as the Swing user object and holds an optional
     * conflict resolution that the label and the renderer's colours depend on.
     */
    static class BaseNode<E> extends DefaultMutableTreeNode {
        /**
         * Null means the node has no conflict, so it keeps its plain label and normal colours.
         */
        private PolicyConflictResolution conflictResolution;

        public BaseNode(E e) {
            super(e);
        }

        /**
         * An unchecked cast. It is correct as long as the user object is only set through the
         * constructor or setElement.
         */
        public E getElement() {
            return (E) getUserObject();
        }

        public void setElement(E e) {
            setUserObject(e);
        }

        /**
         * Null tells the renderer to show no icon; each subclass overrides this.
         */
        public Icon getIcon() {
            return null;
        }

        protected String getBaseDisplayName() {
            Object o = getUserObject();
            return (o != null) ? o.toString() : "";
        }

        /**
         * Appends the resolution outcome and its cause message to the base label. For example, a
         * class "voice" whose resolution is NAME_COLLISION_OVERWRITE with cause "exists" reads
         * "voice - Overwritten (exists)".
         */
        public String getDisplayName() {
            String base = getBaseDisplayName();
            if (conflictResolution == null) {
                return base;
            }

            StringBuilder buf = new StringBuilder();
            buf.append(base);
            if (conflictResolution != null) {
                buf.append(" - ");
                // Both the don't-copy and the ignore-collision outcomes read "Not applied". Any
                // resolution type not listed makes rendering of that node throw.
                switch (conflictResolution.getType()) {
                    case OTHER_DONT_COPY:
                    case NAME_COLLISION_IGNORE:
                        buf.append("Not applied (");
                        break;

                    case NAME_COLLISION_OVERWRITE:
                        buf.append("Overwritten (");
                        break;

                    default:
                        throw new RuntimeException("unhandled conflict resolution type: " + conflictResolution.getType());
                }
                buf.append(conflictResolution.getCauseMessage()).append(")");
            }
            return buf.toString();
        }

        public void setConflictResolution(PolicyConflictResolution conflictResolution) {
            this.conflictResolution = conflictResolution;
        }

        public PolicyConflictResolution getConflictResolution() {
            return conflictResolution;
        }
    }

    /**
     * The user object is the policy name, so the base label is just that name.
     */
    static class PolicyNode extends BaseNode<String> {
        public PolicyNode(String name) {
            super(name);
        }

        /**
         * Decided at draw time from the node's parent. The root policy has no parent and gets the
         * plain icon, and policies nested under a class get the hierarchical icon.
         */
        @Override
        public Icon getIcon() {
            return (getParent() instanceof ClassNode)
                    ? NESTED_POLICY_ICON
                    : POLICY_ICON;
        }
    }

    /**
     * The user object is the class name, which is shown unchanged as the base label.
     */
    static class ClassNode extends BaseNode<String> {
        public ClassNode(String name) {
            super(name);
        }

        @Override
        public Icon getIcon() {
            return CLASS_ICON;
        }
    }

    /**
     * The label comes from ConfigModelUtils rather than from toString of the statement.
     */
    static class MatchStatementNode extends BaseNode<MatchStatement> {
        public MatchStatementNode(MatchStatement match) {
            super(match);
        }

        @Override
        public Icon getIcon() {
            return MATCH_STATEMENT_ICON;
        }

        @Override
        public String getBaseDisplayName() {
            return ConfigModelUtils.getMatchStatementDisplayString(getElement());
        }
    }

    /**
     * Holds any feature entity. The label is chosen by checking its runtime class at draw time,
     * not when the node is built.
     */
    static class FeatureNode extends BaseNode<Object> {
        public FeatureNode(Object feature) {
            super(feature);
        }

        @Override
        public Icon getIcon() {
            return FEATURE_ICON;
        }

        /**
         * Each instanceof test picks the matching getDisplayString overload, so the non-null
         * checks in those overloads are never reached from here. A null or unrecognised element
         * falls through to "?".
         */
        @Override
        public String getBaseDisplayName() {
            Object feature = getElement();

            if (feature instanceof Marking) {
                return getDisplayString((Marking) feature);
            } else if (feature instanceof Queueing) {
                return getDisplayString((Queueing) feature);
            } else if (feature instanceof Policing) {
                return getDisplayString((Policing) feature);
            } else if (feature instanceof Shaping) {
                return getDisplayString((Shaping) feature);
            } else if (feature instanceof CompressionHeaderIp) {
                return getDisplayString((CompressionHeaderIp) feature);
            } else if (feature instanceof RandomDetect) {
                return getDisplayString((RandomDetect) feature);
            } else if (feature instanceof Drop) {
                return getDisplayString((Drop) feature);
            } else if (feature instanceof UnknownFeature) {
                return getDisplayString((UnknownFeature) feature);
            } else {
                return "?";
            }
        }
    }

    /**
     * Returns a new renderer on each call, so trees do not share one renderer instance.
     */
    public static TreeCellRenderer getRenderer() {
        return new NodeRenderer();
    }

    /**
     * Replaces the default toString text and leaf/folder icons with each node's own label and
     * icon. It marks nodes that carry a resolution with red.
     */
    private static class NodeRenderer extends DefaultTreeCellRenderer {
        /**
         * The base colours come from UiResources under the standard Swing tree keys, with the
         * second argument passed as a default colour.
         */
        private static final Color FOREGROUND = UiResources.getColor("Tree.textForeground", Color.BLACK);
        private static final Color BACKGROUND = UiResources.getColor("Tree.textBackground", Color.WHITE);
        private static final Color SELECTED_FOREGROUND = UiResources.getColor("Tree.selectionForeground", Color.WHITE);
        private static final Color SELECTED_BACKGROUND = UiResources.getColor("Tree.selectionBackground", Color.BLACK);

        /**
         * Unselected conflicted nodes get red text on the normal background. Selected ones keep
         * the selection text colour on a red background.
         */
        private static final Color IGNORED_FOREGROUND = Color.RED;
        private static final Color IGNORED_BACKGROUND = BACKGROUND;
        private static final Color CONFLICTED_SELECTED_FOREGROUND = SELECTED_FOREGROUND;
        private static final Color CONFLICTED_SELECTED_BACKGROUND = Color.RED;

        @Override
        public Component getTreeCellRendererComponent(JTree tree,
                                                      Object value,
                                                      boolean isSelected,
                                                      boolean isExpanded,
                                                      boolean isLeaf,
                                                      int row,
                                                      boolean hasFocus) {
            // The superclass call sets the inherited selected field from isSelected and returns
            // this renderer, which is a JLabel. That is why the cast below works and why the later
            // check can read selected.
            Component c = super.getTreeCellRendererComponent(tree, value, isSelected, isExpanded, isLeaf, row, hasFocus);

            boolean conflicted = false;
            // Nodes that are not BaseNode instances keep the superclass text and icon and are
            // coloured as unconflicted.
            if (value instanceof BaseNode && c instanceof JLabel) {
                DefaultTreeCellRenderer label = (DefaultTreeCellRenderer) c;

                BaseNode node = (BaseNode) value;

                PolicyConflictResolution resolution = node.getConflictResolution();
                conflicted = resolution != null;

                label.setIcon(node.getIcon());
                label.setText(node.getDisplayName());
            }

            // The colours are set on every call because the same component is reused for every
            // row. Leaving them out would let the colours of one row carry over to the next.
            if (selected) {
                c.setForeground(conflicted ? CONFLICTED_SELECTED_FOREGROUND : SELECTED_FOREGROUND);
                c.setBackground(conflicted ? CONFLICTED_SELECTED_BACKGROUND : SELECTED_BACKGROUND);
            } else {
                c.setForeground(conflicted ? IGNORED_FOREGROUND : FOREGROUND);
                c.setBackground(conflicted ? IGNORED_BACKGROUND : BACKGROUND);
            }

            return c;
        }
    }
}
