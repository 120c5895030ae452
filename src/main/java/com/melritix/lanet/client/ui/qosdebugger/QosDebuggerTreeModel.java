/*
 * Builds the tree model and cell renderer used by the QoS debugger's two trees. makeNodes turns a
 * ConfigModel into a hidden root with one InterfaceNode per interface name, each holding an
 * InputNode and then an OutputNode. A direction node that has a service policy shows that policy's
 * name, and is flagged as an error when its policy's service port appears in the supplied port
 * list. NodeRenderer reads this node state at paint time to choose the icon, switch to a bold font
 * for nodes with a policy and use red text for error nodes.
 */
package com.melritix.lanet.client.ui.qosdebugger;

import com.melritix.commons.ui.UiResources;
import com.melritix.lanet.commons.core.deviceconfig.model.ConfigModel;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.InterfaceServicePort;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePolicy;
import com.melritix.lanet.commons.core.deviceconfig.model.entity.ServicePort;
import com.melritix.lanet.commons.core.ip.util.Utils;
import com.melritix.lanet.commons.domain.device.InterfaceDirection;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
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

/**
 * This is the TreeModel for the QosDebugger's TreeViews.
 */
class QosDebuggerTreeModel extends DefaultTreeModel
{
    /**
     * Icons are loaded once per class. Direction nodes switch between the "policy" and "no policy"
     * variants depending on whether a service policy was set.
     */
    private static final Icon INTERFACE_ICON = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/interface_normal.png");
    private static final Icon INPUT_ICON = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/nopolicy_in_norm.png");
    private static final Icon OUTPUT_ICON = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/nopolicy_out_norm.png");
    private static final Icon INPUT_POLICY_ICON = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_in_norm.png");
    private static final Icon OUTPUT_POLICY_ICON = SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/policy_out_norm.png");

    /**
     * Comparator supplied by Utils; it decides the order in which interfaces appear in the tree.
     */
    private static final Comparator<Object> INTERFACE_COMPARATOR = Utils.getPrimaryCollator();

    public QosDebuggerTreeModel(ConfigModel configModel, List<InterfaceServicePort> ports)
    {
        // The whole node tree is built once at construction time. Later changes to the config
        // model or the ports list do not reach this model.
        super(makeNodes(configModel, ports));
    }
    
    @SuppressWarnings("unchecked")
    private static TreeNode makeNodes(ConfigModel model, List<InterfaceServicePort> ports)
    {
        // The root carries a null user object and is hidden by the dialog, so only its interface
        // children are seen.
        BaseNode<Object> root = new BaseNode<Object>(null);

        // Copied into a new list so that sorting does not touch the collection the model returns.
        List<String> interfaces = new ArrayList<String>(model.getInterfaceNames());

        // sort the interfaces so that they are displayed in a sane manner
        Collections.sort(interfaces, INTERFACE_COMPARATOR);
        
        for (String interfaceName : interfaces)
        {
            InterfaceNode interfaceNode = new InterfaceNode(interfaceName);
            root.add(interfaceNode);

            InputNode inputNode = new InputNode();
            InterfaceServicePort inPort = new InterfaceServicePort(interfaceName, InterfaceDirection.INPUT);
            if (model.hasServicePolicyForServicePort(inPort))
            {
                ServicePolicy inPolicy = model.getServicePolicyForServicePort(inPort);
                ServicePort inServicePort = inPolicy.getServicePort();
                // For example, if eth0's input policy has a service port that is in ports, the
                // input row turns red. Its bold font and policy icon come from setServicePolicy
                // below, not from the error flag.
                if (ports.contains(inServicePort))
                {
                    inputNode.setError(true);
                }
                inputNode.setServicePolicy(inPolicy.getPolicyName());
            }
            interfaceNode.add(inputNode);

            OutputNode outputNode = new OutputNode();
            InterfaceServicePort outPort = new InterfaceServicePort(interfaceName, InterfaceDirection.OUTPUT);
            // Mirrors the input branch for the OUTPUT direction of the same interface.
            if (model.hasServicePolicyForServicePort(outPort))
            {
                ServicePolicy outPolicy = model.getServicePolicyForServicePort(outPort);
                ServicePort outServicePort = outPolicy.getServicePort();
                if (ports.contains(outServicePort))
                {
                    outputNode.setError(true);
                }
                outputNode.setServicePolicy(outPolicy.getPolicyName());
            }
            interfaceNode.add(outputNode);
        }
        return root;
    }

    public static TreeCellRenderer getRenderer()
    {
        return new NodeRenderer();
    }

    /**
     * Base class for Swing TreeNodes that provide type-safe accessor methods.
     *
     * @param <E> the type of object stored as a UserObject in these tree nodes
     */
    static class BaseNode<E> extends DefaultMutableTreeNode
    {
        /**
         * The element passed in becomes the DefaultMutableTreeNode user object. getElement returns
         * it with an unchecked cast, so the stored object must really be of type E.
         */
        public BaseNode(E e)
        {
            super(e);
        }

        @SuppressWarnings("unchecked")
        public E getElement()
        {
            return (E)getUserObject();
        }

        public void setElement(E e)
        {
            setUserObject(e);
        }

        /**
         * A null icon means no icon; the renderer applies this value even over the renderer's
         * default icons.
         */
        public Icon getIcon()
        {
            return null;
        }
    }

    static class InterfaceNode extends BaseNode<String>
    {
        public InterfaceNode(String name)
        {
            super(name);
        }

        @Override
        public Icon getIcon()
        {
            return INTERFACE_ICON;
        }
    }

    static class DirectionNode extends BaseNode<String>
    {
        /**
         * Fixed at construction; it supplies both the display prefix and the icon choice in the
         * subclasses.
         */
        protected final InterfaceDirection direction;
        protected String servicePolicy;
        private boolean error = false;

        public DirectionNode(InterfaceDirection direction)
        {
            super(direction.getDisplayName() + " policy: <none>");
            this.direction = direction;
        }

        public InterfaceDirection getDirection()
        {
            return direction;
        }

        public void setServicePolicy(String servicePolicy)
        {
            this.servicePolicy = servicePolicy;
            String displayName = direction.getDisplayName() + " policy: " + (servicePolicy != null ? servicePolicy : "<none>");
            setUserObject(displayName);
        }

        public String getServicePolicy()
        {
            return servicePolicy;
        }

        public boolean isError() {
            return error;
        }

        public void setError(boolean error) {
            this.error = error;
        }
    }

    static class InputNode extends DirectionNode
    {
        public InputNode()
        {
            super(InterfaceDirection.INPUT);
        }

        @Override
        public Icon getIcon()
        {
            // The icon depends only on whether a policy name is set, not on the error flag.
            return servicePolicy != null ? INPUT_POLICY_ICON : INPUT_ICON;
        }
    }

    static class OutputNode extends DirectionNode
    {
        public OutputNode()
        {
            super(InterfaceDirection.OUTPUT);
        }

        @Override
        public Icon getIcon()
        {
            return servicePolicy != null ? OUTPUT_POLICY_ICON : OUTPUT_ICON;
        }
    }

    /**
     * Scans only direct children, in order, and returns the first whose class is exactly nodeType
     * (subclasses do not match) and whose user object equals value. Because of that, direction
     * nodes are matched by their display text. It throws rather than returning null when nothing
     * matches.
     */
    private static <E, N extends BaseNode<E>> N getFirstMatchingChild(BaseNode parent, Class<N> nodeType, E value)
            throws NoSuchElementException
    {
        for (int i = 0; i < parent.getChildCount(); i++)
        {
            BaseNode node = (BaseNode) parent.getChildAt(i);
            if (node.getClass().equals(nodeType) && Objects.equals(node.getUserObject(), value))
            {
                @SuppressWarnings("unchecked")
                N matchingNode = (N) node;
                return matchingNode;
            }
        }
        throw new NoSuchElementException("no matching child for parent=" + parent + "; nodeType=" + nodeType + "; value=" + value);
    }

    /**
     * Uses the same exact-class and user-object test as getFirstMatchingChild, but over the whole
     * subtree, root included, in post-order (children before parents). It returns an empty list
     * when nothing matches.
     */
    private static <E, N extends BaseNode<E>> List<N> getMatchingDescendants(BaseNode root, Class<N> nodeType, E value)
    {
        List<N> descendants = new ArrayList<>();
        Enumeration e = root.depthFirstEnumeration();
        while (e.hasMoreElements())
        {
            BaseNode node = (BaseNode) e.nextElement();
            if (node.getClass().equals(nodeType) && Objects.equals(node.getUserObject(), value))
            {
                @SuppressWarnings("unchecked")
                N matchingNode = (N) node;
                descendants.add(matchingNode);
            }
        }
        return descendants;
    }

    /**
     * A TreeCellRenderer that displays icons and bolds service policy elements.
     */
    private static class NodeRenderer extends DefaultTreeCellRenderer
    {
        private static final Font NORMAL_FONT = UiResources.getFont("Tree.font", new Font("SansSerif", Font.PLAIN, 12));
        /**
         * Keeps the tree font's own style and adds bold. A plain 12-point SansSerif is the
         * fallback when the "Tree.font" resource is absent.
         */
        private static final Font SERVICE_POLICY_FONT = NORMAL_FONT.deriveFont(NORMAL_FONT.getStyle() | Font.BOLD);

        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean isSelected,
                                                      boolean isExpanded, boolean isLeaf, int row,
                                                      boolean hasFocus)
        {
            // The superclass returns this renderer configured for the cell, including a foreground
            // colour based on the selection state. Because that colour is reset on every call, red
            // from an error row does not carry over to later rows.
            Component c = super.getTreeCellRendererComponent(tree, value, isSelected, isExpanded, isLeaf, row, hasFocus);
            if (value instanceof BaseNode && c instanceof JLabel)
            {
                DefaultTreeCellRenderer label = (DefaultTreeCellRenderer) c;
                BaseNode node = (BaseNode) value;
                // Replaces the superclass's default leaf and folder icon with the node's own icon,
                // which may be null.
                label.setIcon(node.getIcon());
                Font font = value instanceof DirectionNode && ((DirectionNode)value).getServicePolicy() != null ?
                        SERVICE_POLICY_FONT : NORMAL_FONT;

                // if the node is an error, turn its color to red
                if (value instanceof DirectionNode && ((DirectionNode) value).isError())
                {
                    label.setForeground(Color.RED);
                }
                // The font is set on every call because the same renderer component paints every
                // row; otherwise one bold row would make the following rows bold too.
                label.setFont(font);
            }
            return c;
        }
    }

}
