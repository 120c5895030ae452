/*
 * Shows a non-modal help window with expression examples followed by the entries from
 * FlexProperties.makeFlexProperties, in a read-only property table with a quick filter field above
 * it. showDialog builds a single static instance on first use and only makes it visible
 * afterwards, so the owner, size and position come from the first call. FlexPropertyTableModel
 * supplies a name column and a second column that holds an example or a description, depending on
 * the row's type.
 */
package com.melritix.lanet.client.ui.flexsearch;

import com.jidesoft.dialog.ButtonPanel;
import com.jidesoft.dialog.StandardDialog;
import com.jidesoft.grid.Property;
import com.jidesoft.grid.PropertyPane;
import com.jidesoft.grid.PropertyTable;
import com.jidesoft.grid.PropertyTableModel;
import com.jidesoft.grid.QuickTableFilterField;
import com.melritix.commons.ui.UiUtils;
import com.melritix.lanet.commons.core.flexsearch.FlexProperties;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class FlexSearchHelpDialog extends StandardDialog {
	
	/**
	 * Shared across all calls; once built it is never replaced.
	 */
	private static FlexSearchHelpDialog dialog;
    private static String title = "Flex Text Search";
    
    private PropertyTable propertyTable;
    
    public static void showDialog(Window parent) {
        // create the dialog lazily on first use
        if (dialog == null) {
        	dialog = makeDialog(parent);
        	// Icon, packing and centering happen only at creation, so a window the user has moved
        	// reopens where it was left.
        	dialog.setIconImage(SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/LiveAction_icon_48x48.png").getImage());
            dialog.pack();
            UiUtils.centerWindow(dialog);
        }
        dialog.setVisible(true);
    }

    private static FlexSearchHelpDialog makeDialog(Window parent) {
        // A Frame or Dialog parent becomes the owner; any other window type, or null, yields a
        // null Dialog owner.
        if (parent instanceof Frame) {
        	return new FlexSearchHelpDialog((Frame) parent);
        }
        else {
            Dialog d = null;
            if (parent instanceof Dialog) {
                d = (Dialog) parent;
            }
            return new FlexSearchHelpDialog(d);
        }
    }

    private FlexSearchHelpDialog(Frame parent) {
        // The false argument makes the window non-modal, so the search bar stays usable while it
        // is open.
        super(parent, title, false);
        setMinimumSize(new Dimension(800, 450));
    }

    private FlexSearchHelpDialog(Dialog parent) {
        super(parent, title, false);
        setMinimumSize(new Dimension(800, 450));
    }

    @Override
    public JComponent createBannerPanel() {
        // Returning null here and from createButtonPanel leaves only the content panel, with no
        // banner or buttons.
        return null;
    }

    @Override
    public ButtonPanel createButtonPanel() {
        return null;
    }

    @Override
    public JComponent createContentPanel() {
    	List<Property> flexProperties = new ArrayList<>();
    	// Examples are added first so they appear above the property entries.
    	flexProperties.addAll(makeFlexSyntaxExamples());
    	flexProperties.addAll(FlexProperties.makeFlexProperties());
    	//make table
    	FlexPropertyTableModel<Property> propertyTableModel = new FlexPropertyTableModel<Property>(flexProperties);
        propertyTable = new PropertyTable(propertyTableModel);        
        propertyTable.setRowHeight(20);
        // Expands the first level so the rows grouped under each category are visible without
        // clicking.
        propertyTable.expandFirstLevel();
        PropertyPane propertyPane = new PropertyPane(propertyTable);
        propertyPane.setShowToolBar(false);
        
        // The filter field wraps the original model, then the table switches to the filter's
        // display model, so typing narrows the visible rows; the filter must be built before that
        // swap.
        QuickTableFilterField filterField = new QuickTableFilterField(propertyTable.getModel());
        propertyTable.setModel(filterField.getDisplayTableModel());

        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(filterField, BorderLayout.NORTH);
        panel.add(propertyPane, BorderLayout.CENTER);
        
        return panel;
    }

    private List<Property> makeFlexSyntaxExamples() {
    	List<Property> examples = new ArrayList<Property>();
    	String[][] exampleStrings = new String[][]{
    			{"site=Honolulu & wan", "Flows from specific site with WAN-tagged interfaces"},
    			{"flow.dscp=EF", "Flows with DSCP EF markings"},
    			{"flow.ip.src=1.1.1.1", "Flows with specific source IP"},
    			{"flow.ip.dst=1.1.1.1 & flow.ip.src=2.2.2.2", "Flows with specific source and destination IP"},
    			{"flow.ip.site=Honolulu", "Flows from specific source or destination site"},
    			{"flow.ip.site.src=Sacramento", "Flows from specific source site"},
    			{"flow.ip.site.dst=\"New York\"", "Flows from specific destination site"},
    			{"flow.ip=1.1.1.0/24", "Flows with source or destination ip that match /24"},
    			{"flow.ip=192.168.0.55/0.0.255.0", "Use of wild cards to match flows with ip address where 3rd octect is any value"},
    			{"flow.srcIp=172.16.1.0 & flow.srcMask=24", "Flows with source ip that match /24"},
    			{"flow.device=Cisco1811 & flow.interface=FastEthernet0", "Flows from specific device and interface"},
    			{"flow.device=Cisco1811 & flow.interface.in=FastEthernet0", "Flows from specific device and in bound on interface"},
    			{"flow.app=ms-lync", "Flows identified as ms-lync"},
    			{"flow.protocol=TCP", "Flows that are TCP traffic"},
    			{"(site=A | site=B) & tag=Primary", "Flows from site A or B over interfaces tagged as Primary"}
    	};
    	for (String[] exampleString : exampleStrings) {
    		Property example = new ExampleProperty(exampleString[0], exampleString[1]);
    		examples.add(example);
    	}
    	return examples;
    }
    
    
    class FlexPropertyTableModel<F extends Property> extends PropertyTableModel {
    	
    	private List<? extends Property> flexProperties;
    	
    	/**
    	 * Column headers; their count sets getColumnCount, so the table shows two columns.
    	 */
    	String[] columnNames = new String[]{"name", "example"};
    	
    	@SuppressWarnings("unchecked")
		public FlexPropertyTableModel(List<? extends Property> flexProperties) {
    		super((List<F>) flexProperties);
    		this.flexProperties = flexProperties;
    	}
    	
    	@Override
        public boolean isCellEditable(int rowIndex, int columnIndex) {
            // Every cell is read-only.
            return false;
        }

    	@Override
    	public String getColumnName(int columnIndex) {
    	   return columnNames[columnIndex];
    	}

		@Override
    	public int getColumnCount() {
    	   return columnNames.length;
    	}
    	
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			// Example: an ExampleProperty built from "flow.dscp=EF" shows that expression in
			// column 0 and its description in column 1, while a FlexProperty shows its name and
			// its example.
			Property property = getPropertyAt(rowIndex);
			if ((Object) property instanceof FlexProperties.FlexProperty) {
				FlexProperties.FlexProperty flexProperty = (FlexProperties.FlexProperty) (Object) property;
				switch(columnIndex) {
				case 0:
					return flexProperty.getName();
				case 1:
					return flexProperty.getExample();
				}
				return super.getValueAt(columnIndex, rowIndex);	
			}
			else if (property instanceof ExampleProperty) {
				ExampleProperty exampleProperty = (ExampleProperty) property;
				switch(columnIndex) {
				case 0:
					return exampleProperty.getName();
				case 1:
					return exampleProperty.getDescription();
				}
				return super.getValueAt(columnIndex, rowIndex);
			}
			return super.getValueAt(rowIndex, columnIndex);
		}

    }
    

    static class ExampleProperty extends Property {
    	
    	/**
    	 * Category shared by every example row, so the table groups them all under one heading.
    	 */
    	final static String CAT = "Example";
    	
        public ExampleProperty(String name, String description) {
            super(name, description, String.class, CAT);
        }

        @Override
        public Object getValue() {
            // getValue returns the name and setValue ignores writes, so the examples cannot be
            // changed through the table.
            return getName();
        }

        @Override
        public void setValue(Object value) {
        }
        
    }   
}
