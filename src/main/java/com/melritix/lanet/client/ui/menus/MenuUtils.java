package com.melritix.lanet.client.ui.menus;

import com.melritix.commons.util.ValidationUtils;

import java.awt.Font;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

/**
 * Static helpers for building Swing menus. In every item list a null entry stands for a separator,
 * not a missing item.
 */
public class MenuUtils {

	/**
	 * Populate the given popup menu with the menu items in the given list
	 * 
	 * @param menuItems
	 * @param popupMenu
	 */
	public static void populateMenu(List<JMenuItem> menuItems, JPopupMenu popupMenu) {
		// A null list or a null target menu leaves everything unchanged.
		if (menuItems != null && popupMenu != null) {
			for (JMenuItem menuItem : menuItems) {
				if (menuItem != null) {
					popupMenu.add(menuItem);
				} else {
					popupMenu.addSeparator();
				}
			}
		}
	}

	/**
	 * Populate the given menu with the menu items in the given list
	 * 
	 * @param menuItems
	 * @param menu
	 */
	public static void populateMenu(List<JMenuItem> menuItems, JMenu menu) {
		if (menuItems != null && menu != null) {
			for (JMenuItem menuItem : menuItems) {
				if (menuItem != null) {
					menu.add(menuItem);
				} else {
					menu.addSeparator();
				}
			}
		}
	}

	/**
	 * Populate the given popup menu with a JMenu (sub-menu) containing all
	 * given menu items.
	 * 
	 * @param menuItems
	 * @param popupMenu
	 */
	public static void populateSubmenu(String submenuLabel, List<JMenuItem> menuItems, JPopupMenu popupMenu) {

		// The label is checked first, so nothing is built or added when the check fails.
		ValidationUtils.checkEmptyString(submenuLabel);
		JMenu submenu = new JMenu(submenuLabel);

		// With a null list the submenu is still created and added, just empty.
		if (menuItems != null && popupMenu != null) {
			for (JMenuItem menuItem : menuItems) {
				if (menuItem != null) {
					submenu.add(menuItem);
				} else {
					submenu.addSeparator();
				}
			}
		}

		popupMenu.add(submenu);
	}

	/**
	 * Populate a given pop-up menu with a JMenu (sub-menu) containing all given
	 * menu items, at the given position in the menu.
	 * 
	 * @param submenuLabel
	 * @param menuItems
	 * @param popupMenu
	 * @param position
	 */
	public static void populateSubmenu(String submenuLabel, List<JMenuItem> menuItems, JPopupMenu popupMenu, int position) {

		ValidationUtils.checkEmptyString(submenuLabel);
		JMenu submenu = new JMenu(submenuLabel);

		if (menuItems != null && popupMenu != null) {
			for (JMenuItem menuItem : menuItems) {
				if (menuItem != null) {
					submenu.add(menuItem);
				} else {
					submenu.addSeparator();
				}
			}
		}

		popupMenu.add(submenu, position);

		// Add separator if the inserted item is placed at the top of the menu
		if (position == 0) {
			// The submenu now sits at index 0, so index 1 places the separator directly under it.
			popupMenu.add(new JPopupMenu.Separator(), 1);
		}
	}

	/**
	 * Populate the given menu with a JMenu (sub-menu) containing all given menu
	 * items.
	 * 
	 * @param menuItems
	 * @param menu
	 */
	public static void populateSubmenu(String submenuLabel, List<JMenuItem> menuItems, JMenu menu) {

		ValidationUtils.checkEmptyString(submenuLabel);
		JMenu submenu = new JMenu(submenuLabel);

		if (menuItems != null && menu != null) {
			for (JMenuItem menuItem : menuItems) {
				if (menuItem != null) {
					submenu.add(menuItem);
				} else {
					submenu.addSeparator();
				}
			}
		}

		menu.add(submenu);
	}

	/**
	 * Add a header label at the top of the given pop-up menu
	 * 
	 * @param headerLabel
	 * @param popup
	 */
	public static void addMenuHeaderLabel(String headerLabel, JPopupMenu popup) {
		if (headerLabel != null && !"".equals(headerLabel) && popup != null) {
			// The leading space pads the text from the menu edge. Callers add their own leading
			// space too, so "r1" ends up shown as "  Device: r1".
			final JLabel title = new JLabel(" " + headerLabel);
			title.setFont(title.getFont().deriveFont(Font.BOLD, 11f));
			// Index 0 puts the header above any items already in the popup.
			popup.add(title, 0);
		}
	}

	public static void addDevicePopupMenuHeaderLabel(String deviceName, JPopupMenu popup) {
		// A null or empty name is shown as "Unknown".
		if (deviceName == null || (deviceName != null && "".equals(deviceName))) {
			deviceName = "Unknown";
		}

		addMenuHeaderLabel(" Device: " + deviceName, popup);
	}

    public static void addInterfacePopupMenuHeaderLabel(String deviceName, String interfaceName, JPopupMenu popup) {
        if (deviceName == null || "".equals(deviceName)) {
            deviceName = "Unknown";
        }
        if (interfaceName == null || "".equals(interfaceName)) {
            interfaceName = "Unknown";
        }
        addMenuHeaderLabel(" Interface: " + deviceName + " - " + interfaceName, popup);
    }

	public static void addGroupPopupMenuHeaderLabel(String groupName, JPopupMenu popup) {
		ValidationUtils.checkNull(groupName);
		ValidationUtils.checkNull(popup);
		addMenuHeaderLabel(" Group: " + groupName, popup);
		// The label always holds " Group: ", so the header is always added at index 0 and this
		// separator lands right below it.
		popup.add(new JPopupMenu.Separator(), 1);
	}

	/**
	 * Add a separator at the end of the menu only if the latter isn't empty and
	 * last associated component isn't already a separator.
	 * 
	 * @param popup
	 */
	public static void addSeparator(JPopupMenu popup) {
		// Only the last component is checked. An empty popup gets no separator, and a trailing
		// separator is never doubled.
		if (popup.getComponentCount() > 0 && !(popup.getComponents()[popup.getComponents().length - 1] instanceof JPopupMenu.Separator)) {
			popup.addSeparator();
		}
	}

	/**
	 * Add a separator at the end of the menu only if the latter isn't empty and
	 * last associated component isn't already a separator.
	 * 
	 * @param menu
	 */
	public static void addSeparator(JMenu menu) {
		// Same rule as the popup variant, applied to the submenu's own components.
		if (menu.getMenuComponentCount() > 0 && !(menu.getMenuComponents()[menu.getMenuComponents().length - 1] instanceof JPopupMenu.Separator)) {
			menu.addSeparator();
		}
	}

    /**
     * Only creates the item. No listener is attached and it is not added to any menu.
     */
    public static JMenuItem addAclItem() {
        JMenuItem aclItem = new JMenuItem("Create ACL based on flow...");

        return aclItem;
    }
}
