/*
 * Builds and keeps a Swing tree of policy-maps that mirrors a ConfigModel. The root's children are
 * every policy sorted by the primary collator, each policy's children are class nodes in mapping
 * order, and each class node holds leaf nodes for its nested policies. The constructor builds the
 * whole tree once from the editor's current model via makeNodes, then registers a Listener that
 * applies each later ChangeOp in place through DefaultTreeModel's insert, remove and nodeChanged
 * calls, so an attached JTree receives events. Nodes are found by exact node class and name,
 * either among direct children or across the whole tree, and NodeRenderer draws each node with the
 * node's own icon and red colors where it carries an unknown-element flag.
 */
package com.melritix.lanet.client.ui.configure;

import com.melritix.commons.ui.UiResources;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ChangeOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeEvent;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigChangeListener;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ConfigEditor;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddPolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.AddServicePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.InsertMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.MoveMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveMappingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveNestingOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemovePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RemoveServicePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenameClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.RenamePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplaceClassOp;
import com.melritix.lanet.commons.core.deviceconfig.model.change.ops.ReplacePolicyOp;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Mapping;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Nesting;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.Policy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.core.qos.policymap.PolicyMapType;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Color;
import java.awt.Component;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;

@SuppressWarnings("serial")
class PolicyTreeModel extends DefaultTreeModel {

    private static final String DEFAULT_CLASS_NAME = "class-default";

    /**
     * Icons picked by PolicyNode.getIcon and ClassNode.getIcon; they are loaded once per class
     * load and shared by every node.
     */
    private static final Icon QOS_POLICY_ICON
        = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy.png");
    private static final Icon QUEUING_POLICY_ICON
        = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/queuing-policy.png");
    private static final Icon NESTED_POLICY_ICON
        = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_hierarchical.png");
    private static final Icon SERVICE_POLICY_ICON
        = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/service_policy.png");
    private static final Icon CLASS_ICON
        = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/class.png");

    /**
     * A Collator is a Comparator<Object>, so it can sort the name lists in makeNodes; the listener
     * fetches a collator from the same method for incremental inserts so that both orderings
     * agree.
     */
    private static final Comparator<Object> policyComparator = Utils.getPrimaryCollator();

    /**
     * Kept only so the listener can read the editor's current model when a policy is added.
     */
    private final ConfigEditor editor;

    /**
     * makeNodes is static because super must receive the root before this instance exists; the
     * listener is added only after the tree is built, so it only ever sees changes made after
     * construction.
     */
    public PolicyTreeModel(ConfigEditor editor) {
        super(makeNodes(editor.getConfigModel()));
        this.editor = editor;
        editor.addConfigChangeListener(new Listener());
    }

    /**
     * Every policy name in the model gets a top-level node, including policies also nested under a
     * class, so one policy can appear once at top level plus once per nesting. Class nodes keep
     * the order of getMappingsForPolicy and are not sorted, which is the order the indexes of
     * InsertMappingOp and MoveMappingOp refer to.
     */
    private static TreeNode makeNodes(ConfigModel model) {
        
        // The root's user object is null and it is not a ClassNode, which is how
        // PolicyNode.getIcon tells its children apart from nested policies.
        BaseNode<Object> root = new BaseNode<Object>(null);

        List<String> policies = new ArrayList<String>(model.getPolicyNames());
        Collections.sort(policies, policyComparator);

        // For all policy-maps, create a node labeled with the policy-map name.
        for (String policyName : policies) {
            
            PolicyNode policyNode = new PolicyNode(policyName, model.getPolicy(policyName).getType());
            
            policyNode.setServicePolicy(model.isPolicyServicePolicy(policyName));
            policyNode.setHasUnknownElement(model.getPolicy(policyName).isHasUnknownElement());

            root.add(policyNode);

            // For all classes directly present in a policy-map, create a node labeled with
            // the class name.
            
            for (Mapping mapping : model.getMappingsForPolicy(policyName)) {
                
                String className = mapping.getClassName();
                
                ClassNode classNode = new ClassNode(className);
                
                // The class entity's own flag, looked up by name, decides whether the renderer
                // paints this class node in the unknown colors.
                classNode.setHasUnknownElement(model.getClass(className).isHasUnknownElement());
                policyNode.add(classNode);

                // For each nested policy-map, create a leaf node labeled with
                // the policy-map name.
                List<Nesting> nestings = model.getNestingsForMapping(mapping);
                
                // Nested names are collected and sorted, so at build time a class node's nested
                // policies are in collator order, while AddNestingOp and MoveMappingOp later add
                // them in their own order.
                List<String> nestedPolicies = new ArrayList<String>(nestings.size());
                
                for (Nesting nesting : nestings) {
                    nestedPolicies.add(nesting.getChildPolicyName());
                }
                Collections.sort(nestedPolicies, policyComparator);
                for (String nestedPolicyName : nestedPolicies) {
                    
                    PolicyNode nestedPolicyNode = new PolicyNode(nestedPolicyName, model.getPolicy(nestedPolicyName).getType());
                    
                    nestedPolicyNode.setServicePolicy(model.isPolicyServicePolicy(nestedPolicyName));
                    nestedPolicyNode.setHasUnknownElement(model.getPolicy(nestedPolicyName).isHasUnknownElement());
                    
                    classNode.add(nestedPolicyNode);
                }

            }
        }

        return root;
    }

    
    /**
     * Base for every node in this tree: the user object is the element (a policy or class name, or
     * null for the root), plus a flag the renderer reads to show the unknown colors.
     */
    static class BaseNode<E> extends DefaultMutableTreeNode {
        
        
        /**
         * Defaults to false, so a node is drawn with normal colors until a setter marks it.
         */
        private boolean hasUnknownElement;
        
        
        public BaseNode(E e) {
            super(e);
        }

        public E getElement() {
            // The cast is unchecked and holds as long as the user object is only set through the
            // constructor or setElement with an E.
            return (E) getUserObject();
        }

        public void setElement(E e) {
            setUserObject(e);
        }

        /**
         * The root and any plain BaseNode return null, so the renderer shows no icon for them.
         */
        public Icon getIcon() {
            return null;
        }
        
        public void setHasUnknownElement(final boolean hasUnknownElement) {
            
            this.hasUnknownElement = hasUnknownElement;
        }
        
        public boolean isHasUnknownElement() {
            
            return hasUnknownElement;
        }
    }

    /**
     * Node for a policy-map, either at top level or nested under a class; the name is the element
     * and the flags choose the icon.
     */
    static class PolicyNode extends BaseNode<String> {

        private boolean servicePolicy;
        private PolicyMapType type;

        /**
         * With no type given, the node is treated as a QoS policy for icon purposes.
         */
        public PolicyNode(String name) {
            super(name);
            type = PolicyMapType.QOS;
        }

        public PolicyNode(String name, PolicyMapType type) {
            
            super(name);
            this.type = type;
        }

        @Override
        public Icon getIcon() {
            // A top-level policy node has a parent which is our root TreeNode,
            // but not a ClassNode. A nested policy node has a parent which is
            // a ClassNode.
            boolean nested = (getParent() instanceof ClassNode);
            // The checks run in order: nesting wins, then the service flag, then the type. For
            // example, a service policy nested under a class shows the nested icon, and a
            // top-level non-service policy whose type is not QOS shows the queuing icon.
            return nested ? NESTED_POLICY_ICON
                : servicePolicy ? SERVICE_POLICY_ICON
                    : (type == PolicyMapType.QOS) ? QOS_POLICY_ICON : QUEUING_POLICY_ICON;
        }

        public boolean isServicePolicy() {
            return servicePolicy;
        }

        public void setServicePolicy(boolean servicePolicy) {
            this.servicePolicy = servicePolicy;
        }
    }

    /**
     * Node for a class within a policy; its element is the class name and it always shows the
     * class icon.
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

    // Unchecked cast is safe if, and only if, type(value) == nodeType.
    @SuppressWarnings("unchecked")
    private static <E, N extends BaseNode<E>> N getFirstMatchingChild(
            BaseNode parent,
            Class<N> nodeType,
            E value) throws NoSuchElementException {
        
        // Scans only direct children, in order, and returns the first match, so duplicate names
        // resolve to the earliest one. The node class must be equal, not a subclass, and a miss
        // throws NoSuchElementException, which leaves the caller's change unapplied in the tree.
        for (int i = 0; i < parent.getChildCount(); ++i) {
            
            BaseNode node = (BaseNode)parent.getChildAt(i);
            // Objects.equals lets a null value match the root's null user object without a
            // NullPointerException.
            if (node.getClass().equals(nodeType) && Objects.equals(node.getUserObject(), value)) {
                return (N)node;
            }
        }
        throw new NoSuchElementException("no matching child for parent=" + parent + "; nodeType="
                + nodeType + "; value=" + value);
    }

    /**
     * Walks the whole subtree in post-order, including root itself, collecting every node of
     * exactly nodeType with that element. This is how one change reaches both the top-level node
     * of a policy and each of its nested copies.
     */
    private static <E, N extends BaseNode<E>> List<N> getMatchingDescendants(
            BaseNode root,
            Class<N> nodeType,
            E value) {
        
        List<N> descendants = new ArrayList<N>();
        
        Enumeration e = root.depthFirstEnumeration();
        while (e.hasMoreElements()) {
            
            BaseNode node = (BaseNode)e.nextElement();
            if (node.getClass().equals(nodeType) && Objects.equals(node.getUserObject(), value)) {
                descendants.add((N)node);
            }
        }
        return descendants;
    }

    /**
     * Each call returns a new renderer, so no renderer state is shared between trees.
     */
    public static TreeCellRenderer getRenderer() {
        return new NodeRenderer();
    }

    private static class NodeRenderer extends DefaultTreeCellRenderer {

        /**
         * Normal colors come from the look-and-feel keys, with the given fallbacks when a key is
         * absent.
         */
        private static final Color FOREGROUND = UiResources.getColor(
            "Tree.textForeground", Color.BLACK);
        private static final Color BACKGROUND = UiResources.getColor(
            "Tree.textBackground", Color.WHITE);
        private static final Color SELECTED_FOREGROUND = UiResources.getColor(
            "Tree.selectionForeground", Color.WHITE);
        private static final Color SELECTED_BACKGROUND = UiResources.getColor(
            "Tree.selectionBackground", Color.BLACK);
        /**
         * Unknown nodes get red text when not selected and a red background when selected, and
         * otherwise use the normal colors.
         */
        private static final Color UNKNOWN_FOREGROUND = Color.RED;
        private static final Color UNKNOWN_BACKGROUND = BACKGROUND;
        private static final Color UNKNOWN_SELECTED_FOREGROUND = SELECTED_FOREGROUND;
        private static final Color UNKNOWN_SELECTED_BACKGROUND = Color.RED;

        @Override
        public Component getTreeCellRendererComponent(
            JTree tree,
            Object value,
            boolean isSelected,
            boolean isExpanded,
            boolean isLeaf,
            int row,
            boolean hasFocus) {

            // For BaseNode instances, set the foreground and background colors.
            // Only do this for BaseNodes so that we don't overwrite colors
            // customized via some other mechanism.
            if (value instanceof BaseNode) {
                
                boolean hasUnknown = ((BaseNode)value).isHasUnknownElement();
                
                // The colors must be set before the super call, because super reads them while
                // configuring the label. They are reset on every call because one renderer paints
                // every row, so a red row would otherwise leave its colors on the rows painted
                // after it.
                setTextNonSelectionColor(hasUnknown ? UNKNOWN_FOREGROUND : FOREGROUND);
                setBackgroundNonSelectionColor(hasUnknown ? UNKNOWN_BACKGROUND : BACKGROUND);
                setTextSelectionColor(hasUnknown ? UNKNOWN_SELECTED_FOREGROUND : SELECTED_FOREGROUND);
                setBackgroundSelectionColor(hasUnknown ? UNKNOWN_SELECTED_BACKGROUND : SELECTED_BACKGROUND);
            }

            // Super picks a default leaf, open or closed icon, so the node's own icon is applied
            // only after this call in order to replace it.
            Component c = super.getTreeCellRendererComponent(
                tree, value, isSelected, isExpanded, isLeaf, row, hasFocus);

            // For BaseNode instances, get the icon from the node itself. Only
            // do this for BaseNodes so that we don't overwrite icons
            // customized via some other mechanism.
            if (value instanceof BaseNode && c instanceof JLabel) {
                
                // DefaultTreeCellRenderer returns itself from the super call, which is why the
                // component can be cast to the renderer type.
                DefaultTreeCellRenderer label = (DefaultTreeCellRenderer)c;
                BaseNode node = (BaseNode)value;
                label.setIcon(node.getIcon());
            }

            return c;
        }
    }

    /**
     * Translates each model change into tree edits. Op types not listed are ignored, and a name
     * lookup that finds no node throws from inside configChanged.
     */
    private class Listener implements ConfigChangeListener {

        @Override
        public void configChanged(ConfigChangeEvent e) {

            ChangeOp change = e.getChange();
            ConfigModel oldModel = e.getOldModel();
            ConfigModel newModel = e.getNewModel();

            // A new policy only gets a top-level node; nested copies arrive through AddNestingOp.
            // Its service flag is read from the editor's current model rather than the event's new
            // model.
            if (change instanceof AddPolicyOp) {
                
                Policy policy = ((AddPolicyOp)change).getPolicy();
                
                String name = policy.getName();
                
                BaseNode root = (BaseNode)getRoot();
                
                PolicyNode policyNode = new PolicyNode(name, policy.getType());
                
                policyNode.setServicePolicy(editor.getConfigModel().isPolicyServicePolicy(name));
                policyNode.setHasUnknownElement(policy.isHasUnknownElement());

                Collator collator = Utils.getPrimaryCollator();
                
                // Skip all older/less siblings.
                int index;
                // Finds the first sibling that sorts after the name; ties fall after equal
                // siblings. For example, with siblings [alpha, gamma] and name beta, alpha does
                // not compare below, gamma does, so the index is 1; if no sibling is greater, the
                // index equals the child count and the node is appended.
                for (index = 0; index < root.getChildCount(); ++index) {
                    
                    // Every child of the root is a PolicyNode, so this cast holds.
                    String sibling = ((PolicyNode)root.getChildAt(index)).getElement();
                    if (collator.compare(name, sibling) < 0) {
                        // This is where we'd insert.
                        break;
                    }
                }
                insertNodeInto(policyNode, root, index);

            } else if (change instanceof ReplacePolicyOp) {

                Policy policy = ((ReplacePolicyOp)change).getPolicy();
                
                String name = policy.getName();
                
                BaseNode root = (BaseNode)getRoot();
                
                // Only the unknown-element flag is refreshed on each occurrence; the stored type
                // and service flag stay as they were.
                for (PolicyNode policyNode : getMatchingDescendants(root, PolicyNode.class, name)) {
                    
                    policyNode.setHasUnknownElement(policy.isHasUnknownElement());
                    nodeChanged(policyNode);
                }

            } else if (change instanceof RemovePolicyOp) {

                String name = ((RemovePolicyOp)change).getPolicyName();
                
                BaseNode root = (BaseNode)getRoot();
                
                // Only the top-level node is removed here; nested copies of the policy under class
                // nodes are left in place.
                removeNodeFromParent(getFirstMatchingChild(root, PolicyNode.class, name));
                
            } else if (change instanceof AddServicePolicyOp) {

                String policyName = ((AddServicePolicyOp)change).getServicePolicy().getPolicyName();
                
                BaseNode root = (BaseNode)getRoot();
                
                // Every occurrence is flagged, but nested ones still show the nested icon because
                // nesting takes precedence in getIcon.
                for (PolicyNode policyNode : getMatchingDescendants(root, PolicyNode.class, policyName)) {
                    
                    policyNode.setServicePolicy(true);
                    nodeChanged(policyNode);
                }

            } else if (change instanceof RemoveServicePolicyOp) {

                // The old model tells us which policy was applied to the port.
                ServicePort port = ((RemoveServicePolicyOp)change).getServicePort();
                // The port no longer has a service policy in the new model, so the old model is
                // the only place its policy name can be read.
                String policyName = oldModel.getServicePolicyForServicePort(port).getPolicyName();

                // If the policy is still a service policy elsewhere, then
                // don't change that node icon.
                if (!newModel.isPolicyServicePolicy(policyName)) {
                    
                    BaseNode root = (BaseNode)getRoot();
                    
                    for (PolicyNode policyNode : getMatchingDescendants(root, PolicyNode.class, policyName)) {
                        
                        policyNode.setServicePolicy(false);
                        nodeChanged(policyNode);
                    }
                }

            } else if (change instanceof RenamePolicyOp) {

                // A renamed policy is removed and reinserted, so it is never compared with itself
                // and ends at its sorted place under the new name.
                RenamePolicyOp op = (RenamePolicyOp)change;

                String oldName = op.getOldName();
                String newName = op.getNewName();
                
                BaseNode root = (BaseNode)getRoot();

                PolicyNode policyNode = getFirstMatchingChild(root, PolicyNode.class, oldName);
                
                removeNodeFromParent(policyNode);
                // The name is changed while the node is detached, so the later lookup by the old
                // name no longer finds this top-level node.
                policyNode.setElement(newName);

                editor.getConfigModel();
                
                Collator collator = Utils.getPrimaryCollator();
                
                // Skip all older/less siblings.
                int index;
                for (index = 0; index < root.getChildCount(); ++index) {
                    
                    String sibling = ((PolicyNode)root.getChildAt(index)).getElement();
                    if (collator.compare(newName, sibling) < 0) {
                        
                        // This is where we'd insert.
                        break;
                    }
                }
                // The removed node is reinserted with its class subtree intact, since
                // removeNodeFromParent detaches the whole subtree.
                insertNodeInto(policyNode, root, index);

                // Rename the nested occurrences of the policy, too.
                for (PolicyNode node : getMatchingDescendants(root, PolicyNode.class, oldName)) {
                    
                    node.setElement(newName);
                    nodeChanged(node);
                }

            } else if (change instanceof ReplaceClassOp) {

                com.melritix.lanet.commons.core.deviceconfig.model.entity.Class clazz
                    = ((ReplaceClassOp)change).getClazz();

                String name = clazz.getName();
                
                BaseNode root = (BaseNode)getRoot();
                
                // A class can be mapped into several policies, so every class node with that name
                // gets the new flag.
                for (ClassNode classNode : getMatchingDescendants(root, ClassNode.class, name)) {
                    
                    classNode.setHasUnknownElement(clazz.isHasUnknownElement());
                    nodeChanged(classNode);
                }

            } else if (change instanceof RenameClassOp) {

                RenameClassOp op = (RenameClassOp)change;

                String oldName = op.getOldName();
                String newName = op.getNewName();

                BaseNode root = (BaseNode)getRoot();
                // Class nodes are renamed in place with no moves, because they are ordered by
                // mapping position, not by name.
                for (ClassNode classNode : getMatchingDescendants(root, ClassNode.class, oldName)) {
                    
                    classNode.setElement(newName);
                    nodeChanged(classNode);
                }
            } else if (change instanceof AddMappingOp) {

                // A new mapping goes at the end of its policy's class list, as a class node with
                // no nested policies yet.
                Mapping mapping = ((AddMappingOp)change).getMapping();
                
                BaseNode root = (BaseNode)getRoot();
                
                PolicyNode policyNode = getFirstMatchingChild(root, PolicyNode.class, mapping.getPolicyName());
                
                int lastPosition = policyNode.getChildCount();
                
                ClassNode classNode = new ClassNode(mapping.getClassName());
                
                // The new model is used because the class being mapped may have been created in
                // the same change.
                classNode.setHasUnknownElement(newModel.getClass(mapping.getClassName()).isHasUnknownElement());
                
                insertNodeInto(classNode, policyNode, lastPosition);

            } else if (change instanceof InsertMappingOp) {

                InsertMappingOp op = (InsertMappingOp)change;
                
                Mapping mapping = op.getMapping();
                // The index is handed directly to insertNodeInto, so it must lie between 0 and the
                // policy's current child count.
                int index = op.getIndex();
                
                BaseNode root = (BaseNode)getRoot();
                
                PolicyNode policyNode = getFirstMatchingChild(root, PolicyNode.class, mapping.getPolicyName());
                
                ClassNode classNode = new ClassNode(mapping.getClassName());
                
                classNode.setHasUnknownElement(newModel.getClass(mapping.getClassName()).isHasUnknownElement());
                
                insertNodeInto(classNode, policyNode, index);
                
            } else if (change instanceof MoveMappingOp) {

                // The old class node is removed with its subtree and a fresh one is built at the
                // target index, so the index counts positions after the removal. For example,
                // moving the first of three classes to index 2 places it last.
                MoveMappingOp op = (MoveMappingOp)change;
                
                Mapping mapping = op.getMapping();
                
                int index = op.getIndex();
                
                BaseNode root = (BaseNode)getRoot();
                
                PolicyNode policyNode = getFirstMatchingChild(root, PolicyNode.class, mapping.getPolicyName());
                removeNodeFromParent(getFirstMatchingChild(policyNode, ClassNode.class, mapping.getClassName()));
                
                ClassNode classNode = new ClassNode(mapping.getClassName());
                classNode.setHasUnknownElement(newModel.getClass(mapping.getClassName()).isHasUnknownElement());
                insertNodeInto(classNode, policyNode, index);

                // The removed subtree is rebuilt from the new model in getNestingsForMapping
                // order, without sorting.
                for (Nesting nesting : newModel.getNestingsForMapping(mapping)) {
                    
                    String childPolicyName = nesting.getChildPolicyName();
                    
                    PolicyNode childPolicyNode = new PolicyNode(childPolicyName, newModel.getPolicy(childPolicyName).getType());
                    childPolicyNode.setServicePolicy(newModel.isPolicyServicePolicy(nesting.getChildPolicyName()));
                    childPolicyNode.setHasUnknownElement(newModel.getPolicy(childPolicyName).isHasUnknownElement());

                    insertNodeInto(childPolicyNode, classNode, classNode.getChildCount());
                }
                
            } else if (change instanceof RemoveMappingOp) {

                // Only the first class node with that name under the mapping's top-level policy is
                // removed.
                Mapping mapping = ((RemoveMappingOp)change).getMapping();
                
                BaseNode root = (BaseNode)getRoot();
                
                PolicyNode policyNode = getFirstMatchingChild(root, PolicyNode.class, mapping.getPolicyName());
                
                // This will remove children (subpolicies) as well.
                removeNodeFromParent(getFirstMatchingChild(policyNode, ClassNode.class, mapping.getClassName()));

            } else if (change instanceof AddNestingOp) {

                // The parent is looked up among top-level policies only, then the class within it,
                // and the nested policy is appended after any existing nested policies.
                Nesting nesting = ((AddNestingOp)change).getNesting();
                
                BaseNode root = (BaseNode)getRoot();
                PolicyNode policyNode = getFirstMatchingChild(root, PolicyNode.class, nesting.getParentPolicyName());
                ClassNode classNode = getFirstMatchingChild(policyNode, ClassNode.class, nesting.getClassName());

                String childPolicyName = nesting.getChildPolicyName();
                PolicyNode childPolicyNode = new PolicyNode(childPolicyName, newModel.getPolicy(childPolicyName).getType());
                childPolicyNode.setServicePolicy(newModel.isPolicyServicePolicy(nesting.getChildPolicyName()));
                childPolicyNode.setHasUnknownElement(newModel.getPolicy(childPolicyName).isHasUnknownElement());

                insertNodeInto(childPolicyNode, classNode, classNode.getChildCount());

            } else if (change instanceof RemoveNestingOp) {
                
                // Removes the first nested node with the child policy's name under that class;
                // other copies of the policy elsewhere in the tree are untouched.
                Nesting nesting = ((RemoveNestingOp)change).getNesting();
                
                BaseNode root = (BaseNode)getRoot();

                PolicyNode policyNode = getFirstMatchingChild(root, PolicyNode.class, nesting.getParentPolicyName());
                ClassNode classNode = getFirstMatchingChild(policyNode, ClassNode.class, nesting.getClassName());

                removeNodeFromParent(getFirstMatchingChild(classNode, PolicyNode.class, nesting.getChildPolicyName()));
            }
        }
    }
}
