/*
 * Builds the catalogue of flex search properties shown in a property grid: fixed system property
 * types plus flow and alert types derived recursively from the naming trees. FlexPropertyType
 * holds a display name, the syntax key used in search strings, a description, an example, a
 * category and a mutable child list. FlexProperty wraps one type and recursively wraps its
 * children, giving the grid the same tree. The flow-tree lists are rebuilt on every call, so their
 * instances differ between calls and from the FLOW constant.
 */
package com.melritix.lanet.commons.core.flexsearch;

import com.jidesoft.grid.Property;
import com.melritix.commons.collection.CollectionUtils;
import com.melritix.commons.collection.ImmutableList;
import com.melritix.lanet.commons.core.flexsearch.naming.FlexNamingNode;
import com.melritix.lanet.commons.core.flexsearch.naming.FlexNamingTree;
import com.melritix.lanet.commons.core.flexsearch.naming.FlexNamingTrees;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FlexProperties {
	
    /**
     * @return properties of the system and flow categories. 
     */
	public static ImmutableList<FlexProperty> makeFlexProperties() {
		// System types come first, then every direct child of the flow tree root; alert types are
		// not included.
		List<FlexProperty> properties = new ArrayList<FlexProperty>();

		for (FlexPropertyType type : FlexPropertyType.getSystemFlexPropertyType()) {
			FlexProperty property = new FlexProperty(type);
			properties.add(property);
		}
		for (FlexPropertyType type : FlexPropertyType.getFlowFlexPropertyType()) {
			FlexProperty property = new FlexProperty(type);
			properties.add(property);
		}
		
		return CollectionUtils.toImmutableList(properties);        
	}
    	
    /**
     * @return special properties with only SYSTEM category. 
     */
    public static ImmutableList<FlexProperty> makeSystemFlexProperties() {
        List<FlexProperty> properties = new ArrayList<FlexProperty>();
        for (FlexPropertyType type : FlexPropertyType.getSystemFlexPropertyType()) {
            FlexProperty property = new FlexProperty(type);
            properties.add(property);
        }
        
        return CollectionUtils.toImmutableList(properties);    
    }
    
	/**
	 * A read-only grid property whose displayed value is the description of its type.
	 */
	public static class FlexProperty extends Property {

		private FlexPropertyType flexPropertyType;

		public FlexProperty(FlexPropertyType flexPropertyType) {
			super(flexPropertyType.getName(), flexPropertyType.getDescription(), flexPropertyType.getClass(), flexPropertyType.getCategory());
			this.flexPropertyType = flexPropertyType;
			// One FlexProperty is created per node of the type tree; leaf types have an empty
			// child list, which ends the recursion.
			for (FlexPropertyType childType : flexPropertyType.getChildren()) {
				this.addChild(new FlexProperty(childType));
			}
		}

		public String getSyntax() {
			return flexPropertyType.getSyntax();
		}

		public String getExample() {
			return flexPropertyType.getExample();
		}

		/**
		 * The grid's value column therefore shows the description rather than any editable value.
		 */
		@Override
		public Object getValue() {
			// render the description in the view (hack!)
			return flexPropertyType.getDescription();
		}

		/**
		 * Any attempt to edit a property in the grid throws.
		 */
		@Override
		public void setValue(Object value) {
			// the value is read-only
			throw new UnsupportedOperationException("Not supported");
		}

	}

    /**
     * Category labels used to group properties: SYSTEM for the fixed types, FLOW for flow-tree
     * types, TOP_FLOW for the commonly used subset and ALERT for the alert tree.
     */
    private static String FLOW_CAT = "Flow";
    private static String TOP_FLOW_CAT = "Commonly used";
    private static String SYSTEM_CAT = "System";
    private static String ALERT_CAT = "Alert";	
	
	public static class FlexPropertyType {
		private String name;
		private String syntax;
		private String description;
		private String example;
		private Class<?> type;
		private String category;
		private List<FlexPropertyType> children;
		
		/**
		 * Display names of flow root children that getTopFlowFlexPropertyType lists and
		 * getFlowFlexPropertyType(true) skips; matching is by exact display name.
		 */
		private static final String[] TOP_FLOW_FLEX_PROPERTIES = new String[]{
            "app", 
            "dscp", 
            "interface", 
            "ip", 
            "protocol"};

		/**
		 * Constructor arguments are name, syntax, description, example, type and category; the
		 * syntax is the key written in a search string, so SERVICE_PROVIDER is named "service
		 * provider" but written "sp".
		 */
		public static final FlexPropertyType GROUP = new FlexPropertyType("group", "group", "group name", "group=Engineering", String.class, SYSTEM_CAT);
		public static final FlexPropertyType DEVICE = new FlexPropertyType("device", "device", "device host name", "device=Cisco1811", String.class, SYSTEM_CAT);
		public static final FlexPropertyType DEVICE_INTERFACE = new FlexPropertyType("interface", "interface", "interface name", "interface=FastEthernet0", String.class, SYSTEM_CAT);
		public static final FlexPropertyType SERVICE_PROVIDER = new FlexPropertyType("service provider", "sp", "service provider name", "sp=Verizon", String.class, SYSTEM_CAT);
		public static final FlexPropertyType SITE = new FlexPropertyType("site", "site", "site name", "site=Honolulu", String.class, SYSTEM_CAT);
        public static final FlexPropertyType REGION_ID = new FlexPropertyType("region id", "regionid", "region id", "regionid=1234-abcd-5678-dcba", String.class, SYSTEM_CAT);
        /**
         * WAN and XCON examples carry no "=value", so they are written as bare keys.
         */
        public static final FlexPropertyType WAN = new FlexPropertyType("wan", "wan", "is wan interface", "wan", String.class, SYSTEM_CAT);
        public static final FlexPropertyType XCON = new FlexPropertyType("xcon", "xcon", "is xcon interface", "xcon", String.class, SYSTEM_CAT);
		public static final FlexPropertyType TAG = new FlexPropertyType("tag", "tag", "string tag", "tag=Primary", String.class, SYSTEM_CAT); 
        /**
         * FLOW and ALERT wrap the whole subtree of their naming tree's root node, and their syntax
         * is the root's absolute path.
         */
        public static final FlexPropertyType FLOW = createFlexPropertyType(FlexNamingTrees.FLOW.getRootNode(), FLOW_CAT);
        public static final FlexPropertyType ALERT = createFlexPropertyType(FlexNamingTrees.ALERT.getRootNode(), ALERT_CAT);
		
        /**
         * Order is the system types, then FLOW, then ALERT; AllowableFlexFilterDefinition
         * subtracts from this list to derive the disallowed types.
         */
        public static final List<FlexPropertyType> TOP_LEVEL_PROPERTY_TYPES = CollectionUtils.toImmutableList(new FlexPropertyType[] {
            GROUP,
            DEVICE,
            DEVICE_INTERFACE,
            SERVICE_PROVIDER,
            SITE,
            REGION_ID,
            WAN,
            XCON,
            TAG,
            FLOW,
            ALERT
        });
        
        public static List<FlexPropertyType> getTopFlowFlexPropertyType() {
            List<FlexPropertyType> list = new ArrayList<FlexPropertyType>();
            
            FlexNamingTree flowTree = FlexNamingTrees.FLOW;
            
            for(String sub : TOP_FLOW_FLEX_PROPERTIES) {
                // Each call builds new type instances under the TOP_FLOW category, in the order of
                // TOP_FLOW_FLEX_PROPERTIES.
                FlexNamingNode node = flowTree.getRootNode().getChild(sub);
                list.add(createFlexPropertyType(node, TOP_FLOW_CAT));
            }
            
            return list;
        }

        public static List<FlexPropertyType> getFlowFlexPropertyType() {
            return getFlowFlexPropertyType(false);
        }
        
        public static List<FlexPropertyType> getFlowFlexPropertyType(boolean excludeTop) {
            List<FlexPropertyType> list = new ArrayList<FlexPropertyType>();
            
            // do a rude lookup
            List<String> topList = new ArrayList<String>();
            // When excludeTop is false, topList stays empty and every root child is kept.
            if(excludeTop) {
                for(String s : FlexPropertyType.TOP_FLOW_FLEX_PROPERTIES) {
                    topList.add(s);
                }
            }                

            // The list of top is part of the tree
            FlexNamingTree flowTree = FlexNamingTrees.FLOW;
            List<FlexNamingNode> nodes = flowTree.getRootNode().getChildren();
            for(FlexNamingNode node : nodes) {
                // The comparison is an exact, case-sensitive match on the node's display name.
                if(!topList.contains(node.getDisplayName())){
                    list.add(createFlexPropertyType(node, FLOW_CAT));
                }
            }
            
            return list;
        }	
        
        private static FlexPropertyType createFlexPropertyType(FlexNamingNode node, String category) {
            String name = node.getDisplayName();
            
            String valueExample = node.getValueExample();
            // With absolute path P and value example E, the example becomes "P=E"; it stays the
            // empty string when the node has no example.
            String valueExpression = "";
            if (valueExample != null && !valueExample.isEmpty()) {
                valueExpression = node.getAbsolutePath() + "=" + valueExample;
            }

            String description = node.getDescription();
            // A missing or empty description falls back to the display name.
            if (description == null || description.isEmpty()) {
                description = name;
            }
            
            FlexPropertyType propertyType = new FlexPropertyType(name, node.getAbsolutePath(), description, valueExpression, String.class, category);
            
            // Recursion depth equals the subtree depth, and every descendant inherits the parent's
            // category.
            if (node.hasChildren()) {
                // add the children recursively
                for (FlexNamingNode childNode : node.getChildren()) {
                    propertyType.addChildPropertyType(createFlexPropertyType(childNode, category));
                }
            }
            
            return propertyType;
        }    

		public static List<FlexPropertyType> getSystemFlexPropertyType() {
			// Returns a new fixed-size list on each call holding the same constant instances; FLOW
			// and ALERT are not part of it.
			return Arrays.asList(new FlexPropertyType[] { GROUP, DEVICE, DEVICE_INTERFACE, SERVICE_PROVIDER, SITE, REGION_ID, WAN, XCON, TAG });
		}

		/**
		 * Only system types and direct children of the flow root are searched, not nested children
		 * or the alert tree; the first match wins and null means no match. A null syntax throws
		 * NullPointerException from syntax.equals, and a matched flow type is a new instance on
		 * each call.
		 */
		public static FlexPropertyType getFlexPropertyTypeBySyntax(String syntax) {
			for (FlexPropertyType propertyType : FlexPropertyType.getSystemFlexPropertyType()) {
				if (syntax.equals(propertyType.getSyntax())) {
					return propertyType;
				}
			}
			
		    for (FlexPropertyType propertyType : FlexPropertyType.getFlowFlexPropertyType()) {
                if (syntax.equals(propertyType.getSyntax())) {
                    return propertyType;
                }
            }				

			return null;
		}

		private FlexPropertyType(String name, String syntax, String description, String example, Class<?> type, String category) {
			this.name = name;
			this.syntax = syntax;
			this.description = description;
			this.example = example;
			this.type = type;
			this.category = category;
			// Children always start as an empty, non-null list, filled only through
			// addChildPropertyType.
			this.children = new ArrayList<FlexPropertyType>();
		}

		public String getName() {
			return name;
		}

		public String getSyntax() {
			return syntax;
		}

		public String getDescription() {
			return description;
		}

		public String getExample() {
			return example;
		}

		public Class<?> getType() {
			return type;
		}
		
		public String getCategory() {
			return category;
		}

		public void addChildPropertyType(FlexPropertyType child) {
			this.children.add(child);
		}

		public List<FlexPropertyType> getChildren() {
			// Returns the live list, so changes made by a caller alter this type's children,
			// including those of the shared constants.
			return this.children;
		}

		public boolean hasChildren() {
			return this.children.size() > 0;
		}

	}

}
