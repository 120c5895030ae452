/*
 * Keeps the View, Configure and Store Credentials default checkboxes for new devices consistent
 * with each other and with what the user may edit. Item listeners chain the rules: clearing View
 * clears Configure, clearing Configure clears and locks Store Credentials, and selecting Configure
 * selects View. loadState sets the editability flags that every programmatic change honours, and
 * the two access setters lock or unlock the boxes when blanket access changes.
 */
package com.melritix.lanet.client.ui.user.manager.access;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

import net.miginfocom.swing.MigLayout;

public class DefaultSelectionPanel extends JPanel
{
    private final JCheckBox chckbxView;
    private final JCheckBox chckbxConfigure;
    private final JCheckBox chckbxCacheCredentials;

    /**
     * Editability flags from loadState; a programmatic selection change happens only while the
     * box's flag allows it.
     */
    private boolean viewEnabled = true;
    private boolean configEnabled = true;
    private boolean cacheEnabled = true;

    /**
     * Last value given to setViewAccessEnabled, so that turning all access off keeps View locked
     * while view access is on.
     */
    private boolean viewAccess;

    public DefaultSelectionPanel()
    {
        setBorder(new TitledBorder(null, "Defaults", TitledBorder.LEADING, TitledBorder.TOP, null, null));
        setLayout(new MigLayout("", "[]", "[][][][]"));

        JLabel lblDescription = new JLabel("Check to enable the default behavior for any new devices which are added to LiveNX");
        add(lblDescription, "cell 0 0");


        chckbxView = new JCheckBox("View");
        add(chckbxView, "cell 0 1");

        chckbxConfigure = new JCheckBox("Configure");
        add(chckbxConfigure, "cell 0 2");

        chckbxCacheCredentials = new JCheckBox("Store Credentials");
        add(chckbxCacheCredentials, "cell 0 3");

        // Add listeners: Selecting the "View" checkbox will NOT automatically select the configure checkbox
        chckbxView.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                // Clearing Configure here also fires its listener, so unchecking View can clear
                // and lock Store Credentials as well.
                if (e.getStateChange() == ItemEvent.DESELECTED) {
                    setConfigCheckboxSelection(false);
                }
            }
        });

        // Selecting the "Configure" checkbox will automatically select the view colum checkbox
        chckbxConfigure.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    setViewCheckboxSelection(true);
                    // Store Credentials is editable only while Configure is selected, and then
                    // only if cacheEnabled.
                    chckbxCacheCredentials.setEnabled(cacheEnabled);
                } else if (e.getStateChange() == ItemEvent.DESELECTED){
                    // Locks the box only when it could actually be cleared, that is when config
                    // and cache are both editable.
                    if (setCacheCheckboxSelection(false)) {
                        chckbxCacheCredentials.setEnabled(false);
                    }
                }
            }
        });
    }

    public void loadState(boolean viewEnabled, boolean viewSelected, boolean configEnabled, boolean configSelected, boolean cacheEnabled, boolean cacheSelected) {
        this.viewEnabled = viewEnabled;
        this.configEnabled = configEnabled;
        this.cacheEnabled = cacheEnabled;

        // Enablement is set before selection because setSelected fires the listeners, which read
        // the flags; for example configSelected true with viewSelected false re-selects View when
        // viewEnabled. Store Credentials is set last, so its loaded value stands.
        chckbxView.setEnabled(viewEnabled);
        chckbxConfigure.setEnabled(configEnabled);
        chckbxCacheCredentials.setEnabled(cacheEnabled && configSelected);

        chckbxView.setSelected(viewSelected);
        chckbxConfigure.setSelected(configSelected);
        chckbxCacheCredentials.setSelected(cacheSelected);
    }

    public boolean getViewValue()
    {
        return getCheckboxValue(chckbxView);
    }

    public boolean getConfigureValue()
    {
        return getCheckboxValue(chckbxConfigure);
    }

    public boolean getCacheCredentialsValue()
    {
        return getCheckboxValue(chckbxCacheCredentials);
    }

    private boolean getCheckboxValue(JCheckBox checkBox)
    {
        return checkBox.isSelected();
    }

    private boolean setViewCheckboxSelection(boolean state) {
        return setCheckboxSelection(chckbxView, viewEnabled, state);
    }

    private boolean setConfigCheckboxSelection(boolean state) {
        return setCheckboxSelection(chckbxConfigure, configEnabled, state);
    }

    private boolean setCacheCheckboxSelection(boolean state) {
        return setCheckboxSelection(chckbxCacheCredentials, configEnabled && cacheEnabled, state);
    }

    /**
     * If modifiable is true then the checkbox will be set to the given state.
     * @return the value of the successful flag, modifiable.
     */
    private boolean setCheckboxSelection(JCheckBox checkBox, boolean modifiable, boolean state) {
        // Returning the flag tells the caller whether the change happened; the Configure listener
        // locks Store Credentials only on true.
        if (modifiable) {
            checkBox.setSelected(state);
        }

        return modifiable;
    }

    public void setViewAccessEnabled(boolean enableViewAccess) {
        this.viewAccess = enableViewAccess;
        // On, View is selected when editable and then locked; off only restores editability and
        // leaves the selection as it is.
        if (enableViewAccess) {
            setViewCheckboxSelection(true);
            chckbxView.setEnabled(false);
        } else {
            chckbxView.setEnabled(viewEnabled);
        }
    }

    public void setAllAccessEnabled(boolean enableAllAccess) {

        if (enableAllAccess) {
            // Selecting Configure fires its listener, which re-enables Store Credentials, so the
            // setEnabled(false) calls must come after the selections.
            setViewCheckboxSelection(true);
            setConfigCheckboxSelection(true);
            setCacheCheckboxSelection(true);
            chckbxView.setEnabled(false);
            chckbxConfigure.setEnabled(false);
            chckbxCacheCredentials.setEnabled(false);
        } else {
            // Selections stay as all access left them; Store Credentials unlocks only if Configure
            // is currently selected.
            chckbxView.setEnabled(viewEnabled && !viewAccess);
            chckbxConfigure.setEnabled(configEnabled);
            chckbxCacheCredentials.setEnabled(cacheEnabled && chckbxConfigure.isSelected());
        }

    }

}
