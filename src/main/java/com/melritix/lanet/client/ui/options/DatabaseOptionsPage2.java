/*
 * Database page of the options dialog. It wraps a DatabaseOptionsPanel and turns the panel's
 * samplebase change notices into Apply button events. It saves through the panel when options are
 * updated. Without database management access, Apply is never toggled and updateOptions does
 * nothing.
 */
package com.melritix.lanet.client.ui.options;

import com.jidesoft.dialog.MultiplePageDialog;
import com.melritix.lanet.client.core.service.ClientServices;
import com.melritix.lanet.commons.ui.SDFIconsFactory;

import java.awt.Window;
import java.util.EventListener;

import javax.swing.JComponent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DatabaseOptionsPage2 extends AbstractOptionsPage {
    private static final Logger LOGGER = LogManager.getLogger();
    private final Window parent;
    private final ClientServices clientServices;
    private final boolean haveAccessToManageDatabase;
    private DatabaseOptionsPanel dataOptionsPanel;


    public DatabaseOptionsPage2(final Window parent, final ClientServices clientServices, final MultiplePageDialog multiplePageDialog, final boolean haveAccessToManageDatabase) {
        super(OptionDialogPages.DATABASE.toString(), SDFIconsFactory.getImageIcon("/com/melritix/lanet/commons/ui/images/options_database.png"));
        this.parent = parent;
        this.clientServices = clientServices;
        this.haveAccessToManageDatabase = haveAccessToManageDatabase;
    }


    @Override
    protected JComponent createContentPane() {
        // A new panel is created on each call and replaces the field, so updateOptions always
        // saves through the most recent panel.
        dataOptionsPanel = new DatabaseOptionsPanel(clientServices, parent, haveAccessToManageDatabase);

        dataOptionsPanel.addSamplebaseConfigUpdateListener(new SamplebaseConfigUpdateListener() {
            @Override
            public void samplebaseConfigUpdated() {
                // A change enables Apply and sets hasChange; a restore disables it and clears
                // hasChange, so settings back at their starting values are not saved.
                if (haveAccessToManageDatabase) enableApplyButton();
            }

            @Override
            public void samplebaseConfigRestored() {
                if (haveAccessToManageDatabase) disableApplyButton();
            }
        });

        return dataOptionsPanel;
    }


    @Override
    protected void updateOptions() {
        // Both conditions are needed, because hasChange alone does not prove the user may manage
        // the database.
        if (hasChange && haveAccessToManageDatabase) {
            dataOptionsPanel.updateConfig();
        }
    }


    /**
     * Callbacks the panel calls on samplebase changes. This page answers "updated" by enabling
     * Apply and "restored" by disabling it.
     */
    interface SamplebaseConfigUpdateListener extends EventListener {
        void samplebaseConfigUpdated();
        void samplebaseConfigRestored();
    }

}
