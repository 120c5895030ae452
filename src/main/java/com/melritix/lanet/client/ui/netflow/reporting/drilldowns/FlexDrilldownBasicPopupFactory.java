package com.melritix.lanet.client.ui.netflow.reporting.drilldowns;

import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.util.Collection;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FlexDrilldownBasicPopupFactory {
    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Builds up a JMenuItem defined by a FlexDrilldownOption.
     *
     * @param flexDrilldownOption - basic contract to build up the popup
     * @return the menu item or submenu, or null if there are no action listeners
     */
    private static JMenuItem createBasicDrilldownPopups(FlexDrilldownOptions flexDrilldownOption) {

        List<FlexDrilldownActionListener> actionListeners = flexDrilldownOption.getDrilldownActionListeners();
        List<Integer> preferredSeparators = flexDrilldownOption.getPreferredSeparators();

        //If only one ActionListener is available, then add it as a menu item
        if (actionListeners.size() == 1 && actionListeners.get(0) != null) {
            FlexDrilldownActionListener actionListener = actionListeners.get(0);
            final String title;
            String menuTitle = flexDrilldownOption.getMenuTitle();
            String actionTitle = actionListener.getName();
            title = menuTitle.equals(actionTitle) ? menuTitle : menuTitle + " - " + actionTitle;

            JMenuItem menuItem = new JMenuItem(title);
            menuItem.addActionListener(actionListener);
            return menuItem;

            //Else if many ActionListeners are available, then put them into a submenu
        } else if (!actionListeners.isEmpty()) {
            // Several listeners go into a scrolling submenu capped at the usable screen height,
            // which excludes areas such as taskbars, so long lists stay on screen.
            FlexDrilldownScrollMenu actionGroup = new FlexDrilldownScrollMenu(flexDrilldownOption.getMenuTitle());
            Rectangle rect = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
            double height = rect.getHeight();
            actionGroup.setMaximumHeight(height);

            int counter = 0;
            for (FlexDrilldownActionListener actionListener : actionListeners) {
                JMenuItem menuItem = new JMenuItem(actionListener.getName());
                menuItem.addActionListener(actionListener);
                // Separator indices are positions in the listener list. A separator goes before
                // the item at that index, so 0 puts one at the top.
                if (preferredSeparators.contains(counter)) {
                    actionGroup.addSeparator();
                }
                actionGroup.add(menuItem);
                counter++;
            }
            return actionGroup;
        }

        //if no ActionListeners are available, return null
        return null;
    }

    /**
     * Does the work of adding drilldown popups to a popup heirarchy
     *
     * @param popup                 - the popup to add the new actions into. Cannot be null.
     * @param flexDrilldownOptions  - the options detailing the new menu items
     */
    public static void addBasicDrilldownPopups(JPopupMenu popup, Collection<FlexDrilldownOptions> flexDrilldownOptions) {
        // A null popup is logged and skipped rather than thrown on.
        if (popup == null) {
            LOGGER.warn("cannot add basic drilldowns to a popup that is null!");
            return;
        }

        // No sorting is done here; items appear in the collection's iteration order. Options with
        // no listeners yield null and are left out.
        for (FlexDrilldownOptions fdo : flexDrilldownOptions) {
            JMenuItem mi = createBasicDrilldownPopups(fdo);
            if (mi != null) {
                popup.add(mi);
            }
        }
    }
}
